/*
 * Shows the radio's top 20 in a list. onCreate starts AppService, binds CamHandlerService and runs
 * getTop20 on a worker thread. getTop20 parses the cached XML file if it exists, then fetches
 * fresh XML through a "top_20" web request, writes it to the same cache and parses it again. Each
 * parsed list is stored with NRJData.setTop20Morceaux before a Top20Adapter is built. Results
 * reach the UI through messageHandler: DID_GET_TOP20 installs the adapter and starts imageThread,
 * which downloads missing covers, and WR_ERROR shows an error dialog.
 */
package fr.zenrevan.NRJTab.activity;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;

import fr.zenrevan.NRJTab.R;
import fr.zenrevan.NRJTab.adapter.Top20Adapter;
import fr.zenrevan.NRJTab.data.NRJData;
import fr.zenrevan.nrjcore.activity.BaseActivity;
import fr.zenrevan.nrjcore.activity.MainTabActivity;
import fr.zenrevan.nrjcore.common.AppService;
import fr.zenrevan.nrjcore.common.CommonData;
import fr.zenrevan.nrjcore.menu.SharedMenu;
import fr.zenrevan.nrjcore.model.ParsableMorceau;
import fr.zenrevan.nrjcore.util.RSLog;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.List;

import redshift.service.CamHandlerService;
import redshift.tools.Cam;
import redshift.tools.objects.WebRequest;
import redshift.tools.webtools;
import redshift.tools.xmltools;

public class Top20Activity extends BaseActivity
{
	private final static String LOG_TAG = Top20Activity.class.getName();

	/**
	 * Relative to getFilesDir(): checked for existence in getTop20 and rewritten by
	 * AppService.UpdateXML after each successful download.
	 */
	private static final String top20CacheFileName 	= "top20.xml";

	/**
	 * Message codes handled by messageHandler; they are the only two values its switch acts on.
	 */
	private static final int DID_GET_TOP20 = 0;
	private static final int WR_ERROR = 3;

	private CamHandlerService camHandlerService;

	private ProgressBar mBufferProgressBar;
	private ListView mListView;

	private Intent mNRJService;

	Context mContext;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        RSLog.v(LOG_TAG, "onCreate");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_medias_list);

		mContext = this;

        mNRJService = new Intent(this, AppService.class);
        // The intent is registered in CommonData before the service is started.
        CommonData.setAppServiceIntent(mNRJService);
        startService(mNRJService);

		// Paired with unbindService in onDestroy, which needs the same camConnection.
		attachCamHandler();

		mBufferProgressBar = (ProgressBar) findViewById(R.id.progress_bar_buffer_media_list);
		mBufferProgressBar.setVisibility(View.INVISIBLE);

		mListView = (ListView) findViewById(R.id.listview_medias);
		mListView.setVisibility(View.VISIBLE);
		mListView.setDivider(null);

		// The layout holds both a list and a grid; this screen uses only the list, so the grid is
		// removed from layout.
		GridView mGridView = (GridView) findViewById(R.id.gridview_medias);
		mGridView.setVisibility(View.GONE);

		// Both statements run on the UI thread, so the progress bar is visible before any message
		// from the worker is handled, which can only happen after onCreate returns.
		new Thread(getTop20).start();
		mBufferProgressBar.setVisibility(View.VISIBLE);
	}

	@SuppressWarnings("unchecked")
	Handler messageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case DID_GET_TOP20:
					RSLog.v(LOG_TAG, "message DID_GET_TOP20");

					Top20Adapter adapter = new Top20Adapter(Top20Activity.this);
					mListView.setAdapter(adapter);
					mBufferProgressBar.setVisibility(View.INVISIBLE);
					// imageThread reads the adapter installed just above.
					imageThread.start();
					break;
				case WR_ERROR:
					RSLog.v(LOG_TAG, "message WR_ERROR");

					// Built on the parent activity's context, the same parent that onKeyDown casts
					// to TabActivity.
					AlertDialog.Builder alertbox = new AlertDialog.Builder(getParent());
					alertbox.setMessage("Une erreur est survenue lors du chargement.");
					// The empty listener is enough: pressing the button dismisses the dialog.
					alertbox.setNeutralButton("OK", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
						}
					});
					alertbox.show();
					mBufferProgressBar.setVisibility(View.INVISIBLE);
					break;
			}
		}
	};

	Runnable getTop20 = new Runnable()
	{
		@Override
		public void run()
		{
			RSLog.v(LOG_TAG, "Runnable getTop20");
			
			try {
				// The cache gives an immediate list; the network request below runs whether or not
				// the cache was found or parsed.
				if (new File(getFilesDir() + "/" + top20CacheFileName).exists())
				{
					RSLog.v(LOG_TAG, "top20Cache exists");
					try {
						List<ParsableMorceau> top20ListArray = (List<ParsableMorceau>) xmltools.getObjectFromXML(top20CacheFileName, Top20Activity.this, "playlistNRJ/morceaux/morceau", ParsableMorceau.class);
						NRJData.setTop20Morceaux(top20ListArray);
						messageHandler.sendEmptyMessage(DID_GET_TOP20);
					} catch (Exception e) {
						// A failed cache parse is only printed and the code falls through to the
						// network request.
						e.printStackTrace();
					}
				}
				
				WebRequest wr = CamHandlerService.getCamInstance(mContext).getNewWebRequest("top_20");
				CamHandlerService.getCamInstance(mContext).sendWebrequest(wr);
				// wr.status and wr.content are read right after the send, on this worker thread.
				if (wr.status == Cam.Status.SUCCESS)
				{
					String top20ListString = wr.content;
					RSLog.v(LOG_TAG, "top20ListString : " + top20ListString);

					//En cas d'erreur de la part du serveur
					if ((top20ListString.contains("status=\"fail\"")) || (top20ListString.startsWith("ERROR")))
					{
						messageHandler.sendEmptyMessage(WR_ERROR);
					}
					else
					{
						// The response is written to the cache first and then parsed from that
						// file, so fresh and cached data go through the same parse.
						AppService.UpdateXML(top20ListString, top20CacheFileName, Top20Activity.this);
						List<ParsableMorceau> top20ListArray = (List<ParsableMorceau>) xmltools.getObjectFromXML(top20CacheFileName, Top20Activity.this, "playlistNRJ/morceaux/morceau", ParsableMorceau.class);
						
						// Null means nothing was shown from the cache, so the adapter must still
						// be created through DID_GET_TOP20. Otherwise the shown adapter holds its
						// own copy of the old list and is replaced.
						if (NRJData.getTop20Morceaux() == null)
						{
							NRJData.setTop20Morceaux(top20ListArray);
							messageHandler.sendEmptyMessage(DID_GET_TOP20);
						}
						else
						{
							NRJData.setTop20Morceaux(top20ListArray);
							// The adapter swap touches the view, so it is posted to the UI thread;
							// no DID_GET_TOP20 is sent on this path, so imageThread is not started
							// from here.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mListView.setAdapter(new Top20Adapter(Top20Activity.this));
								}
							});
						}
					}
				}
				else
				{
					messageHandler.sendEmptyMessage(WR_ERROR);
				}
			}
			catch (Exception e)
			{
				// Any exception on the way, including a null response body, ends in the error
				// dialog.
				e.printStackTrace();
				messageHandler.sendEmptyMessage(WR_ERROR);
			}
		}
	};

	/**
	 * Created once with the activity; it reads mListView's adapter off the UI thread.
	 */
	Thread imageThread = new Thread(new Runnable()
	{
		@Override
		public void run()
		{
			Top20Adapter adapter = (Top20Adapter) mListView.getAdapter();
			int width = 80;
			for (int i = 0; i < adapter.getCount(); i++) {
				// Each adapter item is itself a list of morceaux, and every one of them is
				// visited.
				for (int j = 0; j < adapter.getItem(i).size(); j++) {
					ParsableMorceau morceau = (ParsableMorceau) adapter.getItem(i).get(j);
					try {
						// Covers already saved under the file name derived from pochetteURL are
						// skipped.
						if (new File(getFilesDir() + "/" + webtools.getFileName(morceau.pochetteURL)).exists() == false) {
							// The URL is the "url_getcontenu" setting (or "ERROR" if absent)
							// followed by pochetteURL and "&w=80".
							String nUrl = CamHandlerService.getCamInstance(Top20Activity.this).get("url_getcontenu", "ERROR") + morceau.pochetteURL + "&w=" + width;
							// Each successful download refreshes the list so the row redraws with
							// its new cover.
							if (webtools.downloadCacheFile(nUrl, webtools.getFileName(morceau.pochetteURL), Top20Activity.this, null, false)) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
									}
								});
							}
						}
					} catch (IOException e) {
						// A failed cover is only printed; the loops go on with the next one.
						e.printStackTrace();
					}
				}
			}
		}
	});

	@Override
	protected void onResume()
	{
		RSLog.v(LOG_TAG, "onResume");
		super.onResume();

		MainTabActivity.displayHeaderTextImageview(getResources().getDrawable(R.drawable.header_radio));

		try
		{
			// Tracking failures, including a missing "radio" tag table, are only printed, so
			// resuming is never interrupted.
			AppService.performNav(this, "Top20");
			@SuppressWarnings("unchecked")
			Hashtable<String, String> tags = (Hashtable<String, String>) AppService.getXitiTags().get("radio");
			// The page name is the "top20" tag followed by the "top20_home" tag.
			AppService.performXiti(tags.get("top20") + tags.get("top20_home"), tags.get("xtn2"), false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		RSLog.v(LOG_TAG, "onCreateOptionsMenu");

		// The superclass is asked only when SharedMenu returns false.
		return (SharedMenu.onCreateOptionsMenu(this, menu)) || super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		RSLog.v(LOG_TAG, "onPrepareOptionsMenu");

		return (SharedMenu.onPrepareOptionsMenu(this, menu)) || super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		RSLog.v(LOG_TAG, "onOptionsItemSelected");

		return (SharedMenu.onOptionsItemSelected(this, item)) || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		RSLog.v(LOG_TAG, "onKeyDown");

		boolean returnValue = false;
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			RSLog.v(LOG_TAG, "onKeyDown - BACK");
			// Back moves the tab host to its first tab instead of closing this activity, and
			// returning true consumes the key.
			TabActivity tabActivity = (TabActivity) getParent();
			tabActivity.getTabHost().setCurrentTab(0);
			returnValue = true;
		}
		else
		{
			returnValue = super.onKeyDown(keyCode, event);
		}

		return returnValue;
	}

	@Override
	protected void onDestroy()
	{
		RSLog.v(LOG_TAG, "onDestroy");

		// Unbind from the camService
		unbindService(camConnection);
		super.onDestroy();
	}

	private void attachCamHandler()
	{
		Intent camHandlerIntent = new Intent(this, CamHandlerService.class);

		// The launching intent's extras and flags are copied onto the service intent.
		if (getIntent().getExtras() != null)
		{
			camHandlerIntent.putExtras(getIntent().getExtras());
		}

		camHandlerIntent.setFlags(getIntent().getFlags());

		// Bind to the camService
		bindService(camHandlerIntent, camConnection, Context.BIND_AUTO_CREATE);
	}

	// Defines callbacks for service binding, passed to bindService()
	private ServiceConnection camConnection = new ServiceConnection()
	{

		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Cast the IBinder and get the CamHandlerService instance
			CamHandlerService.LocalBinder binder = (CamHandlerService.LocalBinder) service;
			// Set on connection and cleared in onServiceDisconnected.
			camHandlerService = binder.getService();

		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			camHandlerService = null;
		}
	};
}

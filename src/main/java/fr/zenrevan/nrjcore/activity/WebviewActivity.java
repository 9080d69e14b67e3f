/*
 * Shows an ad page in a WebView for a limited time, then closes itself. onCreate and onNewIntent
 * read the URL and duration from the intent and call loadPub. loadPub shows the spinner, downloads
 * the HTML on a background thread and arms a delayed close. All UI updates and flag changes go
 * through mHandler on the main thread, and mLoadId lets it drop downloads that are no longer
 * current. A link tapped in the page opens the browser and cancels the timed close, and onResume
 * later closes the activity if the timer expired while the user was away.
 */
package fr.zenrevan.nrjcore.activity;

import android.content.Context;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import fr.zenrevan.nrjcore.R;
import fr.zenrevan.nrjcore.common.AppService;
import fr.zenrevan.nrjcore.util.RSLog;

import java.util.Hashtable;

import redshift.tools.webtools;

public class WebviewActivity extends BaseActivity
{
	private String mUrl;
	private String mData;
	/**
	 * Sent as the parameters of every POST download started by loadPub.
	 */
	private Hashtable<String, String> mParams = new Hashtable<String, String>();
	
	private WebView mWebView;
	private ProgressBar mProgressBar;
	private int mDuration;
	/**
	 * Static so getInstance can reach the running activity; set in onCreate and set back to null
	 * in onDestroy.
	 */
	private static Context mContext;
	
	private final int ID_ON_PUB_CLICK = 1;
	private final int ID_FINISH = 2;
	private final int ID_START_LOADING = 3;
	private final int ID_STOP_LOADING = 4;
	private final int ID_MDATA_IS_READY_TO_BE_LOADED = 5;
	
	/**
	 * Compared with msg.arg1 in the handler so that only the most recent download reaches the
	 * WebView; onDestroy increments it so a download that ends after destruction is dropped.
	 */
	private int mLoadId = 0; // Identifiant du dernier téléchargement lancé
	
	private boolean mIsPubClicked = false; // User a cliqué dans la pub?
	private boolean mIsPubFinished = false; //A t on tout ferme durant la pub?
	
	private final String LOG = getClass().getName();

	/**
	 * Created along with the activity, so its messages run on the main thread; the download thread
	 * hands its result over through it rather than touching the WebView.
	 */
	private Handler mHandler = new Handler()
	{ 
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case ID_ON_PUB_CLICK:
					RSLog.d(LOG, "ID_ON_PUB_CLICK => click sur la pub detecté!");
					mIsPubClicked = true;
					break;
					
				case ID_FINISH:
					// Set before the click test so that if a tap opened the browser, onResume can
					// still close the activity when the user comes back, e.g. tap at 30 s, timer
					// fires at 90 s, close happens on return.
					mIsPubFinished = true;
					if ( mIsPubClicked == false)
					{
						RSLog.d(LOG, "ID_FINISH => temps de la pub ("+mDuration+") écoulé => finish()!");
						WebviewActivity.this.finish();
						overridePendingTransition(R.anim.incoming_previous, R.anim.outgoing_previous);
					}
					else
					{
						RSLog.d(LOG, "ID_FINISH => Le finish() après "+mDuration+"ms a été annulé car l'utilisateur a clické sur la pub");
					}
					break;
					
				case ID_START_LOADING:
					RSLog.d(LOG, "ID_START_LOADING");
					mProgressBar.setVisibility(View.VISIBLE);
					break;
					
				case ID_STOP_LOADING:
					RSLog.d(LOG, "ID_STOP_LOADING");
					mProgressBar.setVisibility(View.GONE);
					break;

				case ID_MDATA_IS_READY_TO_BE_LOADED:
					RSLog.d(LOG, "ID_MDATA_IS_READY_TO_BE_LOADED");
					// Example: loadPub is called twice, giving ids 1 and 2; if download 1 finishes
					// last, arg1 is 1 but mLoadId is 2, so its HTML is ignored.
					if (msg.arg1 != mLoadId)
						break;
					mData = msg.getData().getString("data");
					// msg.obj carries the ad URL, used as the base URL so that relative links in
					// the downloaded HTML resolve against it.
					mWebView.loadDataWithBaseURL((String)msg.obj, mData, "text/html", "UTF-8", null);
					break;
					
				default: break;
			}
		}
	};
	
	/*
	 *
	 * LIFECYCLE
	 * 
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		
		RSLog.i(LOG, "WebviewActivity.onCreate()");
		
		startService(new Intent(this, AppService.class));
		mContext = this;
				
		mProgressBar = (ProgressBar)findViewById(R.id.webview_loading);
		mWebView = (WebView)findViewById(R.id.webview);

		WebSettings webSettings = mWebView.getSettings();
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		
		mWebView.setWebViewClient(new MyWebViewClient());
		
		mUrl = getIntent().getStringExtra("url");
		// Falls back to 90*1000 = 90000 ms when the intent has no duration extra.
		mDuration = getIntent().getIntExtra("durationMilliseconds", 90*1000);
		loadPub(mUrl, mDuration);
	}
	
	/*
	 * Si l'activité existante reçoit un nouvel intent,
	 * on recharge la pub avec l'url et la durée de ce nouvel intent.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		mUrl = intent.getStringExtra("url");
		mDuration = intent.getIntExtra("durationMilliseconds", 90*1000);
		
		RSLog.i(LOG, "OnNewIntent() with url:"+mUrl+", mDuration:"+mDuration);
		loadPub(mUrl, mDuration);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		RSLog.d(LOG, "WebviewActivity.onResume() avec mIsPubFinished:"+ mIsPubFinished + " and mIsPubClicked:"+mIsPubClicked);
		
		// The close timer already fired while another screen was in front, so the close is done
		// now.
		if (mIsPubFinished) // Est ce qu'on a rater une fermeture??
		{			
			finish();
			overridePendingTransition(R.anim.incoming_previous, R.anim.outgoing_previous); 
		}
		
		// Cleared so that the next timer expiry is not held back by a tap from an earlier visit.
		mIsPubClicked = false; //dans tous les cas, on décoche le clic
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Incrementing the id invalidates any download still running, and clearing the handler
		// cancels the pending close and spinner messages.
		mLoadId++;
		mHandler.removeCallbacksAndMessages(null);
		mContext = null;
		RSLog.d(LOG, "WebviewActivity.onDestroy()");
	}

	/*
	 * 
	 * HANDLE OPENING/CLOSING
	 * 
	 */
	
	//taper back
	@Override
  public void onBackPressed()
	{
		RSLog.d(LOG, "WebviewActivity.onBackPressed()");	
		
		// Cancels the pending close so it cannot fire after the user has already left.
		stopTimerToFinish();
    super.onBackPressed();
		overridePendingTransition(R.anim.incoming_previous, R.anim.outgoing_previous); 
  }
	
	
	//taper sur la croix de fermeture à la pub
	public void onClickWebviewCloseButton(View view)
	{
		RSLog.d(LOG, "WebviewActivity click close button");
		
		stopTimerToFinish();
		
		WebviewActivity.this.finish();
		overridePendingTransition(R.anim.incoming_previous, R.anim.outgoing_previous);
	}

	
	protected void startTimerToFinish(int duration)
	{
		RSLog.d(LOG, "startTimerToFinish(duration:"+duration+")");
		
		mHandler.sendEmptyMessageDelayed(ID_FINISH, (long)duration); //on programme un finish dans "duration" ms pour fermer la webview.
	}
	
	
	protected void stopTimerToFinish()
	{
		RSLog.d(LOG, "stopTimerToFinish()");
		mHandler.removeMessages(ID_FINISH);
	}
	
	public void loadPub(String urlPub, int duration)
	{
		// Reset so that an expiry from an earlier ad does not make onResume close the newly loaded
		// one.
		mIsPubFinished = false;
		
		startLoading();
		// Copied into a final local so the thread tags its result with the id of this particular
		// load.
		final int loadId = ++mLoadId;
		RSLog.d(LOG, "loadPub() url="+mUrl+", duration="+mDuration);
		new Thread(new Runnable() 
		{
			public void run()
			{
				String data = webtools.Download(urlPub, "POST", mParams);//on télécharge le htmlData (peut prendre du temps)
				Message msg = new Message();
				msg.what = ID_MDATA_IS_READY_TO_BE_LOADED;
				msg.arg1 = loadId;
				Bundle bundle = new Bundle();
				bundle.putString("data", data);
				msg.setData(bundle);
				msg.obj  = urlPub; //TODO est ce que j'ai absolument besoin de spécifier ce baseURL, qui corresponds donc à l'urlPub?
				mHandler.sendMessage(msg);
			}
		}).start();
		
		// Removing first keeps a single pending close, so each new load restarts the full
		// duration.
		stopTimerToFinish();
		startTimerToFinish(duration);
	}

	public static WebviewActivity getInstance()
	{
		// Returns null before onCreate and after onDestroy.
		return (WebviewActivity) mContext;
	}	
	
	protected void startLoading()
	{
		mHandler.sendEmptyMessage(ID_START_LOADING);
	}
	
	protected void stopLoading()
	{
		mHandler.sendEmptyMessage(ID_STOP_LOADING);
	}
	
	/*
	 * 
	 * INNER CLASS
	 * 
	 */
	
	private class MyWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			RSLog.v(LOG, ".MyWebViewClient.shouldOverrideUrlLoading("+url+")");
			
			// Any navigation from the page counts as a click on the ad, which cancels the timed
			// close.
			mHandler.sendEmptyMessage(ID_ON_PUB_CLICK);
			
			//Si on clique sur un lien de la webview, on ouvre le navigateur perso de l'user.
			if (Uri.parse(url).getScheme() == null)
					url = "http://" + url;

			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try { startActivity(browserIntent); } catch (ActivityNotFoundException e) { e.printStackTrace(); }
			// Returning true keeps the WebView on the ad page; if no browser is installed the
			// exception is only printed.
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			RSLog.v(LOG, ".MyWebViewClient.onPageFinished("+view.toString()+", "+url);
			// Posted through the handler like the other spinner changes.
			WebviewActivity.this.stopLoading();
		}
	}
}

/*
 * Shows a grid of live TV channels and opens a chosen channel's stream after an optional preroll
 * ad. A background runnable first parses the channel JSON cached in app storage, then fetches a
 * fresh copy from the remote API, writes it over the cache and parses it again. Each parse stores
 * the channels in NRJData and posts DID_GET_TVLIST, which the main-thread handler answers by
 * installing a new TVAdapter and restarting a logo-download thread. A tap picks a stream URL from
 * the API level and network type, stops the shared player, then runs launchPreroll, whose end
 * callback fires the ACTION_VIEW intent. The ad state is static and shared by all instances, so
 * onDestroy clears it only from the instance that last set mContext.
 */
package fr.zenrevan.NRJTab.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.stickyadstv.arnage.AdView;
import com.stickyadstv.arnage.common.IAdView;

import fr.zenrevan.NRJTab.R;
import fr.zenrevan.NRJTab.adapter.TVAdapter;
import fr.zenrevan.NRJTab.data.NRJData;
import fr.zenrevan.nrjcore.activity.BaseActivity;
import fr.zenrevan.nrjcore.activity.MainTabActivity;
import fr.zenrevan.nrjcore.activity.RadiosActivity;
import fr.zenrevan.nrjcore.common.AppService;
import fr.zenrevan.nrjcore.common.CommonData;
import fr.zenrevan.nrjcore.menu.SharedMenu;
import fr.zenrevan.nrjcore.model.TV;
import fr.zenrevan.nrjcore.util.ConnectivityUtil;
import fr.zenrevan.nrjcore.util.ImageUtil;
import fr.zenrevan.nrjcore.util.RSLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import redshift.service.CamHandlerService;
import redshift.tools.webtools;
import redshift.tools.xmltools;

public class TVActivity extends BaseActivity {
	private static final String LOG_TAG = TVActivity.class.getName();
	/**
	 * Message codes sent to messageHandler, which is the only place they are acted on.
	 */
	private static final int DID_GET_TVLIST = 0;
	private static final int CHANGE_HEADERTEXT_MAINTABBAR = 3;
	/**
	 * Name of the cache file in getFilesDir(); setTVList reads it and the download runnable
	 * overwrites it.
	 */
	private static final String tvListFileName = "tv_listv2.json";
	/**
	 * Set to true when the ad view is attached and started, and set back to false on completion,
	 * error or destroy.
	 */
	private static volatile boolean adRunning = false;

	private AbsListView mGridView;
	private JSONObject jObject;
	private Intent mNRJService;
	/**
	 * The current logo worker; the worker loop keeps running only while it is still this field's
	 * value, so nulling or replacing it stops the loop.
	 */
	private volatile Thread downloadImageThread;
	private CamHandlerService camHandlerService;

	// adSWIZZZ
	private static final String TAG = TVActivity.class.getName();
	private static final String PRETAG_STICKYADS = "AdView -> ";
	/**
	 * Static so the static launchPreroll and its callbacks can reach them; onCreate sets the
	 * container and context, and launchPreroll sets the AdView.
	 */
	private static AdView mAdView;
	private static FrameLayout mFrameLayoutContainer;
	private static Context mContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		RSLog.v(LOG_TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_medias_list);
		mFrameLayoutContainer = (FrameLayout) findViewById(R.id.container_adswizz_preroll);

		// launchPreroll casts mContext to Activity, so it must be set before any item can be
		// tapped.
		mContext = this;
		mNRJService = new Intent(this, AppService.class);
		CommonData.setAppServiceIntent(mNRJService);
		startService(mNRJService);
		// Binds CamHandlerService, which supplies configuration such as zone ids and API URLs
		// through getCamInstance.
		attachCamHandler();
		
		initListView();

		float scale = getResources().getDisplayMetrics().density;
		// Converts 6 dp to pixels, with +0.5 for rounding: at density 2.0 this is 12.5, which
		// truncates to 12 px.
		int paddingTop = (int) (6 * scale + 0.5f);
		mGridView.setPadding(0, paddingTop, 0, 0);

		// Stays visible until the first DID_GET_TVLIST message hides it.
		findViewById(R.id.progress_bar_buffer_media_list).setVisibility(
				View.VISIBLE);

		// Runs off the main thread because it reads files and downloads over the network.
		new Thread(getTVsList).start();
		
		try {
			ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = connManager.getActiveNetworkInfo();
			// With no active network, getActiveNetworkInfo gives null and the exception is caught,
			// so no toast is shown.
			if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				RSLog.v(LOG_TAG, "we are on wifi");
			} else {
				RSLog.v(LOG_TAG, "we are on gsm");
				Toast.makeText(this, R.string.message_tv_3g, Toast.LENGTH_SHORT)
						.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initListView() {
		RSLog.v(LOG_TAG, "initListView");
		
		// The layout holds both a grid and a list; only the grid is used here.
		mGridView = (AbsListView) findViewById(R.id.gridview_medias);
		mGridView.setVisibility(View.VISIBLE);
		ListView listView = (ListView) findViewById(R.id.listview_medias);
		listView.setVisibility(View.GONE);
			
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View v,
					int position, long id) {
				TV tv = (TV) parent.getItemAtPosition(position);

				// Ecouter une TV live : Xiti envoi le tag tagcommeref
				if (CamHandlerService.getCamInstance(TVActivity.this) != null) {
					Hashtable<String, String> tv_xiti_tags = AppService
							.getXitiTags().get("tv");
					String xtpage = tv_xiti_tags.get("live") + tv.xtpage;
					AppService.performXiti(xtpage, tv_xiti_tags.get("xtn2"),
							false);
				}

				// Starts from the low-quality RTSP URL; on API 11 and up the HLS URL replaces it,
				// and below that Wi-Fi upgrades it to rtsp_hq.
				String st_url = tv.rtsp_lq;
				// from API 11, we send the android streaming link
				if (Build.VERSION.SDK_INT >= 11) {
					st_url = tv.streaming_hls;
				} else {

					// we verify if we are connected using wifi
					try {
						if (ConnectivityUtil.isConnectedToWIFI(TVActivity.this)) {
							RSLog.v(LOG_TAG,
									"we are on wifi, let's play HD !");
							st_url = tv.rtsp_hq;
						} else {
							RSLog.v(LOG_TAG, "we are on gsm, let's play LD !");
						}
					} catch (Exception e) {
						e.printStackTrace();
						// If the Wi-Fi check throws, the tap is dropped and nothing plays.
						return;
					}
				}
				Log.v(LOG_TAG, "streaming tv : " + st_url);
				// Stops the shared audio player before the video starts and clears the radio
				// screen's playing flag.
				CommonData.getPlayer().stop();
				RadiosActivity.testIfPlaying = false;

				if (CamHandlerService.getCamInstance(TVActivity.this) != null) {
					CamHandlerService.getCamInstance(TVActivity.this).get(
							"adswizz_zone_id_live", "ERROR");
				}

				// Final copy so the anonymous listener below can capture the URL.
				final String fUrl = st_url;

				// the stream is opened once the preroll is over
				launchPreroll(new OnPrerollListener() {
					@Override
					public void onPrerollStarts() {

					}

					@Override
					public void onPrerollEnds() {
						Intent myIntent = new Intent(Intent.ACTION_VIEW);
						// If no installed app handles the URI as video/mp4, the exception is
						// logged and nothing opens.
						myIntent.setDataAndType(Uri.parse(fUrl), "video/mp4");
						try {
							(TVActivity.this).startActivity(myIntent);
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
					}
				});
			}
		});
	}

	/**
	 * Launch preroll. Note: the preroll will only be launched if a valid zone
	 * id is configured, otherwise the listener is told at once that it ended.
	 * 
	 * @param listener
	 *            the listener listening to start and stop preroll event
	 */
	public static void launchPreroll(final OnPrerollListener listener) {
		// Reference time for the elapsed-time logs in each ad callback.
		final long t0 = SystemClock.uptimeMillis();

		String zoneId = "ERROR";
		if (CamHandlerService.getCamInstance(mContext) != null) {
			zoneId = CamHandlerService.getCamInstance(mContext).get(
					"adswizz_zone_id_v2", "ERROR");
		}
		RSLog.v(TAG, PRETAG_STICKYADS + "launchPreroll() zoneId=" + zoneId);

		// "ERROR" is the fallback when the config service or the key is missing; any value
		// containing "disable" also skips the ad, and the listener is then called right away on
		// the caller's thread.
		if (zoneId.equals("ERROR") || zoneId.contains("disable")) {
			RSLog.e(TAG, PRETAG_STICKYADS
					+ "zoneId is invalide (zoneId = " + zoneId + ")");
			listener.onPrerollEnds();
			return;
		}

		/* Creating the AdView object. */
		/* The context for the AdView is mandatory. In this example, it is this instance (the current Activity). */
		mAdView = new AdView(mContext);

		/* Optional: Set the OnReadyListener */
		IAdView.OnReadyListener onReadyListener = new IAdView.OnReadyListener() {
			@Override
			public void onReady() {
				RSLog.i(TAG, PRETAG_STICKYADS
						+ "onReady -> took "
						+ (SystemClock.uptimeMillis() - t0)
						+ " ms since launchPreroll");

			}
		};
		mAdView.setOnReadyListener(onReadyListener);

		IAdView.OnLoadedListener onLoadedListener = new IAdView.OnLoadedListener() {
			@Override
			public void onLoaded() {
				RSLog.i(TAG, PRETAG_STICKYADS
						+ "onLoaded -> took "
						+ (SystemClock.uptimeMillis() - t0)
						+ " ms since launchPreroll");

				// onDestroy may have cleared these before loading finished; the ad is then not
				// shown and onPrerollStarts is never called.
				if (mFrameLayoutContainer == null || mAdView == null) {
					return;
				}
				mFrameLayoutContainer.setVisibility(View.VISIBLE);
				mFrameLayoutContainer.addView(mAdView);
				adRunning = true;
				mAdView.startAd();
				listener.onPrerollStarts();
			}
		};
		mAdView.setOnLoadedListener(onLoadedListener);

		/* Optional: Set the OnCompleteListener */
		final IAdView.OnCompleteListener onCompleteListener = new IAdView.OnCompleteListener() {
			@Override
			public void onComplete() {
				RSLog.i(TAG, PRETAG_STICKYADS
						+ "onComplete -> took " + (SystemClock.uptimeMillis() - t0)
						+ " ms since launchPreroll");
				// After destroy, only the flag is reset; the listener is not told, so the stream
				// intent is never fired.
				if (mFrameLayoutContainer == null) {
					adRunning = false;
					return;
				}
				mFrameLayoutContainer.removeAllViews();
				mFrameLayoutContainer.setVisibility(View.GONE);
				adRunning = false;
				listener.onPrerollEnds();
			}
		};
		mAdView.setOnCompleteListener(onCompleteListener);

		/* Optional: Set the OnErrorListener */
		IAdView.OnErrorListener onErrorListener = new IAdView.OnErrorListener() {
			@Override
			public void onError(final int errorCode, String errorMessage) {
				RSLog.e(TAG, PRETAG_STICKYADS
						+ "onError: " + errorMessage + " => onComplete");
				// Errors go through the same completion path, so the stream still opens when the
				// ad fails.
				onCompleteListener.onComplete();
			}
		};
		mAdView.setOnErrorListener(onErrorListener);

		/*
		 * The config bundle for the AdView object. It is mandatory. It must
		 * contain at least the following environment keys/values:
		 * 
		 * environment/zoneId to AdsWizz Zone ID of the advertising preroll competition
		 */
		Bundle config = new Bundle();
		// The zone id is the one required entry in the config.
		config.putString("environment/zoneId", zoneId);
		config.putString("remainingAdTime", "");
		config.putBoolean("debug", false);

		// log Bundle config
		RSLog.i(TAG, PRETAG_STICKYADS + "config AdView Stickyads");
		// Logs each config entry with its type; it has no other effect.
		for (String key : config.keySet()) {
			if (key != null) {
				Object obj = config.get(key);
				RSLog.i(TAG, PRETAG_STICKYADS + "  key=" + key + ", value=" + obj
						+ (obj != null ? ", instanceof="+obj.getClass().getSimpleName() : ""));
			}
		}

		/*
		 * Initialize the AdView object with the simple configuration above.
		 */
		mAdView.init((Activity) mContext, config);

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Posted through the handler so the tab header image changes on the main thread.
		messageHandler.sendEmptyMessage(CHANGE_HEADERTEXT_MAINTABBAR);
		// xiti tag

		try {
			AppService.performNav(this, "TV Live");

			// Page de démarrage du mode ecouter une TV live : envoi xiti tag
			// live_home
			Hashtable<String, String> media_xiti_tags = AppService
					.getXitiTags().get("tv");
			// The home page tag is the "live" prefix followed by the "live_home" value.
			String xtpage = media_xiti_tags.get("live")
					+ media_xiti_tags.get("live_home");

			AppService.performXiti(xtpage, media_xiti_tags.get("xtn2"), false);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	Runnable getTVsList = new Runnable() {
		public void run() {
			RSLog.v(LOG_TAG, "Runnable getTVsList");
			// Shows the cached list at once, before the network call, so a second DID_GET_TVLIST
			// can follow once the download succeeds.
			setTVList();
			try {
				Hashtable<String, String> requestParams = new Hashtable<String, String>();
				requestParams.put("cmd", "list");
				// The second argument of each get is the fallback used when the config lacks that
				// key.
				requestParams.put("idcl", ""
						+ CamHandlerService.getCamInstance(TVActivity.this).get(
								"tag_app", "620"));
				requestParams.put("idcd", ""
						+ CamHandlerService.getCamInstance(TVActivity.this)
								.get("content_id_tv", "271"));
				requestParams.put("order", "idx");

				String url = ""
						+ CamHandlerService.getCamInstance(TVActivity.this)
								.get("url_api",
										"http://mobile-api.example/Api.ashx");
				String tvList = webtools.Download(url, requestParams);
				// Responses that start with "Exception" or "ERROR", or that contain "status=fail",
				// are logged and not cached; the list shown earlier stays.
				if (!tvList.startsWith("Exception")) {
					if (tvList.startsWith("ERROR")
							|| tvList.contains("status=fail")) {
						RSLog.v(LOG_TAG,
								"error downloading tvList webrequest : "
										+ tvList);
					} else {

						xmltools.WriteFile(tvListFileName, tvList,
								TVActivity.this);
						setTVList();
					}
				} else {
					RSLog.v(LOG_TAG, "error downloading tvList webrequest : "
							+ tvList);

				}
			} catch (Exception e) {
				RSLog.v(LOG_TAG, "error downloading tvList");
			}
		}
	};
	/**
	 * Holds the bound service while connected; onDestroy unbinds it.
	 */
	private ServiceConnection camConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service. Because we have bound to a explicit
			// service that we know is running in our own process, we can
			// cast its IBinder to a concrete class and directly access it.
			camHandlerService = ((CamHandlerService.LocalBinder) service)
					.getService();
		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			// Because it is running in our same process, we should never
			// see this happen.
			camHandlerService = null;
		}
	};
	/**
	 * Created as a field while the activity is constructed, so handleMessage runs on the main
	 * thread even when the download runnable posts to it.
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case DID_GET_TVLIST:
				RSLog.v(LOG_TAG, "message DID_GET_TVLIST");
				TVAdapter adapter = new TVAdapter(TVActivity.this);
				mGridView.setAdapter(adapter);
				findViewById(R.id.progress_bar_buffer_media_list)
						.setVisibility(View.INVISIBLE);
				// Stopping first clears the field, so start spawns a fresh worker for the new
				// adapter instead of doing nothing.
				stopDownloadImageThread();
				startDownloadImageThread();
				break;
			case CHANGE_HEADERTEXT_MAINTABBAR:
				MainTabActivity.displayHeaderTextImageview(getResources()
						.getDrawable(R.drawable.header_tv));
				break;

			default:
				break;
			}
		}
	};

	/**
	 * If the file is missing, nothing is posted. JSON without "list" still posts DID_GET_TVLIST
	 * and rebuilds the grid. Any parse error aborts the whole list and posts nothing.
	 */
	private void setTVList() {
		File tvFile = new File(getFilesDir(), tvListFileName);
		if (tvFile.exists()) {
			try {
				String tvsList = xmltools.ReadFile(tvListFileName, this);
				RSLog.v(LOG_TAG, "TvList from file : " + tvsList);
				jObject = new JSONObject(tvsList);
				if (jObject.has("list")) {
					JSONArray tvsListJSONArray = jObject.getJSONArray("list");
					List<TV> tvsListArray = new ArrayList<TV>();
					for (int i = 0; i < tvsListJSONArray.length(); i++) {
						TV aTV = new TV();
						JSONObject aRadioJSON = tvsListJSONArray
								.getJSONObject(i);
						// Every entry must have all these keys; getInt and getString throw when
						// one is absent.
						aTV.id = aRadioJSON.getInt("id");
						aTV.idx = aRadioJSON.getInt("idx");
						aTV.name = aRadioJSON.getString("name");
						aTV.description = aRadioJSON.getString("description");

						aTV.logoUrl = aRadioJSON.getString("phone_img_hd");
						aTV.rtsp_lq = aRadioJSON.getString("rtsp_lq");
						aTV.rtsp_hq = aRadioJSON.getString("rtsp_hq");
						aTV.xtpage = aRadioJSON.getString("xtpage");
						aTV.streaming_hls = aRadioJSON
								.getString("streaming_android");
						tvsListArray.add(aTV);
					}
					// Stored before the message is posted, so the handler's new adapter sees the
					// fresh list.
					NRJData.setTVs(tvsListArray);
					messageHandler.sendEmptyMessage(DID_GET_TVLIST);
				} else {
					RSLog.v(LOG_TAG, "TvList from file : " + tvsList
							+ " list missing");
					messageHandler.sendEmptyMessage(DID_GET_TVLIST);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			RSLog.v(LOG_TAG, "tv file doesn't exist...");
		}
	}

	/**
	 * Synchronized with stopDownloadImageThread so the check and assignment of the field cannot
	 * interleave.
	 */
	public synchronized void startDownloadImageThread() {
		if (downloadImageThread == null) {
			downloadImageThread = new Thread(new Runnable() {
				@Override
				public void run() {
					RSLog.v(LOG_TAG, "downloadImageThread");
					final BaseAdapter adapter = (BaseAdapter) mGridView
							.getAdapter();
					// The count is read once, so items added after the worker starts are not
					// fetched.
					int n_ad = adapter.getCount();
					for (int i = 0; i < n_ad
							&& Thread.currentThread() == downloadImageThread; i++) {
						Object object = adapter.getItem(i);
						String url_image = "";
						if (object instanceof TV) {
							TV tv = (TV) object;
							url_image = tv.logoUrl;
						}
						try {
							int picture_width = ImageUtil.getScaledDimensionFromResources(
									TVActivity.this, R.dimen.tv_cell_logo_width);
							// The width comes from a dimension resource, e.g. 120 px gives
							// "&w=120".
							String url_param = "&w=" + picture_width;

							// Skips logos already cached under the file name derived from their
							// URL.
							if (!new File(getFilesDir() + "/"
									+ webtools.getFileName(url_image)).exists()) {
								// The request URL is the url_getcontenu config value with "jpg"
								// replaced by "png", then the logo URL, then the width parameter.
								// The file is saved under the same name checked above.
								final boolean ok = webtools
										.downloadCacheFile(
												""
														+ CamHandlerService
																.getCamInstance(
																		TVActivity.this)
																.get("url_getcontenu",
																		"ERROR")
																.replace("jpg",
																		"png")
														+ url_image + url_param,
												webtools.getFileName(url_image),
												TVActivity.this, null, false);
								if (ok) {
									RSLog.v(LOG_TAG,
											"url image = "
													+ CamHandlerService
															.getCamInstance(
																	TVActivity.this)
															.get("url_getcontenu",
																	"ERROR")
													+ url_image + url_param);
									// notifyDataSetChanged must run on the UI thread; it redraws
									// the grid so it can pick up the new image.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											final BaseAdapter adapter = (BaseAdapter) mGridView
													.getAdapter();
											adapter.notifyDataSetChanged();
										}
									});
								}
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			});
			downloadImageThread.start();
		}
	}

	public synchronized void stopDownloadImageThread() {
		if (downloadImageThread != null) {
			RSLog.v(LOG_TAG, "stopDownloadImageThread");
			// Nulling the field is what stops the worker's loop; the interrupt only adds to it.
			Thread moribund = downloadImageThread;
			downloadImageThread = null;
			moribund.interrupt();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		RSLog.v(LOG_TAG, "onCreateOptionsMenu");

		// SharedMenu gets the first chance at each menu event; the superclass handles the rest.
		if (SharedMenu.onCreateOptionsMenu(this, menu))
			return true;

		return super.onCreateOptionsMenu(menu);
	}

	public boolean onPrepareOptionsMenu(Menu menu) {
		RSLog.v(LOG_TAG, "onPrepareOptionsMenu");

		if (SharedMenu.onPrepareOptionsMenu(this, menu))
			return true;

		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		RSLog.v(LOG_TAG, "onOptionsItemSelected");

		if (SharedMenu.onOptionsItemSelected(this, item))
			return true;

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;

		// Back switches both tab hosts to their first tab instead of finishing; other keys return
		// false without calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			MainTabActivity.setCurrentTab(0);
			RadioTabActivity.setCurrentTab(0);
			ret = true;
		}
		return ret;
	}

	@Override
	protected void onDestroy() {
		RSLog.v(LOG_TAG, "onDestroy");

		// Balances the bindService call in attachCamHandler.
		unbindService(camConnection);
		// Only the instance that last set mContext clears the static ad state, so a newer
		// instance's state is left alone.
		if (mContext == this) {
			if (mFrameLayoutContainer != null) {
				mFrameLayoutContainer.removeAllViews();
			}
			mAdView = null;
			mFrameLayoutContainer = null;
			mContext = null;
			adRunning = false;
		}
		super.onDestroy();
	}

	private void attachCamHandler() {
		Intent i = new Intent(this, CamHandlerService.class);

		// Forwards this activity's extras and flags to the service intent.
		if (getIntent().getExtras() != null) {
			i.putExtras(getIntent().getExtras());
		}
		i.setFlags(getIntent().getFlags());
		bindService(i, camConnection, BIND_AUTO_CREATE);
	}

	/**
	 * launchPreroll calls onPrerollStarts only after the ad is shown, and onPrerollEnds after
	 * completion, after an error, or right away when the zone id is unusable.
	 */
	public interface OnPrerollListener {
		void onPrerollStarts();

		void onPrerollEnds();
	}

}

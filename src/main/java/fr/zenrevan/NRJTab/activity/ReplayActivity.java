/*
 * Runs the TV replay screen: a tab bar of categories above four panels (à la une, collections of
 * one category with their videos, "tout public" videos in three scrolling rows, and a wall of
 * videos in three rows). When onResume finds cache files missing or stale, or shared data empty,
 * it starts three worker threads that load the collection list, the à la une list and the wall
 * into NRJData, each from a cache file or a Cam web request; once the collection list is in, a
 * fourth worker fills every collection's videos. Each worker raises its flag under a lock on the
 * activity, and whichever raises the last of the three sends DISPLAY_A_LA_UNE to messageHandler,
 * which picks what to show on the main thread. Tab clicks run a panel's fill and behavior methods,
 * whose NEVERCreated flags keep one-time setup to once per load. Playing a video stops the radio
 * player, runs a preroll ad through static AdView state when an ad zone is set, then hands the
 * video URL to an external player.
 */
package fr.zenrevan.NRJTab.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.stickyadstv.arnage.AdView;
import com.stickyadstv.arnage.common.IAdView;

import fr.zenrevan.NRJTab.R;
import fr.zenrevan.NRJTab.adapter.ReplayCollectionListAdapter;
import fr.zenrevan.NRJTab.adapter.ReplayVideosListAdapter;
import fr.zenrevan.NRJTab.adapter.ReplayVideosTousPublicsAdapter;
import fr.zenrevan.NRJTab.adapter.ReplayVideosWallAdapter;
import fr.zenrevan.NRJTab.data.NRJData;
import fr.zenrevan.NRJTab.ui.HorizontalListView;
import fr.zenrevan.nrjcore.activity.BaseActivity;
import fr.zenrevan.nrjcore.activity.MainTabActivity;
import fr.zenrevan.nrjcore.activity.RadiosActivity;
import fr.zenrevan.nrjcore.common.AppService;
import fr.zenrevan.nrjcore.common.CommonData;
import fr.zenrevan.nrjcore.menu.SharedMenu;
import fr.zenrevan.nrjcore.model.ParsableTVReplayCollection;
import fr.zenrevan.nrjcore.model.ParsableTVReplayProgram;
import fr.zenrevan.nrjcore.model.ParsableTVReplayVideo;
import fr.zenrevan.nrjcore.util.ConnectivityUtil;
import fr.zenrevan.nrjcore.util.ImageUtil;
import fr.zenrevan.nrjcore.util.RSLog;
import fr.zenrevan.nrjcore.util.SortByDate;
import fr.zenrevan.nrjcore.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import redshift.service.CamHandlerService;
import redshift.tools.Cam;
import redshift.tools.objects.WebRequest;
import redshift.tools.xmltools;

public class ReplayActivity extends BaseActivity {
	
	// Main Objects
	private CamHandlerService camHandlerService;
	/**
	 * Intent for AppService. onCreate starts the service with it and stores it in CommonData.
	 */
	private Intent mNRJService;
	
	/**
	 * Static, so every instance shares it. Its only use is posting GetAllCollectionVideosList,
	 * whose run starts its own thread, so no download work runs on this handler's thread.
	 */
	private static Handler mHandler = new Handler();
	/**
	 * Tab names built once by initTabbar. A button's numeric tag is used as an index here, so the
	 * order of adds in initTabbar decides which name each tab gets.
	 */
	private List<String> mCategoriesString = new ArrayList<String>();
	/**
	 * 1000 * 60 * 60 * 6 = 21,600,000 ms. onResume may replace it with the
	 * "replay_cache_interval_refresh" value from the Cam configuration before any worker compares
	 * a file's age with it.
	 */
	private long mCacheIntervalRefresh = 1000 * 60 * 60 * 6;// 6 hours
	/**
	 * Completion flags for the three load paths. They are read and written only inside
	 * synchronized (ReplayActivity.this) blocks, so exactly the worker that sets the last one sees
	 * all three true and sends DISPLAY_A_LA_UNE. onResume clears them before it starts a new load.
	 */
	boolean didGetAllVideos = false;
	boolean didGetALaUne = false;
	boolean didGetWall = false;

	// Category's Views
	private static final String aLaUneFileName = "alaune.json";
	/**
	 * Cache file names under getFilesDir(). Each file's write time is stamped with
	 * xmltools.SetDateFromFile and read back with GetDateFromFile for the freshness checks.
	 * Per-collection video caches follow the pattern "replay_collections_<id>.xml".
	 */
	private static final String wallVideosCacheFileName = "wall_videos.xml";
	private static final String collectionCacheFileName = "replay_collections.xml";

	/**
	 * showCategory takes these four indices. It also accepts -1 for the loading state and -2 for
	 * the error state, and neither of those matches any slot.
	 */
	private View[] mCategoriesView = new View[4]; // ALaUne([0]),
													// Divertissement-Magazine-Serie([1]),
													// Tout Public([2]), Wall([3])
	private View mSelectedCategory;

	/**
	 * Holds the category buttons. It stays hidden until a load succeeds, and DISPLAY_A_LA_UNE
	 * hides it again when the collection list is null.
	 */
	private HorizontalScrollView mTabbarView;
	private ProgressBar mBufferProgressBar;
	private TextView mTextViewNoData;
	
	/**
	 * Cleared by the first initTabbar call and never set back, so later reloads keep the category
	 * names and button labels built the first time.
	 */
	private boolean mIsTabbarNEVERInitialized = true;
	private String mSelectedCategoryString = ""; // contient
													// "A la une","Divertissement"..

	// Category 0 (aLaUne) objects
	private Button mButtonCategoryItem0; // used in onResume() to set this
											// Button selected
	private ParsableTVReplayCollection mAlaUneCollection;
	/**
	 * The second and third entries of the à la une list, i.e. the two videos that follow the first
	 * collection.
	 */
	private ParsableTVReplayVideo mAlaUneVideo0;
	private ParsableTVReplayVideo mAlaUneVideo1;
	/**
	 * Design flags let a fill method build its views once. Behavior flags let a behavior method
	 * attach its listeners once. onResume sets all eight back to true before a reload so the
	 * panels are rebuilt from the new data.
	 */
	private boolean mIsDesignCategory0_aLaUne_NEVERCreated = true;
	private boolean mIsBehaviorCategory0_aLaUne_NEVERCreated = true;

	// Category 1, 2 or 3 (divers) objects
	private Button mBdivertissement;
	private Button mBmagazine;
	private Button mBserie;
	/**
	 * Collections of the currently shown category. Row positions in mListViewCollections index
	 * into it, so it is rebuilt on every fillCategory123_divers call.
	 */
	private List<ParsableTVReplayCollection> mCollectionsList;
	/**
	 * Videos of the selected collection, taken by reference from that collection's videos field.
	 * Row positions in mListViewVideos index into it.
	 */
	private List<ParsableTVReplayVideo> mVideoList;
	private ListView mListViewCollections;
	private ListView mListViewVideos;
	private ReplayVideosListAdapter mReplayVideoListAdapter;
	private ReplayCollectionListAdapter mReplayCollectionListAdapter;
	/**
	 * Set by the à la une collection click just before it clicks a category button. The next
	 * fillCategory123_divers call reads it to open that collection instead of the first one, then
	 * clears it.
	 */
	private boolean focusOnCollection = false;
	private boolean mIsDesignCategory123_NEVERCreated = true;
	private boolean mIsBehaviorCategory123_NEVERCreated = true;
	/**
	 * Position of the collection currently shown. A click on this same position is ignored, so the
	 * video list is not rebuilt or tagged again.
	 */
	private int mPreviousCollectionClick = 0;

	// Category 4 (tout public) objects
	private ArrayList<ParsableTVReplayVideo> mVideoListTousPublics;
	private HorizontalListView mHorizontalListViewTousPublics0,
			mHorizontalListViewTousPublics1, mHorizontalListViewTousPublics2;
	private ReplayVideosTousPublicsAdapter mHorizontalAdapterTousPublics0,
			mHorizontalAdapterTousPublics1, mHorizontalAdapterTousPublics2;
	/**
	 * Row length for the tout public panel. The row 1 and row 2 listeners add one and two times
	 * this value to a clicked position to reach the full list.
	 */
	private int mNumberOfTousPublicsVideoDIV3;
	private boolean mIsDesignCategory4_tousPublics_NEVERCreated = true;
	private boolean mIsBehaviorCategory4_tousPublics_NEVERCreated = true;

	// Category 5 (wall) objects
	private List<ParsableTVReplayVideo> mVideoListWall;
	private HorizontalListView mHorizontalListViewWall0,
			mHorizontalListViewWall1, mHorizontalListViewWall2;
	private ReplayVideosWallAdapter mHorizontalAdapterWall0,
			mHorizontalAdapterWall1, mHorizontalAdapterWall2;
	/**
	 * Row length for the wall panel. As in the tout public panel, the listeners use it to turn a
	 * row position into an index in mVideoListWall.
	 */
	private int mNumberOfWallVideoDIV3;
	private boolean mIsDesignCategory5_wall_NEVERCreated = true;
	private boolean mIsBehaviorCategory5_wall_NEVERCreated = true;

	/**
	 * True from playVideo until the next onResume ends. The onResume that follows the return from
	 * the external player sees it and skips the cache check and reload.
	 */
	private boolean mIsPlayingVideo = false;

	// Handler control messages
    private static final int DID_GET_COLLECTION_LIST = 0;
	/**
	 * What values messageHandler handles: 0 when the collection list is stored, 3 to set the
	 * header logo, 4 once all three load flags are set.
	 */
	private static final int CHANGE_HEADER_MAINTABBAR = 3;
	private static final int DISPLAY_A_LA_UNE = 4;
	private static final String LOG_TAG = ReplayActivity.class.getName();
	private static final String LOG_DEV_TAG = "Remi";
	
	// StickyAds
	private static final String PRETAG_STICKYADS = "AdView -> ";
	/**
	 * Static preroll state, shared by all instances. It becomes true when an ad starts, and goes
	 * back to false when the ad completes or errors, or when the instance that owns mContext is
	 * destroyed.
	 */
	private static volatile boolean adRunning = false;
	private static AdView mAdView;
	/**
	 * The most recently created instance. launchPreroll is static and uses it for the Cam lookup,
	 * for building the AdView and as the Activity passed to AdView.init. onDestroy clears it only
	 * when it still points at the instance being destroyed.
	 */
	private static Context mContext;
	private static FrameLayout mFrameLayoutContainer;
	private static final String TAG = ReplayActivity.class.getName();

    /**
     * Callbacks from launchPreroll. playVideo starts the external player in onPrerollEnds, which
     * runs either right away when no ad zone is set or after the ad completes or fails.
     */
    public interface OnPrerollListener {
    	public void onPrerollStarts();
        public void onPrerollEnds();
    }
	
	/**
	 * Built when the activity instance is constructed, which happens on the main thread, so
	 * handleMessage runs there and may touch views. The worker threads talk to the UI only through
	 * messages sent to this handler.
	 */
	Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// Sent by getCollectionsList once NRJData has a collection list. initTabbar needs that
			// list to build category names. Only then is GetAllCollectionVideosList posted,
			// because it loops over that same list.
			case DID_GET_COLLECTION_LIST:// finish to download collections
				RSLog.v(LOG_DEV_TAG, "message DID_GET_COLLECTION_LIST");
				initTabbar();
				
				//download videos/collection
				mHandler.post(new GetAllCollectionVideosList());
				
				break;

			case CHANGE_HEADER_MAINTABBAR:
				// Puts the replay logo in the shared main-tab header. Margins are read from
				// dimension resources and cast to int.
				MainTabActivity.displayHeaderTextImageview(
						getResources()
								.getDrawable(R.drawable.logo_nrj12_replay),
						(int) getResources().getDimension(
								R.dimen.logoNRJ12Replay_marginleft),
						(int) getResources().getDimension(
								R.dimen.logoNRJ12Replay_margintop));
				break;
			// Runs once per load, when the last of the three workers finishes. Whichever data sets
			// are null decide between the à la une panel and the error state. A toast follows
			// whenever any of the three is null, even if à la une was shown.
			case DISPLAY_A_LA_UNE:
				RSLog.v(LOG_DEV_TAG, "message DISPLAY_A_LA_UNE");
				
				// Check Data
				if (NRJData.getTVReplayCollections() != null) {// CAS A:success download liste collection
					
					
					// Case A: the collection list loaded, so the tab bar can be shown and the
					// other tabs can work.
					mTabbarView.setVisibility(View.VISIBLE);// VISIBLE
					
					// A.1: tag the visit, show panel 0, then fill it and attach its listeners.
					// Both methods do nothing after their first run in a load.
					if (NRJData.getTVReplayALaUneItems() != null) {// CAS A.1: success download a la une
						tagXitiALaUne(mCategoriesString.get(0));
						showCategory(0);
						// Display and add listening to A La Une element
						fillCategory0_alaune();
						// listen to A La Une element
						behaviorCategory0_alaune();
					} else {// CAS A.2: failed download a la une
						// A.2: the tab bar stays usable, but panel 0 has nothing to show, so the
						// error state is shown.
						showCategory(-2);
					}
				} else {// CAS B: failed download mTVReplayCollections
					// Case B: with no collection list no category tab can work, so the tab bar is
					// hidden along with the panels.
					mTabbarView.setVisibility(View.INVISIBLE);// INVISIBLE
					showCategory(-2);
				}
				// Check Data for tous public / wall
				if (NRJData.getTVReplayALaUneItems() == null
						|| NRJData.getWallVideos() == null || NRJData.getTVReplayCollections() == null)
					displayDialogError();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Runnable to get the list of all collections and cache it into
	 * xml
	 */
	Runnable getCollectionsList = new Runnable() {

		@Override
		public void run() {
			// Loads the collection list on its own thread. A fresh cache file is parsed. Otherwise
			// a web request runs and its response is written to the cache file and then parsed
			// from that file. Both success paths send DID_GET_COLLECTION_LIST and leave
			// didGetAllVideos to the video worker. Each failure path sets didGetAllVideos itself,
			// since no video worker will start.
			RSLog.v(LOG_DEV_TAG, "Runnable getCollectionsList");
			try {
				// 1. Read cache file
				File mCacheFile = new File(getFilesDir() + "/" + "replay_collections.xml");
				
				
				// Fresh means the stamped date is less than mCacheIntervalRefresh old. Example
				// with the default: written 5 h ago, 18,000,000 < 21,600,000, so the cache is
				// used; written 7 h ago, it is refreshed.
				if (mCacheFile.exists() 
						&& (System.currentTimeMillis() - xmltools.GetDateFromFile(collectionCacheFileName, ReplayActivity.this).getTime()) < mCacheIntervalRefresh) {
					
					RSLog.v(LOG_TAG, "collectionCacheFileName.xml exists");

					// A. Load all collections list from cache file and store
					// into NRJData
					List<ParsableTVReplayCollection> collectionsListArray = (List<ParsableTVReplayCollection>) xmltools
							.getObjectFromXML(collectionCacheFileName,ReplayActivity.this, "collections/collection",
									ParsableTVReplayCollection.class);
					
					

					// B. Fail case
					if (collectionsListArray.size() == 0) {
						// An empty parse result gets one blank collection, so the list is never
						// empty and the message still goes out.
						collectionsListArray
								.add(new ParsableTVReplayCollection());
					}

					// The order is reversed after parsing, and this reversed order is the one the
					// tab bar and category panels iterate.
					Collections.reverse(collectionsListArray);
					NRJData.setTVReplayCollections(collectionsListArray);

					// C. handler message to display A La Une
					messageHandler.sendEmptyMessage(DID_GET_COLLECTION_LIST);

				} else {// Cache file missing or too old

					// 2. Make webrequest
					Hashtable<String, String> params = new Hashtable<String, String>();
					// Collection list query. The per-collection video request sends these same two
					// parameters plus "q".
					params.put("c", "5");
					params.put("p", "androidtab");

					// The status is read right after sendWebrequest returns, so the request is
					// treated as finished by then; that is why this runs on a worker thread.
					WebRequest wr = CamHandlerService.getCamInstance(ReplayActivity.this)
							.getNewWebRequest("replay_tv_collection", params);
					CamHandlerService.getCamInstance(ReplayActivity.this).sendWebrequest(
							wr);

					// 3. Webrequest status = SUCCESS
					if (wr.status == Cam.Status.SUCCESS) {

						String collectionsListString = wr.content;
						RSLog.d(LOG_TAG, "replay_tv_collection: "
								+ collectionsListString);

						// A response counts as good only if it does not start with "ERROR" and
						// does not contain "status=fail". Only a good response overwrites the
						// cache.
						if ((!collectionsListString.startsWith("ERROR"))
								&& (!collectionsListString
										.contains("status=fail"))) {

							// A.1 Store them into the cache file
							xmltools.WriteFile(
									collectionCacheFileName,
									collectionsListString, ReplayActivity.this);
							// The date stamp goes on after the write so the next freshness check
							// measures from this download. Parsing then reads the file just
							// written, so network and cache data go through one parser.
							xmltools.SetDateFromFile(collectionCacheFileName,
									ReplayActivity.this, new Date());
							
							
							
							

							// A. Load all collections list from cache file and store
							// into NRJData
							List<ParsableTVReplayCollection> collectionsListArray = (List<ParsableTVReplayCollection>) xmltools
									.getObjectFromXML(collectionCacheFileName,ReplayActivity.this, "collections/collection",
											ParsableTVReplayCollection.class);

							// B. Fail case
							if (collectionsListArray.size() == 0) {
								collectionsListArray
										.add(new ParsableTVReplayCollection());
							}

							Collections.reverse(collectionsListArray);
							NRJData.setTVReplayCollections(collectionsListArray);

							// C. handler message to display A La Une
							messageHandler
									.sendEmptyMessage(DID_GET_COLLECTION_LIST);

						} else {
							RSLog.w(LOG_DEV_TAG,
									"error downloading replay_tv_collection webrequest : "
											+ collectionsListString);
							
							// unlock didGetcollections because we can't get it either cache or online
							synchronized (ReplayActivity.this) {
							// Bad response: raising didGetAllVideos here is what lets the join
							// reach DISPLAY_A_LA_UNE, which then finds a null collection list and
							// shows the error state.
							didGetAllVideos = true;
							if (didGetALaUne && didGetAllVideos && didGetWall) {
								messageHandler.sendEmptyMessage(DISPLAY_A_LA_UNE);
							}
							}
						}
					} else {
						RSLog.w(LOG_DEV_TAG,
								"error downloading replay_tv_collection webrequest : "
										+ wr.content);
						
						// unlock didGetcollections because we can't get it either cache or online
						synchronized (ReplayActivity.this) {
						// Failed request status: same handling as a bad response body.
						didGetAllVideos = true;
						if (didGetALaUne && didGetAllVideos && didGetWall) {
							messageHandler.sendEmptyMessage(DISPLAY_A_LA_UNE);
						}
						}
					}
				}

			} catch (Exception e) {
				// Logs, raises didGetAllVideos and stops. The finally block only logs; it does not change any flag.
				Log.w(LOG_DEV_TAG, "Exception " + e.getMessage()
						+ " when running " + "getCollectionsList");
				e.printStackTrace();
				synchronized (ReplayActivity.this) {
					// Any exception in the block, from cache or network, ends in the same flag
					// raise, so the screen never waits forever on this path.
					didGetAllVideos = true;
					if (didGetALaUne && didGetAllVideos && didGetWall) {
						messageHandler.sendEmptyMessage(DISPLAY_A_LA_UNE);
					}
				}
				return;
			}
			
			finally {
				// Runs on every exit path, including after the return in the catch. It only logs
				// the three flags.
				RSLog.v(LOG_DEV_TAG, "Runnable getCollectionsList fin (didGetALaUne:"+didGetALaUne+", didGetAllVideos:"+didGetAllVideos+", didGetWall:"+didGetWall);
			}
		}
	};

	/*
	 * Runnable that store videos of each collection into a list
	 */
	private class GetAllCollectionVideosList implements Runnable {
		@Override
		public void run() {
			// run() is called through mHandler.post on the handler's looper thread, so the loop
			// over collections is moved to a new thread to keep web requests off it.
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					RSLog.v(LOG_DEV_TAG, "Runnable getVideoList");
					File mCacheFile;

					try {
						
						// Walks the list set by getCollectionsList. If that list is null the
						// for-each throws, the catch logs it, and the finally still raises the
						// flag.
						for (ParsableTVReplayCollection mCollection : NRJData.getTVReplayCollections()) {								

						
							// One cache file per collection id, e.g. id 42 gives
							// "replay_collections_42.xml" in getFilesDir().
							String mCacheFilePath = "replay_collections_"+mCollection.id+".xml";;

							// Read cache file
							mCacheFile = new File(getFilesDir() + "/" + mCacheFilePath);

							// Same freshness rule as the collection list, checked separately for
							// each collection file.
							if (mCacheFile.exists()
									&& (System.currentTimeMillis() - xmltools.GetDateFromFile(mCacheFilePath, ReplayActivity.this).getTime()) < mCacheIntervalRefresh) {

								List<ParsableTVReplayVideo> videosListArray = (List<ParsableTVReplayVideo>) xmltools
										.getObjectFromXML(mCacheFilePath,
												ReplayActivity.this,
												"videos/video",
												ParsableTVReplayVideo.class);

								// The parsed videos do not carry their collection id, so it is
								// stamped here; tags, fill_cellVideo and picture lookups find the
								// collection through it.
								for (ParsableTVReplayVideo video : videosListArray) {
									video.idCollection = mCollection.id;
								}
								
								// Sorted with SortByDate before being stored, so category panels
								// show them in that order.
								Collections.sort(videosListArray, new SortByDate());
								// Stored straight into the shared collection object, so the
								// category panels and getTVReplayCollectionById see the list
								// without copying.
								mCollection.videos = videosListArray;
							} else {
								// Make webrequest

								Hashtable<String, String> params = new Hashtable<String, String>();
								// "q" carries the collection id, which selects that collection's
								// videos instead of the collection list.
								params.put("c", "5");// TV
								params.put("p", "androidtab");
								params.put("q",
										String.valueOf(mCollection.id));

								WebRequest wr = CamHandlerService
										.getCamInstance(ReplayActivity.this)
										.getNewWebRequest("replay_tv_collection",
												params);
								CamHandlerService.getCamInstance(
										ReplayActivity.this).sendWebrequest(wr);

								// On a failed status or bad body this collection's videos field is
								// not assigned, and the loop moves on to the next collection.
								if (wr.status == Cam.Status.SUCCESS) {

									String videosListString = wr.content;
									RSLog.d(LOG_TAG,
											"url replay_tv_collection: "
													+ videosListString);
									// Same validity test as the collection list response.
									if ((!videosListString.startsWith("ERROR"))
											&& (!videosListString
													.contains("status=fail"))) {

										// Store them into the cache file
										xmltools.WriteFile(
												mCacheFilePath,
												videosListString,
												ReplayActivity.this);
										xmltools.SetDateFromFile(
												mCacheFilePath,
												ReplayActivity.this, new Date());
										
										// Parsed back from the cache file just written, as on the
										// cache path, then stamped and sorted the same way.
										List<ParsableTVReplayVideo> videosListArray = (List<ParsableTVReplayVideo>) xmltools
												.getObjectFromXML(mCacheFilePath,
														ReplayActivity.this,
														"videos/video",
														ParsableTVReplayVideo.class);

										for (ParsableTVReplayVideo video : videosListArray) {
											video.idCollection = mCollection.id;
										}

										Collections.sort(videosListArray, new SortByDate());
										mCollection.videos = videosListArray;

									} else {
										RSLog.w(LOG_DEV_TAG,
												"error downloading replay_tv_collection webrequest : "
														+ videosListString);
									}
								} else {
									RSLog.w(LOG_DEV_TAG,
											"error downloading replay_tv_collection webrequest : "
													+ wr.content);
								}
							}
							
						}// end for each collections

					} catch (Exception e) {
						// An exception stops the loop, so later collections keep whatever videos
						// field they had. The finally block still raises the flag.
						e.printStackTrace();
					} finally {
						// unlock getVideoList because we can't get it either cache or online
						synchronized (ReplayActivity.this) {
						// Always runs, success or not, and is where didGetAllVideos normally
						// becomes true.
						didGetAllVideos = true;
						if (didGetALaUne && didGetAllVideos && didGetWall) {
							messageHandler.sendEmptyMessage(DISPLAY_A_LA_UNE);
						}
						}
						RSLog.v(LOG_DEV_TAG, "Runnable getVideoList fin (didGetALaUne:"+didGetALaUne+", didGetAllVideos:"+didGetAllVideos+", didGetWall:"+didGetWall);
					}

				}
			});
			// run() returns at once. Completion is reported only through the flag and the message
			// in the finally block.
			t.start();
		}
	}

	
	/**
	 * Runnable to get the list of videos of the wall and store them into xml
	 */
	Runnable getWallVideoList = new Runnable() {

		@Override
		public void run() {
			// Loads the wall. The cache file or the response holds programs, which
			// getVideosFromPrograms turns into videos. An empty result makes the wall null.
			RSLog.v(LOG_DEV_TAG, "Runnable getWallVideoList");
			File mCacheFile = new File(getFilesDir() + "/" + wallVideosCacheFileName);
			try {
				
			// Freshness is tested inside the outer try, so a failure here is logged and flow still
			// reaches the flag raise below.
			if (mCacheFile.exists() && (System.currentTimeMillis() - xmltools.GetDateFromFile(wallVideosCacheFileName, ReplayActivity.this).getTime()) < mCacheIntervalRefresh) {
				
				RSLog.v(LOG_TAG, "wallVideosCacheFileName.xml exists");
				// Programs are parsed under the "programs/program" path.
				List<ParsableTVReplayProgram> programsListArray = (List<ParsableTVReplayProgram>) xmltools.getObjectFromXML(
						wallVideosCacheFileName, ReplayActivity.this,
						"programs/program", ParsableTVReplayProgram.class);
				
				NRJData.setWallVideos(getVideosFromPrograms(programsListArray));
				
			}else { //RE-DOWNLOAD allvideo
				try {
					// The inner try covers the request and parsing. Either try catching an
					// exception still leads to didGetWall being set.
					WebRequest wr = CamHandlerService.getCamInstance(
							mContext).getNewWebRequest("replay_tv_wall");
					CamHandlerService.getCamInstance(mContext).sendWebrequest(wr);
					if (wr.status == Cam.Status.SUCCESS) {
						String videoWallString = wr.content;
						if (!videoWallString.startsWith("ERROR")
								&& !videoWallString.contains("status=fail")) {
	
							// Written and stamped only for a valid response, then parsed from that
							// file as on the cache path.
							xmltools.WriteFile(wallVideosCacheFileName,
									videoWallString, ReplayActivity.this);
							xmltools.SetDateFromFile(wallVideosCacheFileName,
									ReplayActivity.this, new Date());
							List<ParsableTVReplayProgram> programsListArray = (List<ParsableTVReplayProgram>) xmltools.getObjectFromXML(
									wallVideosCacheFileName, ReplayActivity.this,
									"programs/program",
									ParsableTVReplayProgram.class);
							
							NRJData.setWallVideos(getVideosFromPrograms(programsListArray));
						} else {
							RSLog.w(LOG_DEV_TAG,
									"error downloading replay_tv_wall webrequest : "
											+ videoWallString);
						}
						
					} else {
						RSLog.w(LOG_DEV_TAG,
								"error downloading replay_tv_wall webrequest : "
										+ wr.content);
					}
				} catch (Exception e) {
					Log.w(LOG_DEV_TAG, "Exception " + e.getMessage()
							+ " when doing webrequest('replay_tv_wall')");
					e.printStackTrace();
				}
			}
			} catch (Exception e) {
				Log.w(LOG_DEV_TAG, "Exception " + e.getMessage()
						+ " when running " + "getWallVideoList");
				e.printStackTrace();
			}
			// handler message to display each category
			synchronized (ReplayActivity.this) {
			// Reached on every path out of the tries, including all failures, so the wall never
			// blocks the join.
			didGetWall=true;
			if (didGetALaUne && didGetAllVideos && didGetWall) {
				messageHandler.sendEmptyMessage(DISPLAY_A_LA_UNE);
			}
			}
			RSLog.v(LOG_DEV_TAG, "Runnable getWallVideoList fin (didGetALaUne:"+didGetALaUne+", didGetAllVideos:"+didGetAllVideos+", didGetWall:"+didGetWall);
		}

	};

	/**
	 * Runnable to get the list of videos a la une and store them into a json
	 * cache file
	 */
	Runnable getALaUne = new Runnable() {

		@Override
		public void run() {
			// Loads the à la une list. Unlike the other two it is JSON, read as a raw string and
			// turned into items by setALaUne; xmltools is still used to read, write and date the
			// file.
			RSLog.v(LOG_DEV_TAG, "Runnable getALaUne");
			// 1. Read cache file
			File mCacheFile = new File(getFilesDir(), aLaUneFileName);
			
			
			
			// Same freshness rule, applied to the JSON file.
			if (mCacheFile.exists() && (System.currentTimeMillis() - xmltools.GetDateFromFile(aLaUneFileName, ReplayActivity.this).getTime()) < mCacheIntervalRefresh) {
				RSLog.v(LOG_TAG, "aLaUneFileName.xml existsLoading");

				// The whole file is read as text. A parse failure in setALaUne yields null, which
				// DISPLAY_A_LA_UNE treats as a failed à la une load.
				String aLaUneString = xmltools.ReadFile(aLaUneFileName,
						ReplayActivity.this);
				RSLog.v(LOG_TAG, "aLaUne file content : " + aLaUneString);
				
				// A. Load the 'a la une' collections from cache file and store
				// into NRJData
				NRJData.setTVReplayALaUneItems(setALaUne(aLaUneString));

			} else { // cache file doesn't exist or is too old
				RSLog.v(LOG_TAG,
						"alaune file doesn't exist or is too old!...");
				// 2. make webrequest
				try {
					
					// The request is built from the static mContext rather than from this
					// instance.
					WebRequest wr = CamHandlerService.getCamInstance(mContext).getNewWebRequest("replay_tv_a_la_une");
					CamHandlerService.getCamInstance(mContext).sendWebrequest(wr);
					if (wr.status == Cam.Status.SUCCESS) {
						String alaune = wr.content;
	
						RSLog.v(LOG_TAG, "get replay_tv_a_la_une: " + alaune);
						// Same validity rule as the other requests. An invalid body leaves the
						// data in NRJData unchanged.
						if (!alaune.startsWith("ERROR")
								&& !alaune.contains("status=fail")) {
	
							//A.1 Store them into the cache file
							xmltools.WriteFile(aLaUneFileName, alaune,
									ReplayActivity.this);
							// Stamped after writing, then parsed from the response string just
							// received rather than from the file.
							xmltools.SetDateFromFile(aLaUneFileName,
									ReplayActivity.this, new Date());
							
							//A. Load the 'a la une' collections from cache file and store
							// into NRJData
							NRJData.setTVReplayALaUneItems(setALaUne(alaune));
							
							
						} else {
							Log.w(LOG_DEV_TAG,
									"error downloading alaune webrequest : "
											+ alaune);
						}
					} else {
						Log.w(LOG_DEV_TAG,
								"error downloading alaune webrequest : "
										+ wr.content);
					}
				} catch (Exception e) {
					Log.w(LOG_DEV_TAG, "Exception " + e.getMessage()
							+ " when doing webrequest('replay_tv_a_la_une')");
					e.printStackTrace();
				}
			}
			// handler message to display each category
			synchronized (ReplayActivity.this) {
			// Set after both the cache path and the network path, including failures caught above.
			didGetALaUne = true;
			if (didGetALaUne && didGetAllVideos && didGetWall) {
				messageHandler.sendEmptyMessage(DISPLAY_A_LA_UNE);
			}
			}
			RSLog.v(LOG_DEV_TAG, "Runnable getALaUne fin (didGetALaUne:"+didGetALaUne+", didGetAllVideos:"+didGetAllVideos+", didGetWall:"+didGetWall);
		}
	};

	/*
	 * Parse the json results of the a la une webrequest into a list of
	 * collections and videos
	 */
	public List<Object> setALaUne(String jsonString) {
		// Turns each entry of the "list" array into three items in order: the collection, then
		// video 1, then video 2. Example: 2 entries give [collection0, video0a, video0b,
		// collection1, video1a, video1b]. fillCategory0_alaune uses only items 0 to 2. Any missing
		// required key aborts the whole parse and returns null.
		List<Object> aLaUneItems = new ArrayList<Object>();

		try {
			JSONObject json = new JSONObject(jsonString);
			JSONArray aLaUneJSONArray;

			aLaUneJSONArray = json.getJSONArray("list");

			for (int i = 0; i < aLaUneJSONArray.length(); i++) {
				JSONObject aLaUneJSON = aLaUneJSONArray.getJSONObject(i);

				// 1/ Create collection
				ParsableTVReplayCollection collection;
				collection = new ParsableTVReplayCollection();

				// Collection fields come from the "ru_c_" keys. getInt and getString throw when a
				// key is absent, which ends the parse.
				collection.id = aLaUneJSON.getInt("ru_c_id_collection");
				collection.name = aLaUneJSON.getString("ru_c_name");
				collection.category = aLaUneJSON.getString("ru_c_cat");
				collection.sumup = aLaUneJSON.getString("ru_c_sumup");
				collection.picture = aLaUneJSON.getString("ru_c_image");

				aLaUneItems.add(collection);
				RSLog.v(LOG_TAG, "ALaUne => collection : "
						+ collection.toString());

				// 2/ Create replay video 1
				ParsableTVReplayVideo video1 = new ParsableTVReplayVideo();

				video1.id = aLaUneJSON.getInt("ru_v1_id_video");
				video1.name = aLaUneJSON.getString("ru_v1_name");
				video1.sumup = aLaUneJSON.getString("ru_v1_sumup");
				video1.picture = aLaUneJSON.getString("ru_v1_image");
				video1.setTime(aLaUneJSON.getString("ru_v1_time"));
				video1.setDate(aLaUneJSON.getString("ru_v1_date"));
				video1.csa = aLaUneJSON.getString("ru_v1_csa");

				// HQ source: the Android HD key is preferred. If it is missing or holds the text
				// "null", the thrown exception is swallowed and the flag stays false, so
				// "ru_v1_media_hd" is read instead; if that key is also missing, the whole parse
				// fails.
				boolean mvideoHQalreadyHasbeenStored = false;
				try {
					video1.videoHQ = aLaUneJSON
							.getString("ru_v1_media_android_hd");
					if (video1.videoHQ.equals("null"))
						throw new Exception();
					mvideoHQalreadyHasbeenStored = true;
				} catch (Exception e) {

				}
				if (!mvideoHQalreadyHasbeenStored)
					video1.videoHQ = aLaUneJSON.getString("ru_v1_media_hd");

				// LQ source follows the same fallback: the Android key first, then
				// "ru_v1_media_ld" when it is absent or reads "null".
				try {
					video1.videoLQ = aLaUneJSON.getString("ru_v1_media_android");
					if (video1.videoLQ.equals("null"))
						throw new Exception();
				} catch (Exception e) {
					video1.videoLQ = aLaUneJSON.getString("ru_v1_media_ld");
				}

				video1.weblink = aLaUneJSON.getString("ru_v1_link");
				// The collection id lets fill_cellVideo and the tagging methods find the
				// collection name through getTVReplayCollectionById.
				video1.idCollection = aLaUneJSON.getInt("ru_v1_id_collection");

				RSLog.v(LOG_TAG, "ALaUne => video1 : " + video1.toString());
				aLaUneItems.add(video1);

				// 3/ Create replay video 2
				ParsableTVReplayVideo video2 = new ParsableTVReplayVideo();

				video2.id = aLaUneJSON.getInt("ru_v2_id_video");
				video2.name = aLaUneJSON.getString("ru_v2_name");
				video2.sumup = aLaUneJSON.getString("ru_v2_sumup");
				video2.picture = aLaUneJSON.getString("ru_v2_image");
				video2.setTime(aLaUneJSON.getString("ru_v2_time"));
				video2.setDate(aLaUneJSON.getString("ru_v2_date"));
				video2.csa = aLaUneJSON.getString("ru_v2_csa");

				// The flag is reset so video 2's HQ choice does not inherit video 1's result.
				mvideoHQalreadyHasbeenStored = false;
				try {
					video2.videoHQ = aLaUneJSON
							.getString("ru_v2_media_android_hd");
					if (video2.videoHQ.equals("null"))
						throw new Exception();
					mvideoHQalreadyHasbeenStored = true;
				} catch (Exception e) {

				}
				if (!mvideoHQalreadyHasbeenStored)
					video2.videoHQ = aLaUneJSON.getString("ru_v2_media_hd");

				try {
					video2.videoLQ = aLaUneJSON.getString("ru_v2_media_android");
					if (video2.videoLQ.equals("null"))
						throw new Exception();
				} catch (Exception e) {
					video2.videoLQ = aLaUneJSON.getString("ru_v2_media_ld");
				}

				video2.weblink = aLaUneJSON.getString("ru_v2_link");
				video2.idCollection = aLaUneJSON.getInt("ru_v2_id_collection");

				RSLog.v(LOG_TAG, "ALaUne => video2 : " + video2.toString());
				aLaUneItems.add(video2);

			}
			// Returned only after every entry parsed. An empty "list" array gives an empty,
			// non-null list.
			return aLaUneItems;
		} catch (Exception e) {
			// Any failure returns null, never a partial list.
			Log.w(LOG_DEV_TAG, "Exception " + e.getMessage()
					+ " when doing setALaUne()");
			try {
				return null;
			} catch (Exception e1) {
			}
		}
		return null;
	}

	
	
	/**
	 * Copies each program into a video with the same id, title, subtitle, date, rating, collection
	 * id and picture. An empty result is returned as null, so NRJData.getWallVideos() being null
	 * means failure or no wall.
	 */
	public List<ParsableTVReplayVideo> getVideosFromPrograms(List<ParsableTVReplayProgram> programs){
		List<ParsableTVReplayVideo> videos = new ArrayList<ParsableTVReplayVideo>();
		for(ParsableTVReplayProgram program : programs){
			
			ParsableTVReplayVideo video = new ParsableTVReplayVideo();
			video.id = program.idVideo;
			video.name = program.title;
			video.sumup = program.subtitle;
			video.date = program.date;
			video.csa = program.csa;
			video.idCollection = program.idCollection;
			// A program has one MP4 URL, so it fills both qualities and playVideo picks the same
			// URL either way.
			video.videoLQ = program.videoMP4;
			video.videoHQ = program.videoMP4;
			video.picture = program.picture;
			videos.add(video);
			
		}
		
		if(videos.size()==0)
			videos = null;
		
		return videos;
	}
	

	
	/**
	 * Xiti tag when you play a video from the tout public or divers
	 * sections
	 **/
	private void tagXitiPlayVideo(String mSelectedCategoryString,
			ParsableTVReplayVideo video) {
		// Sends the event path replay + category + "::" + collection + "::" + video, each part
		// passed through StringUtil.cleanString.
		try {
			String category = StringUtil
					.cleanString(mSelectedCategoryString);
			RSLog.v(LOG_TAG, "id collection = " + video.idCollection);
			// When no collection has this id the lookup result is null, reading .name throws
			// NullPointerException, and the outer catch drops the event.
			String collection = StringUtil.cleanString(NRJData
					.getTVReplayCollectionById(video.idCollection).name);
			String videoName = StringUtil.cleanString(video.name);
			try {			
				Hashtable<String, String> tags = (Hashtable<String, String>) AppService.getXitiTags().get("tv");
				AppService.performXiti(tags.get("replay")
							+ category + "::"
							+ collection + "::"
							+ videoName,
					tags.get("xtn2"), false);
				
			
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (NullPointerException e) {
			// probably asked for 'a la une'
		}

	}

	/**
	 * Xiti tag when you play a video from the 'a la une' section
	 **/
	private void tagXitiPlayVideoALaUne(String mSelectedCategoryString,
			ParsableTVReplayVideo video) {
		// The tag map is read before the try, so a failure there is not caught here. Inside the
		// try, any failure is logged with the path that was being built.
		Hashtable<String, String> tags = (Hashtable<String, String>) AppService.getXitiTags().get("tv");
		String category = mSelectedCategoryString;
		String collection = null;
		String videoName = null;
		
		try {

			// Get category full name
			
			category = StringUtil
					.cleanString(mSelectedCategoryString);
			// For an à la une video the collection is looked up by the id stored during setALaUne.
			collection = StringUtil.cleanString(NRJData
					.getTVReplayCollectionById(video.idCollection).name);
			videoName = StringUtil.cleanString(video.name);
			
			
			AppService.performXiti(tags.get("replay")
					+ category + "::"
					+ collection + "::"
					+ videoName,
					tags.get("xtn2"), false);
				
		} catch (Exception e) {

			Log.w(LOG_TAG, "Exception " + e.getMessage() 	
					+ " when trying to performXiti(" + tags.get("replay") + category + "::" + collection + "::" + videoName + "," + tags.get("xtn2") + ")");
			
		}
	}

	/**
	 * Xiti tag when you go into the 'tout public' category
	 **/
	private void tagXitiTousPublics(String mSelectedCategoryString) {
		// Event path: replay + category + "::" + the "replay_liste_videos" tag. The category goes
		// through cleanString twice.
		try {
			String category = StringUtil
					.cleanString(mSelectedCategoryString);

			Hashtable<String, String> tags = (Hashtable<String, String>) AppService.getXitiTags().get("tv");
			AppService.performXiti(tags.get("replay")
					+ StringUtil.cleanString(category) + "::"
					+ tags.get("replay_liste_videos"),
					tags.get("xtn2"), false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Xiti tag when you click on the wall button and go to display videos
	 **/
	private void tagXitiWall() {
		try {

            // Records a navigation event through AppService.performNav, then the page tag. Any
            // failure in either is caught and printed.
            AppService.performNav(this, "ExampleTV Replay Wall");

            Hashtable<String, String> tags = (Hashtable<String, String>) AppService.getXitiTags().get("tv");
			// The three tag values are joined with no "::" separator.
			AppService.performXiti(tags.get("replay")
					+ tags.get("replay_wall")
					+ tags.get("replay_liste_videos"),
					tags.get("xtn2"), false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Xiti tag when you play a video from the wall section
	 **/
	private void tagXitiPlayVideoWall(String videoName) {
		
		try {

			// The video name is appended raw, without cleanString, unlike the category paths.
			Hashtable<String, String> tags = (Hashtable<String, String>) AppService.getXitiTags().get("tv");
			AppService.performXiti(tags.get("replay")
							+ tags.get("replay_wall")
							+ videoName,
					tags.get("xtn2"), false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Xiti tag when you choose a section (divertissement/magazine/serie) and
	 * then a collection
	 **/
	private void tagXitiCollection(String mSelectedCategoryString,
			ParsableTVReplayCollection collection) {
		try {

            // Navigation event first, then the page tag replay + category + "::" + collection name
            // + "::" + list-of-videos tag.
            AppService.performNav(this, "ExampleTV Replay D\u00e9tail");

            String category = StringUtil
					.cleanString(mSelectedCategoryString);

			String nameCollection = StringUtil
					.cleanString(collection.name);
			Hashtable<String, String> tags = (Hashtable<String, String>) AppService.getXitiTags().get("tv");
			AppService.performXiti(tags.get("replay")
					+ category + "::"
					+ nameCollection + "::"
					+ tags.get("replay_liste_videos"),
					tags.get("xtn2"), false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Xiti tag when you go the 'a la une' section
	 **/
	private void tagXitiALaUne(String mSelectedCategoryString) {
		try {

			// Get category full name
		String category = StringUtil
					.cleanString(mSelectedCategoryString);

			Hashtable<String, String> tags = (Hashtable<String, String>) AppService.getXitiTags().get("tv");
			// The "replay_home" tag appears twice, in the last two segments of the path.
			AppService.performXiti(tags.get("replay")
					+ StringUtil.cleanString(category) + "::"
					+ tags.get("replay_home") + "::"
					+ tags.get("replay_home"), tags.get("xtn2"), false);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Xiti tag when you go into the 'divertissement/magazine/serie' categories
	 **/
	private void tagXitiDivers(String mSelectedCategoryString) {
		try {

			// Get category full name
		String category = StringUtil
					.cleanString(mSelectedCategoryString);

			Hashtable<String, String> tags = (Hashtable<String, String>) AppService.getXitiTags().get("tv");
			// The "replay_liste_collections" tag appears twice, in the last two segments of the
			// path.
			AppService.performXiti(tags.get("replay")
							+ category + "::"
							+ tags.get("replay_liste_collections") + "::"
							+ tags.get("replay_liste_collections"),
					tags.get("xtn2"), false);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Compute number of tabs in tabbar Initialize position of Categories in
	 * Replay's LinearLayout
	 **/
	public void initTabbar() {
		// Builds mCategoriesString once per activity instance. Button tags index into it, so the
		// order matters: 0 = à la une, then the three fixed names if there are fewer than 3
		// distinct categories, else the sorted web categories, then tout public, then wall. For example,
		// collections in "serie", "magazine" and "divertissement" give [à la une, divertissement,
		// magazine, serie, tout public, wall].
		if (mIsTabbarNEVERInitialized) {
			// Needs NRJData.getTVReplayCollections() to be non-null. It is called from
			// DID_GET_COLLECTION_LIST and from onResume once that holds.
			RSLog.v(LOG_DEV_TAG, "initTabbar()");

			List<ParsableTVReplayCollection> collections = NRJData
					.getTVReplayCollections();

			// A La Une
			mCategoriesString.add(getString(R.string.replay_alaune)); // 0

			// 3 fixed categories
			// Divertissement
			// Magazine
			// Serie
			// OR categories from webservices
			List<String> dynamicCategories = new ArrayList<String>();
			// Collects distinct non-null categories in list order. A collection without a category
			// is skipped.
			for (ParsableTVReplayCollection collection : collections) {
				if (!dynamicCategories.contains(collection.category)
						&& collection.category != null) {
					dynamicCategories.add(collection.category);
					RSLog.v(LOG_TAG, "add category : " + collection.category);
				}
			}
			// With 0 to 2 distinct categories the list is cleared and the three fixed names are
			// used, so sort and addAll below add nothing. With 3 or more, the sorted dynamic names
			// take slots 1 onward.
			if (dynamicCategories.size() < 3){// fallback on hardcoded categories
				dynamicCategories.clear();
				mCategoriesString.add(getString(R.string.replay_divertissements));
				mCategoriesString.add(getString(R.string.replay_magazine));
				mCategoriesString.add(getString(R.string.replay_series));
			}
			
			Collections.sort(dynamicCategories);
			mCategoriesString.addAll(dynamicCategories);

			// Tout public, Wall
			mCategoriesString.add(getString(R.string.replay_toutpublic));
			mCategoriesString.add(getString(R.string.replay_wall));

			// Button labels are always the six fixed strings, whatever names went into
			// mCategoriesString.
			mButtonCategoryItem0 = (Button) findViewById(R.id.gallery_button_item0);
			mButtonCategoryItem0.setText(getString(R.string.replay_alaune)
					.toUpperCase()); // leur
										// mettre
										// leur
										// valeur
			((Button) findViewById(R.id.gallery_button_item1))
					.setText(getString(R.string.replay_divertissements)
							.toUpperCase());
			((Button) findViewById(R.id.gallery_button_item2))
					.setText(getString(R.string.replay_magazine).toUpperCase());
			((Button) findViewById(R.id.gallery_button_item3))
					.setText(getString(R.string.replay_series).toUpperCase());
			((Button) findViewById(R.id.gallery_button_item4))
					.setText(getString(R.string.replay_toutpublic).toUpperCase());
			((Button) findViewById(R.id.gallery_button_item5))
					.setText(getString(R.string.replay_wall).toUpperCase());

			// select 'a la une', unselect the other buttons
			mButtonCategoryItem0.setSelected(true);
			((Button) findViewById(R.id.gallery_button_item1))
					.setSelected(false);
			((Button) findViewById(R.id.gallery_button_item2))
					.setSelected(false);
			((Button) findViewById(R.id.gallery_button_item3))
					.setSelected(false);
			((Button) findViewById(R.id.gallery_button_item4))
					.setSelected(false);
			((Button) findViewById(R.id.gallery_button_item5))
					.setSelected(false);

			// Selection starts on à la une, matching the button states set above.
			mSelectedCategory = mButtonCategoryItem0;
			mSelectedCategoryString = mCategoriesString.get(0);

			mIsTabbarNEVERInitialized = false;
		}
	}

	

	/**
	 * onClick structure of tabbar Set previous category selected button to
	 * unselected, set new button selected and showcategory Item
	 **/
	public void onClickButtonCategory(View v) {
		// A click on the tab already selected does nothing, so its panel is not refilled or tagged
		// again.
		if (!v.isSelected()) {
			if (mSelectedCategory != null) {
				mSelectedCategory.setSelected(false);
			}
			v.setSelected(true);
			mSelectedCategory = v;

			// The tag is the button's string tag, parsed as an int and used as the index into
			// mCategoriesString.
			final int tag = Integer.parseInt((String) v.getTag());
			RSLog.v(LOG_DEV_TAG, "onClickButtonCategory, tag = " + tag);
			mSelectedCategoryString = mCategoriesString.get(tag);

			// Tag to panel: 0 gives panel 0, 1 to 3 share panel 1, 4 gives panel 2, 5 gives panel
			// 3. Each branch checks its data first and shows the error state (-2) when that data
			// is null.
			if (tag == 0) {
				// Check Data for a la une
				if (NRJData.getTVReplayALaUneItems() != null) {
					// Display and add listening to A La Une element
					fillCategory0_alaune();
					// listen to A La Une element
					behaviorCategory0_alaune();
					tagXitiALaUne(mSelectedCategoryString);
					
					showCategory(0);
				} else {
					showCategory(-2);
				}
			} else if (tag >= 1 && tag <= 3) {
				// Check Data for 'Divers' category
				if (NRJData.getTVReplayCollections() != null) {
					tagXitiDivers(mSelectedCategoryString);
					// The tag also selects which category name filters the collections shown in
					// the shared panel.
					fillCategory123_divers(tag);
					behaviorCategory123_divers();
					showCategory(1);
				} else {
					showCategory(-2);
				}
			} else if (tag == 4) {
				// Check Data for 'TousPublics'
				if (NRJData.getTVReplayCollections() != null) {
					tagXitiTousPublics(mSelectedCategoryString);
					fillCategory4_touspublics();
					behaviorCategory4_touspublics();
					showCategory(2);
				} else {
					showCategory(-2);
				}
			} else if (tag == 5) {
				// Check Data for 'Wall'
				if (NRJData.getWallVideos() != null) {
					tagXitiWall();
					fillCategory5_wall();
					behaviorCategory5_wall();
					showCategory(3);
				}else {
					showCategory(-2);
				}
			}
			
		}
	}

	/*
	 * Hide each category except the selected category
	 */
	public void showCategory(int kindOfCategory) {
		// Shows panel kindOfCategory and hides the rest. With -1 or -2 no index matches, so all
		// panels are hidden. The state chosen also sets the spinner, the no-data text and whether
		// the six buttons are enabled.
		RSLog.v(LOG_DEV_TAG, "showCategory(" + kindOfCategory + ")");

		for (int i = 0; i < mCategoriesView.length; i++) {
			if (i != kindOfCategory) {
				mCategoriesView[i].setVisibility(View.GONE);
			} else {
				mCategoriesView[i].setVisibility(View.VISIBLE);
			}
		}

		// Loading: spinner on, buttons off, so no tab can read data that is still loading.
		if (kindOfCategory == -1) {// loading -> aucun element
			mBufferProgressBar.setVisibility(View.VISIBLE);
			mTextViewNoData.setVisibility(View.GONE);

			// all button disable
			((Button) findViewById(R.id.gallery_button_item0)).setEnabled(false);
			((Button) findViewById(R.id.gallery_button_item1)).setEnabled(false);
			((Button) findViewById(R.id.gallery_button_item2)).setEnabled(false);
			((Button) findViewById(R.id.gallery_button_item3)).setEnabled(false);
			((Button) findViewById(R.id.gallery_button_item4)).setEnabled(false);
			((Button) findViewById(R.id.gallery_button_item5)).setEnabled(false);

		} else if (kindOfCategory == -2) { // not Loading -> error
			// Error: no-data text shown, buttons back on so another tab can be tried.
			mBufferProgressBar.setVisibility(View.GONE);
			mTextViewNoData.setVisibility(View.VISIBLE);

			// all button enable
			((Button) findViewById(R.id.gallery_button_item0)).setEnabled(true);
			((Button) findViewById(R.id.gallery_button_item1)).setEnabled(true);
			((Button) findViewById(R.id.gallery_button_item2)).setEnabled(true);
			((Button) findViewById(R.id.gallery_button_item3)).setEnabled(true);
			((Button) findViewById(R.id.gallery_button_item4)).setEnabled(true);
			((Button) findViewById(R.id.gallery_button_item5)).setEnabled(true);

			// if item has no data -> hide all category
			for (int i = 0; i < mCategoriesView.length; i++) {
				mCategoriesView[i].setVisibility(View.GONE);
			}
		} else {
			// A panel is shown: spinner and no-data text hidden, buttons enabled.
			mBufferProgressBar.setVisibility(View.GONE);
			mTextViewNoData.setVisibility(View.GONE);

			// all button enable
			((Button) findViewById(R.id.gallery_button_item0)).setEnabled(true);
			((Button) findViewById(R.id.gallery_button_item1)).setEnabled(true);
			((Button) findViewById(R.id.gallery_button_item2)).setEnabled(true);
			((Button) findViewById(R.id.gallery_button_item3)).setEnabled(true);
			((Button) findViewById(R.id.gallery_button_item4)).setEnabled(true);
			((Button) findViewById(R.id.gallery_button_item5)).setEnabled(true);
		}
	}

	/**
	 * DESIGN FUNCTION Category 0 (a la une) Fill this category view with
	 * content from AlaUne Webservice
	 **/
	private void fillCategory0_alaune() {
		// Runs once per load. It assumes the list starts with a collection and two videos, as
		// setALaUne builds it.
		if (NRJData.getTVReplayALaUneItems() != null && mIsDesignCategory0_aLaUne_NEVERCreated) {
			RSLog.v(LOG_DEV_TAG, "fillItem0_alaune()");
			List<Object> mItems = NRJData.getTVReplayALaUneItems();

			// Collection
			mAlaUneCollection = (ParsableTVReplayCollection) mItems.get(0);
			((TextView) findViewById(R.id.replay_cell_video0_textview_name))
					.setText(mAlaUneCollection.name.toUpperCase());
			// The image URL is built from the ImageView's current width and height.
			ImageView iv_collection = (ImageView) findViewById(R.id.replay_cell_video0_imagedelavideo);
			String url = ImageUtil.getContenuUrl(mAlaUneCollection.picture, "png",
					iv_collection.getWidth(), iv_collection.getHeight(), 0, 0, this);
			ImageLoader.getInstance().displayImage(url, iv_collection);

			// Video0
			mAlaUneVideo0 = (ParsableTVReplayVideo) mItems.get(1);
			// Each video cell is filled by fill_cellVideo from its own layout.
			fill_cellVideo(mAlaUneVideo0,
					findViewById(R.id.replay_alaune_video0));

			// Video1
			mAlaUneVideo1 = (ParsableTVReplayVideo) mItems.get(2);
			fill_cellVideo(mAlaUneVideo1,
					findViewById(R.id.replay_alaune_video1));

			mIsDesignCategory0_aLaUne_NEVERCreated = false;
		}
	}

	/**
	 * BEHAVIOR FUNCTION Category 0 (a la une) set Listener on Category 0
	 **/
	private void behaviorCategory0_alaune() {
		// Set listener on alaune element
		if (mIsBehaviorCategory0_aLaUne_NEVERCreated) {
			((ImageView) findViewById(R.id.replay_cell_video0_imagedelavideo))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Main image click: opens the featured collection in its category
							// panel, or shows a toast when that collection has no videos.
							RSLog.v(LOG_DEV_TAG,
									"a la une - click video principale");
							// get videos for XITI
							try {
								// The à la une collection object has no videos of its own, so they
								// are copied from the full list by id. Any failure, such as the id
								// not being found, leaves null.
								mAlaUneCollection.videos = NRJData
										.getTVReplayCollectionById(
												mAlaUneCollection.id).videos;
							} catch (Exception e) {
								mAlaUneCollection.videos = null;
								RSLog.e(LOG_DEV_TAG,
										"enable to get video of the collection",
										e);
							}

							// Tagged before the null check, so the event is sent even when no
							// videos are found.
							tagXitiCollection(mSelectedCategoryString,
									mAlaUneCollection);

							if (mAlaUneCollection != null
									&& mAlaUneCollection.videos != null) {
								// Select the good panel for the videos
								focusOnCollection = true;
								// The category picks the button to click: "divertissement" and
								// "magazine" by name, ignoring case; any other category goes to
								// mBserie. focusOnCollection then makes the panel open this
								// collection.
								if (mAlaUneCollection.category
										.equalsIgnoreCase("divertissement")) {
									mBdivertissement.performClick();
								} else if (mAlaUneCollection.category
										.equalsIgnoreCase("magazine")) {
									mBmagazine.performClick();
								} else {
									mBserie.performClick();
								}
							} else {
								Toast.makeText(ReplayActivity.this,
										"Aucune video disponible pour le moment",
										Toast.LENGTH_SHORT).show();
							}

						}
					});

			// Each video cell plays its own video after tagging it with the à la une category
			// string.
			findViewById(R.id.replay_alaune_video0).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							RSLog.v(LOG_DEV_TAG,
									"a la une - click video0");

							tagXitiPlayVideoALaUne(mSelectedCategoryString,
									mAlaUneVideo0);
							playVideo(mAlaUneVideo0);
						}

					});

			findViewById(R.id.replay_alaune_video1).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							RSLog.v(LOG_DEV_TAG,
									"a la une - click video1");

							tagXitiPlayVideoALaUne(mSelectedCategoryString,
									mAlaUneVideo1);
							playVideo(mAlaUneVideo1);
						}

					});

			mIsBehaviorCategory0_aLaUne_NEVERCreated = false;
		}
	}

	/**
	 * DESIGN FUNCTION Category 1 AND 2 AND 3
	 * **/
	private void fillCategory123_divers(int indexCategory) {

		// Called on every entry into a tab 1 to 3. The lists are rebuilt each time, but views and
		// adapters are set up only on the first call of a load.
		if (NRJData.getTVReplayCollections() != null) {// CHECK DATA

			RSLog.v(LOG_DEV_TAG, "fillItem123_divers()");
			mCollectionsList = new ArrayList<ParsableTVReplayCollection>();
			mVideoList = new ArrayList<ParsableTVReplayVideo>();

			// Collections
			for (ParsableTVReplayCollection collection : NRJData
					.getTVReplayCollections()) {
				// Collections match when their category equals the tab's name in
				// mCategoriesString, ignoring case.
				if (collection.category != null && collection.category
						.equalsIgnoreCase(mCategoriesString.get(indexCategory))) {
					mCollectionsList.add(collection);
				}
			}

			// Videos
			if (mReplayVideoListAdapter == null)
				mReplayVideoListAdapter = new ReplayVideosListAdapter(this,
						"Category123");

			int position = 0;
			// Looks up the focused collection's position. If it is not in this category the
			// position stays 0.
			if (focusOnCollection) {
				RSLog.v(LOG_DEV_TAG, "focus on this collection: "
						+ mAlaUneCollection.name + ", (id:"
						+ mAlaUneCollection.id + ")");
				for (int i = 0; i < mCollectionsList.size(); i++) {
					if (mCollectionsList.get(i).id == mAlaUneCollection.id) {
						RSLog.v(LOG_DEV_TAG,
								"collection to focus found (position:" + i + ")");
						position = i;
						break;
					} else {
						RSLog.v(LOG_DEV_TAG, "collection to focus NOT found");
					}
				}
				focusOnCollection = false;
			}
			// An empty category gives an empty video list and no picture. Otherwise the videos
			// come from the collection at the chosen position.
			if (mCollectionsList.isEmpty()) {
				mReplayVideoListAdapter.setVideos(mVideoList, null);
			} else {
			mVideoList = NRJData
					.getTVReplayCollectionById(mCollectionsList.get(position).id).videos;
			mReplayVideoListAdapter.setVideos(mVideoList,
					mCollectionsList.get(position).picture);
			}

			// First call of a load: attach adapters, select the chosen row and send one collection
			// tag when the list is non-empty.
			if (mIsDesignCategory123_NEVERCreated) {
				// 1. only 1 time -> Initialize collection listView
				mListViewVideos = (ListView) findViewById(R.id.replay_divers_listview_videos);
				mListViewVideos.setAdapter(mReplayVideoListAdapter);
				mListViewVideos.setDivider(null);

				// 2. only 1 time -> Initialize already catch webrequest
				// collection listView
				mListViewCollections = (ListView) findViewById(R.id.replay_divers_listview_collections);
				if (mReplayCollectionListAdapter == null)
					mReplayCollectionListAdapter = new ReplayCollectionListAdapter(
							this);
				mReplayCollectionListAdapter.setCollections(mCollectionsList);
				mListViewCollections.setAdapter(mReplayCollectionListAdapter);
				mListViewCollections.setDivider(getResources().getDrawable(
						R.drawable.sepline_2p));

				// *************start init update collections panel
				if (!mCollectionsList.isEmpty())
					tagXitiCollection(mSelectedCategoryString,
							mCollectionsList.get(position));
				mReplayCollectionListAdapter.setCategorySelected(position);
				mPreviousCollectionClick = position;
				// *************end init update collections panel

				mIsDesignCategory123_NEVERCreated = false;
			} else {// Update
				// Later calls: refresh both adapters in place, then scroll both lists to the
				// chosen position.
				mReplayVideoListAdapter.notifyDataSetChanged();

				// *************start update collections panel
				mReplayCollectionListAdapter.setCategorySelected(position);
				mReplayCollectionListAdapter.setCollections(mCollectionsList);
				mReplayCollectionListAdapter.notifyDataSetChanged();
				mPreviousCollectionClick = position;
				mListViewCollections.setSelection(position);
				// *************end update collections panel

				mListViewVideos.setSelection(position);
				if (!mCollectionsList.isEmpty())
					tagXitiCollection(mSelectedCategoryString,
							mCollectionsList.get(position));// XITI
			}

		}
	}

	/**
	 * BEHAVIOR FUNCTION Category 1 AND 2 AND 3
	 * **/
	private void behaviorCategory123_divers() {
		// A. Set Listener to the collection items, when we clic one collection,
		// update adapter
		if (mIsBehaviorCategory123_NEVERCreated) {
			// Listeners read mCollectionsList and mVideoList when a click happens, so they follow
			// whatever category was filled last.
			mListViewCollections
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parentView,
								View childView, int position, long id) {
							RSLog.v(LOG_DEV_TAG, "click sur collection");
							// Check if that collection has already been chosen
							if (position != mPreviousCollectionClick) {
								// *************start update collections panel
								tagXitiCollection(mSelectedCategoryString,
										(ParsableTVReplayCollection) mCollectionsList
												.get(position));
								// The collection just clicked becomes the current one. Its videos
								// are loaded by id, the video list is refreshed, and it is
								// scrolled back to the top.
								mPreviousCollectionClick = position;
								// *************end update collections panel

								// Get videos list from this collection
								mVideoList = NRJData
										.getTVReplayCollectionById(
												mCollectionsList.get(position).id).videos;
								// update mListViewVideos
								mReplayVideoListAdapter.setVideos(mVideoList,
										mCollectionsList.get(position).picture);

								mReplayVideoListAdapter
										.notifyDataSetChanged();
								
								// *************start update collections panel
								mReplayCollectionListAdapter
										.setCategorySelected(position);
								mReplayCollectionListAdapter
										.notifyDataSetChanged();
								// *************end update collections panel
								
								
								mListViewVideos.setSelection(0);
								
								
							}
						}
					});

			// B. Set Listener to the video items
			mListViewVideos
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parentView,
								View childView, int position, long id) {
							// The clicked row indexes mVideoList, the same list handed to the
							// video adapter.
							tagXitiPlayVideo(mSelectedCategoryString,
									mVideoList.get(position));
							playVideo(mVideoList.get(position));
						}
					});

			mIsBehaviorCategory123_NEVERCreated = false;
		}
	}

	/**
	 * DESIGN FUNCTION Category 4 (tout public)
	 */
	private void fillCategory4_touspublics() {
		// Built only on the first entry of a load. It reads videos that GetAllCollectionVideosList
		// has put into the collections, and collections with null or empty videos are skipped.
		if (NRJData.getTVReplayCollections() != null) {
			RSLog.v(LOG_DEV_TAG, "fillCategory4_touspublics()");
			if (mIsDesignCategory4_tousPublics_NEVERCreated) {
				// 1 - Adapters for the horizontal list with a subset of videos
				mHorizontalListViewTousPublics0 = (HorizontalListView) findViewById(R.id.listview_touspublics_0);
				mHorizontalListViewTousPublics1 = (HorizontalListView) findViewById(R.id.listview_touspublics_1);
				mHorizontalListViewTousPublics2 = (HorizontalListView) findViewById(R.id.listview_touspublics_2);
				mVideoListTousPublics = new ArrayList<ParsableTVReplayVideo>();

				// 2 - Get all 'Tout public' videos
				for (ParsableTVReplayCollection collection : NRJData
						.getTVReplayCollections()) {
					if (collection.videos != null
							&& collection.videos.size() > 0) {
						for (ParsableTVReplayVideo video : collection.videos) {
							// Only videos whose rating equals "TOUT PUBLIC", ignoring case, are
							// kept.
							if (video.csa.equalsIgnoreCase("TOUT PUBLIC"))
								mVideoListTousPublics.add(video);
						}
					}
				}
				try {
					// Sorted by the videos' natural order. A failure here is printed and the
					// unsorted list is used.
					Collections.sort(mVideoListTousPublics);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// 3 - Set Collection Picture to each video if it doesn't
				// already have one
				for (int i = 0; i < mVideoListTousPublics.size(); i++) {
					// A video missing its collection picture gets it from its collection by id.
					// Lookup failures are logged and leave it null.
					if (mVideoListTousPublics.get(i).pictureCollection == null) {
						try {
							mVideoListTousPublics.get(i).pictureCollection = NRJData
									.getTVReplayCollectionById(
											mVideoListTousPublics.get(i).idCollection).picture;
						} catch (Exception e) {
							RSLog.w(LOG_DEV_TAG, "Exception "
									+ e.getMessage()
									+ " when trying to set pictureCollection touspublics");
						}
					}
				}

				// 4 - give to the 3 horizontal list a third of the videos list
				mNumberOfTousPublicsVideoDIV3 = mVideoListTousPublics.size() / 3;
				// Each row gets a third of the videos, but never fewer than 6 per row. Example: 30
				// videos give rows [0,10), [10,20), [20,30); 10 videos give 3, raised to 6, so
				// rows [0,6), [6,10) and an empty [10,10).
				if (mNumberOfTousPublicsVideoDIV3 < 6)
					mNumberOfTousPublicsVideoDIV3 = 6;
				// The Math.min bounds keep every subList end within size, so short lists give
				// short or empty rows instead of throwing.
				fillHorizontalListViewTousPublics(
						mHorizontalListViewTousPublics0,
						mHorizontalAdapterTousPublics0,
						mVideoListTousPublics.subList(
								0,
								Math.min(mVideoListTousPublics.size(),
										mNumberOfTousPublicsVideoDIV3)),
						"touspublics0");
				fillHorizontalListViewTousPublics(
						mHorizontalListViewTousPublics1,
						mHorizontalAdapterTousPublics1,
						mVideoListTousPublics.subList(
								Math.min(mVideoListTousPublics.size(),
										mNumberOfTousPublicsVideoDIV3),
								Math.min(mVideoListTousPublics.size(),
										mNumberOfTousPublicsVideoDIV3 * 2)),
						"touspublics1");
				fillHorizontalListViewTousPublics(
						mHorizontalListViewTousPublics2,
						mHorizontalAdapterTousPublics2,
						mVideoListTousPublics.subList(
								Math.min(mVideoListTousPublics.size(),
										mNumberOfTousPublicsVideoDIV3 * 2),
								mVideoListTousPublics.size()), "touspublics2");

				mIsDesignCategory4_tousPublics_NEVERCreated = false;
			}
		}
	}

	/**
	 * BEHAVIOR FUNCTION Category 4 (tout public)
	 */
	private void behaviorCategory4_touspublics() {
		// Row 0 positions are direct indexes into mVideoListTousPublics. Rows 1 and 2 add an
		// offset.
		if (mIsBehaviorCategory4_tousPublics_NEVERCreated) {
			mHorizontalListViewTousPublics0
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parentView,
								View childView, int position, long id) {
							RSLog.v(LOG_DEV_TAG, "click sur video n\u00b0"
									+ position);
							
							tagXitiPlayVideo(mSelectedCategoryString,
									mVideoListTousPublics.get(position));
							playVideo(mVideoListTousPublics.get(position));
						}
					});

			mHorizontalListViewTousPublics1
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parentView,
								View childView, int position, long id) {
							// Row 1 offset: with 10 per row, position 2 in row 1 is video 12 of
							// the full list.
							int numero = mNumberOfTousPublicsVideoDIV3
									+ position;
							RSLog.v(LOG_DEV_TAG, "click sur video n\u00b0"
									+ numero);
							
							
							tagXitiPlayVideo(mSelectedCategoryString,
									mVideoListTousPublics.get(mNumberOfTousPublicsVideoDIV3
											+ position));
							playVideo(mVideoListTousPublics.get(mNumberOfTousPublicsVideoDIV3
									+ position));
						}

					});

			mHorizontalListViewTousPublics2
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parentView,
								View childView, int position, long id) {
							// Row 2 offset: with 10 per row, position 2 in row 2 is video 22 of
							// the full list.
							int numero = mNumberOfTousPublicsVideoDIV3 * 2
									+ position;
							RSLog.v(LOG_DEV_TAG, "click sur video n\u00b0"
									+ numero);
							
							
							tagXitiPlayVideo(mSelectedCategoryString,
									mVideoListTousPublics.get(mNumberOfTousPublicsVideoDIV3
											* 2 + position));
							playVideo(mVideoListTousPublics.get(mNumberOfTousPublicsVideoDIV3
									* 2 + position));
						}

					});

			mIsBehaviorCategory4_tousPublics_NEVERCreated = false;
		}
	}

	/**
	 * DESIGN FUNCTION Category 5 (wall)
	 */
	private void fillCategory5_wall() {
		// Built only on the first entry of a load, and only when the wall is non-null.
		if (NRJData.getWallVideos() != null) {
			RSLog.v(LOG_DEV_TAG, "fillCategory5_wall()");
			if (mIsDesignCategory5_wall_NEVERCreated) {
				// 1 - Adapters for the horizontal list with a subset of videos
				mHorizontalListViewWall0 = (HorizontalListView) findViewById(R.id.listview_wall_0);
				mHorizontalListViewWall1 = (HorizontalListView) findViewById(R.id.listview_wall_1);
				mHorizontalListViewWall2 = (HorizontalListView) findViewById(R.id.listview_wall_2);
				// list of videos
				mVideoListWall = NRJData.getWallVideos();
				// Sorts the list held by NRJData in place, since mVideoListWall is that same list.
				Collections.sort(mVideoListWall);

				// 2 - Set Collection Picture to each video if it doesn't
				// already have one
				for (int i = 0; i < mVideoListWall.size(); i++) {
					// Same collection picture fill as the tout public panel, with lookup failures
					// only logged.
					if (mVideoListWall.get(i).pictureCollection == null) {
						try {
							mVideoListWall.get(i).pictureCollection = NRJData
									.getTVReplayCollectionById(
											mVideoListWall.get(i).idCollection).picture;
						} catch (Exception e) {
							RSLog.w(LOG_DEV_TAG, "Exception "
									+ e.getMessage()
									+ " when trying to set pictureCollection wall");
						}
					}
				}

				// 3 - give to each horizontal list a third of the videos list
				mNumberOfWallVideoDIV3 = mVideoListWall.size() / 3;
				// Thirds with no minimum. Example: 10 videos give 3 per row, so rows [0,3), [3,6),
				// [6,10) and the last row holds the remainder; 2 videos give 0, so rows 0 and 1
				// are empty and row 2 holds both.
				fillHorizontalListViewWall(mHorizontalListViewWall0,
						mHorizontalAdapterWall0, mVideoListWall.subList(0,
								Math.min(mVideoListWall.size(),
										mNumberOfWallVideoDIV3)), "wall0");
				fillHorizontalListViewWall(mHorizontalListViewWall1,
						mHorizontalAdapterWall1, mVideoListWall.subList(
								Math.min(mVideoListWall.size(),
										mNumberOfWallVideoDIV3),
								Math.min(mVideoListWall.size(),
										mNumberOfWallVideoDIV3 * 2)), "wall1");
				fillHorizontalListViewWall(mHorizontalListViewWall2,
						mHorizontalAdapterWall2, mVideoListWall
								.subList(Math.min(mVideoListWall.size(),
										mNumberOfWallVideoDIV3 * 2),
										mVideoListWall.size()), "wall2");

				mIsDesignCategory5_wall_NEVERCreated = false;
			}
		}
	}

	/**
	 * BEHAVIOR FUNCTION Category 5 (wall)
	 */
	private void behaviorCategory5_wall() {
		if (mIsBehaviorCategory5_wall_NEVERCreated) {
			// Row 0 positions are direct indexes into mVideoListWall, and the video name is sent
			// as the tag.
			mHorizontalListViewWall0
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parentView,
								View childView, int position, long id) {
							RSLog.v(LOG_DEV_TAG, "click sur video n\u00b0"
									+ position);
							tagXitiPlayVideoWall(mVideoListWall.get(position).name);
							playVideo(mVideoListWall.get(position));
						}
					});
			mHorizontalListViewWall1
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parentView,
								View childView, int position, long id) {
							// Row 1 adds one row length. With 3 per row, position 1 is video 4.
							int numero = mNumberOfWallVideoDIV3 + position;
							RSLog.v(LOG_DEV_TAG, "click sur video n\u00b0"
									+ numero);
							
							tagXitiPlayVideoWall(mVideoListWall.get(mNumberOfWallVideoDIV3
									+ position).name);
														
							playVideo(mVideoListWall.get(mNumberOfWallVideoDIV3
									+ position));
						}

					});
			mHorizontalListViewWall2
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parentView,
								View childView, int position, long id) {
							// Row 2 adds two row lengths. With 3 per row, position 1 is video 7.
							int numero = mNumberOfWallVideoDIV3 * 2 + position;
							RSLog.v(LOG_DEV_TAG, "click sur video n\u00b0"
									+ numero);
							
							tagXitiPlayVideoWall(mVideoListWall.get(mNumberOfWallVideoDIV3 * 2 + position).name);
							playVideo(mVideoListWall.get(mNumberOfWallVideoDIV3 * 2 + position));
						}

					});

			mIsBehaviorCategory5_wall_NEVERCreated = false;
		}
	}

	/*
	 * Stop the radio player, show the preroll ad, then launch an external
	 * video player
	 */
	private void playVideo(final ParsableTVReplayVideo videoToPlay) {
		try {
			// Set first so the onResume that follows the external player does not reload. Each
			// failure path below sets it back to false.
			mIsPlayingVideo = true;
			
			// The shared radio player is stopped and RadiosActivity's playing flag is cleared
			// before any video starts.
			CommonData.getPlayer().stop();
			RadiosActivity.testIfPlaying = false;
			
			final String url;
			// The HQ URL wins whenever it is set. LQ is used only when HQ is null or "" (parse
			// leaves "" for a missing file).
			if (videoToPlay.videoHQ != null && !videoToPlay.videoHQ.equals("")) {
				url = videoToPlay.videoHQ;
			} else {
				url = videoToPlay.videoLQ;
			}
			RSLog.v(LOG_DEV_TAG, "Let's play: " + videoToPlay.name + " (url: "
					+ url + ")");

			// Without a usable URL no preroll runs and an error toast is shown instead.
			if (url != null && !url.equals("")) {
				final String s = url;
				launchPreroll(new OnPrerollListener() {
					
					@Override
					public void onPrerollStarts() {
						
					}

					@Override
					public void onPrerollEnds() {
						// A VIEW intent with type video/mp4 hands the URL to any installed player.
						// If none is found the exception is only printed.
						Intent myIntent = new Intent("android.intent.action.VIEW");
						myIntent.setDataAndType(Uri.parse(s), "video/mp4");
						try {
							startActivity(myIntent);
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
						
					}
				});
			} else {
				mIsPlayingVideo = false;
				Toast.makeText(this, R.string.erreur_lecture_video,
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			Log.w(LOG_DEV_TAG, "Exception " + e.getMessage()
					+ " when trying to playVideo()");
			mIsPlayingVideo = false;
			Toast.makeText(this, R.string.erreur_lecture_video,
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}

	}
	
	/**
	 * Static, so it works through the static mContext and mFrameLayoutContainer set by the last
	 * onCreate. The listener's onPrerollEnds is the only way playback continues.
	 */
	public static void launchPreroll(final OnPrerollListener listener){
		
		// Start time used only in the log lines of the ad callbacks.
		final long t0 = SystemClock.uptimeMillis();
			
		String zoneId = "ERROR";
		// The zone id comes from the Cam configuration. "ERROR" stays when there is no Cam
		// instance or no such key.
		if(CamHandlerService.getCamInstance(mContext)!=null)
			zoneId = CamHandlerService.getCamInstance(mContext).get("adswizz_zone_id_v2", "ERROR");
		RSLog.v(TAG, PRETAG_STICKYADS+"launchPreroll() zoneId="+zoneId);
		// No zone, or a zone containing "disable", skips the ad and calls onPrerollEnds at once,
		// so the video starts with no ad.
		if(zoneId.equals("ERROR")||zoneId.contains("disable")){
			RSLog.e(TAG, PRETAG_STICKYADS+"zoneId is invalide (zoneId = "+zoneId+")");
			listener.onPrerollEnds();
		} else {
			// A new AdView replaces the static one on each preroll. It is shown only after it
			// reports loaded.
			mAdView = new AdView(mContext);
			mAdView.setOnReadyListener(new IAdView.OnReadyListener() {
				@Override
				public void onReady() {
					RSLog.i(TAG, PRETAG_STICKYADS+"onReady -> took "+(SystemClock.uptimeMillis() - t0)+" ms since launchPreroll");
				}
			});
			mAdView.setOnLoadedListener(new IAdView.OnLoadedListener() {
				@Override
				public void onLoaded() {
					RSLog.i(TAG, PRETAG_STICKYADS+"onLoaded -> took "+(SystemClock.uptimeMillis() - t0)+" ms since launchPreroll");
					// When the activity is destroyed before loading finishes, these statics are
					// null and the ad is not shown.
					if (mFrameLayoutContainer == null || mAdView == null) {
						return;
					}
					mFrameLayoutContainer.setVisibility(View.VISIBLE);
					mFrameLayoutContainer.addView(mAdView);
					adRunning = true;
					mAdView.startAd();
					listener.onPrerollStarts();
				}
			});
			// Removes the ad view, hides the container, clears adRunning and then calls
			// onPrerollEnds. When the container is already null it clears the flag and returns
			// without calling onPrerollEnds.
			final IAdView.OnCompleteListener onCompleteListener = new IAdView.OnCompleteListener() {
			@Override
				public void onComplete() {
				RSLog.i(TAG, PRETAG_STICKYADS+"onComplete -> took "+(SystemClock.uptimeMillis() - t0)+" ms since launchPreroll");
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
			// An ad error goes through the same completion path, so a failed ad still leads to
			// playback.
			mAdView.setOnErrorListener(new IAdView.OnErrorListener() {
				@Override
				public void onError(int arg0, String arg1) {
					RSLog.e(TAG, PRETAG_STICKYADS+"onError: "+arg1+" => onComplete");
					onCompleteListener.onComplete();
				}
			});
		
			// The zone id is passed under "environment/zoneId". Every key and value of this bundle
			// is logged before init.
			Bundle config = new Bundle();
			config.putString("environment/zoneId", zoneId);
			config.putString("remainingAdTime", "");
			config.putBoolean("debug", false);
			RSLog.i(TAG, PRETAG_STICKYADS+"config AdView Stickyads");
			for(String key : config.keySet()) {
				if(key == null)
					continue;
				Object value = config.get(key);
				RSLog.i(TAG, PRETAG_STICKYADS+
						"  key="+key+
						", value="+value+(value!=null?", instanceof="+value.getClass().getSimpleName():""));
			}
			// init gets mContext cast to Activity. Loading results come back through the listeners
			// set above.
			mAdView.init((Activity) mContext, config);
		}
	}

	/**
	 * Fills one à la une video cell. When the collection is found, the top line is its name in
	 * capitals and the second line is the video name; otherwise the top line is the video name and
	 * the second line its summary.
	 */
	private void fill_cellVideo(ParsableTVReplayVideo video, View v) {
		if (NRJData.getTVReplayCollectionById(video.idCollection) != null) {
			((TextView) v
					.findViewById(R.id.textview_replay_name_collection))
					.setText(NRJData.getTVReplayCollectionById(video.idCollection).name
							.toUpperCase());
			((TextView) v.findViewById(R.id.textview_replay_name_video))
					.setText(video.name);
		} else {
			((TextView) v
					.findViewById(R.id.textview_replay_name_collection))
					.setText(video.name);
			((TextView) v.findViewById(R.id.textview_replay_name_video))
					.setText(video.sumup);
		}

		((TextView) v.findViewById(R.id.textview_replay_date))
				.setText(video.getShortDate());

		
		ImageView iv_video = ((ImageView) v.findViewById(R.id.image_replay_logo));

		// The image size comes from fixed dimension resources, not from the view's measured size.
		int width = ImageUtil.getDimensionFromResources(mContext, R.dimen.replay_cell_alaune_collection_image_width);
		int height = ImageUtil.getDimensionFromResources(mContext, R.dimen.replay_cell_alaune_collection_image_height);
		String url = ImageUtil.getContenuUrl(video.picture, "png", width, height, 0, 0, this);

		ImageLoader.getInstance().displayImage(url, iv_video);
		
		
		ImageView iv_csa = (ImageView) v.findViewById(R.id.image_replay_csa);
		// The rating is matched without regard to case. A csa value outside these five clears the
		// image.
		if (video.csa.equalsIgnoreCase("tout public"))
			iv_csa.setImageResource(R.drawable.csa_tous);
		else if (video.csa.equalsIgnoreCase("DEC. - DE 10 ANS"))
			iv_csa.setImageResource(R.drawable.csa_10);
		else if (video.csa.equalsIgnoreCase("DEC. - DE 12 ANS"))
			iv_csa.setImageResource(R.drawable.csa_12);
		else if (video.csa.equalsIgnoreCase("DEC. - DE 16 ANS"))
			iv_csa.setImageResource(R.drawable.csa_16);
		else if (video.csa.equalsIgnoreCase("DEC. - DE 18 ANS"))
			iv_csa.setImageResource(R.drawable.csa_18);
		else
			iv_csa.setImageDrawable(null);
	}

	/**
	 * Gives a row its videos. Java passes the adapter reference by value, so an adapter created
	 * here is held only by the list view it is set on.
	 */
	private void fillHorizontalListViewTousPublics(
			HorizontalListView horizontalListView,
			ReplayVideosTousPublicsAdapter adapter,
			List<ParsableTVReplayVideo> listOfVideo, String identifiant) {

		if (adapter == null) {
			adapter = new ReplayVideosTousPublicsAdapter(this, identifiant);
			adapter.setVideos(listOfVideo, null);
			horizontalListView.setAdapter(adapter);
		} else {
			adapter.setVideos(listOfVideo, null);
			adapter.notifyDataSetChanged();
		}
	}

	/*
	 * Fill each line of the 'wall' category
	 */
	private void fillHorizontalListViewWall(
			HorizontalListView horizontalListView,
			ReplayVideosWallAdapter adapter,
			List<ParsableTVReplayVideo> listOfVideo, String identifiant) {

		// Same row filling as the tout public rows, with the wall adapter type.
		if (adapter == null) {
			adapter = new ReplayVideosWallAdapter(this, identifiant);
			adapter.setVideos(listOfVideo, null);
			horizontalListView.setAdapter(adapter);
		} else {
			adapter.setVideos(listOfVideo, null);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Display Dialog Error
	 */
	private void displayDialogError() {
		// Posted to the UI thread so the toast can be shown whichever thread calls this.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(ReplayActivity.this, R.string.message_error_occurs,
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys other than back go to the base class.
		RSLog.v(LOG_DEV_TAG, "ReplayActivity.onKeyDown()");
		boolean result;
		// Back is always consumed. From à la une, or before the tab bar is built, it switches to the
		// first main tab. Otherwise it returns to à la une and reselects its button.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// A visible panel 0, or a button 0 that was never looked up, means back leaves replay
			// for the first main tab.
			if (mCategoriesView != null) {
				if (mCategoriesView[0].getVisibility() == View.VISIBLE || mButtonCategoryItem0 == null) {
					MainTabActivity.setCurrentTab(0);
					RadioTabActivity.setCurrentTab(0);
				} else {
					// Any other panel: selection moves back to button 0 and the à la une panel is
					// filled and shown, as in onResume's fresh-cache path.
					mSelectedCategory.setSelected(false);
					mButtonCategoryItem0.setSelected(true);
					mSelectedCategory = mButtonCategoryItem0;

					mSelectedCategoryString = mCategoriesString.get(0);
					fillCategory0_alaune();
					behaviorCategory0_alaune();
					tagXitiALaUne(mCategoriesString.get(0));
					showCategory(0);

				}

			} else {
				MainTabActivity.setCurrentTab(0);
				RadioTabActivity.setCurrentTab(0);
			}
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

    /* ---------- Action Bar -----------*/

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Each menu hook lets SharedMenu handle it first and falls back to the framework only when
        // it returns false.
        RSLog.v(LOG_TAG, "onCreateOptionsMenu");
        if (SharedMenu.onCreateOptionsMenu(this, menu)) {
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        RSLog.v(LOG_TAG, "onPrepareOptionsMenu");
        if (SharedMenu.onPrepareOptionsMenu(this, menu)) {
            return true;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        RSLog.v(LOG_TAG, "onOptionsItemSelected");
        if (SharedMenu.onOptionsItemSelected(this, item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
	protected void onPause() {
		RSLog.v(LOG_DEV_TAG, "ReplayActivity.onPause()");
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		RSLog.v(LOG_DEV_TAG, "ReplayActivity.onStop()");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
        // Unbinds the Cam service bound in onCreate.
        RSLog.v(LOG_TAG, "onDestroy");
		// Unbind cam
		unbindService(this.camConnection);
		// The static ad state is torn down only by the instance that set it, so a newer instance's
		// preroll is left alone.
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

	/**
	 * Stores the bound service while the connection is up and clears it when the connection drops.
	 */
	private ServiceConnection camConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ReplayActivity.this.camHandlerService = ((CamHandlerService.LocalBinder) service)
					.getService();

		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			ReplayActivity.this.camHandlerService = null;
		}
	};

    /**
	 * Bind the cam service
	 */
	private void attachCamHandler() {
		// The bind intent copies this activity's extras and flags. Flag value 1 is
		// Context.BIND_AUTO_CREATE.
		Intent intent = new Intent(this, CamHandlerService.class);
		if (getIntent().getExtras() != null) {
			intent.putExtras(getIntent().getExtras());
		}
		intent.setFlags(getIntent().getFlags());
		bindService(intent, camConnection, 1);
		
	}// end attachCamHandler

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets the content view, then the static ad container and mContext for launchPreroll,
		// starts AppService and binds the Cam service. The tab bar stays hidden and the spinner is
		// shown until onResume decides what to load.
		RSLog.v(LOG_DEV_TAG, "ReplayActivity.onCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_replay);
		
		//Monetisation
		mFrameLayoutContainer = (FrameLayout) findViewById(R.id.container_adswizz_preroll);
		// Static fields point at the newest instance from here on, and onDestroy clears them only
		// for that instance.
		mContext = this;
		mNRJService = new Intent(this, AppService.class);
		CommonData.setAppServiceIntent(mNRJService);
		startService(mNRJService);
				
		//Bind Cam Service
		attachCamHandler();

		// GalleryContainer
		mTabbarView = (HorizontalScrollView) findViewById(R.id.gallery_replay_select_categorie_horizontalscrollview);
		// The tab bar stays hidden until DISPLAY_A_LA_UNE finds a collection list or onResume fresh caches.
		mTabbarView.setVisibility(View.GONE);

		// initialize CategoryView
		initCategoryViews();

		// initialize buffer replay list view
		mBufferProgressBar = ((ProgressBar) findViewById(R.id.progress_bar_buffer_media_list));
		// The spinner shows until onResume either draws from fresh data or finishes a load.
		mBufferProgressBar.setVisibility(View.VISIBLE);

		mTextViewNoData = ((TextView) findViewById(R.id.replay_textview_no_data_found));

	}

    private void initCategoryViews() {
		// Must run before any showCategory call, which walks all four entries of mCategoriesView.
		RSLog.v(LOG_DEV_TAG, "initPanelsReplay()");

		// Button tabbar containt the different categories (alaune,
		// divertissement, magazine, serie...)

		mBdivertissement = (Button) findViewById(R.id.gallery_button_item1);
		mBmagazine = (Button) findViewById(R.id.gallery_button_item2);
		mBserie = (Button) findViewById(R.id.gallery_button_item3);

		// Categories views
		mCategoriesView[0] = findViewById(R.id.replay_item0_alaune);
		// Panel 1 is shared by the three category tabs, so only four panel views exist for six
		// tabs.
		mCategoriesView[1] = findViewById(R.id.replay_item123_divers);
		mCategoriesView[2] = findViewById(R.id.replay_item4_touspublics);
		mCategoriesView[3] = findViewById(R.id.replay_item5_wall);

		// init selected category to aLaUne category
		mSelectedCategory = mCategoriesView[0];
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every resume resets the header logo. The data check runs only when not returning from
		// the video player.
		RSLog.v(LOG_DEV_TAG, "ReplayActivity.onResume()");

		// Change header logo
		messageHandler.sendEmptyMessage(CHANGE_HEADER_MAINTABBAR);

		if (!mIsPlayingVideo) {

			RSLog.v(LOG_DEV_TAG, "CHECK DATA and CACHE FILES!!!");

			// Becomes true when any cache file is missing or at least mCacheIntervalRefresh old.
			boolean areFilesTooOld = false;
			// check update of cache
			ArrayList<Date> listDate = new ArrayList<Date>();// liste of dates

			{// 1. check replay_collections.xml
				// GetDateFromFile is taken to give null for a missing file, and that null marks
				// the cache stale below.
				listDate.add(xmltools.GetDateFromFile(collectionCacheFileName,
						this));
			}

			{// 2. check alaune.json
				listDate.add(xmltools.GetDateFromFile(aLaUneFileName,
						this));
			}

			{// 3. check wall_videos.xml
				listDate.add(xmltools.GetDateFromFile(wallVideosCacheFileName,
						this));
			}

			{// 4. check replay_collections_*.xml
				// Per-collection files are checked only when a collection list is already loaded.
				// Otherwise the empty data check forces a load anyway.
				if (NRJData.getTVReplayCollections() != null) {
					for (ParsableTVReplayCollection collection : NRJData
							.getTVReplayCollections()) {
						String videoCacheFileName = "replay_collections_" + collection.id + ".xml";

						listDate.add(xmltools.GetDateFromFile(videoCacheFileName,
								this));
					}
				}
			}

			// get mCacheIntervalRefresh
			String cacheIntervalRefreshString = CamHandlerService
					.getCamInstance(this).get("replay_cache_interval_refresh",
							"ERROR") + "";
			// Any value other than "ERROR" replaces the refresh interval. It is read as
			// milliseconds, since it is compared with millisecond differences.
			if (!cacheIntervalRefreshString.equals("ERROR"))
				mCacheIntervalRefresh = Long.valueOf(cacheIntervalRefreshString);

			// Any null date marks the cache stale. After the first stale file the remaining dates
			// are not compared. Example: dates 1 h, 2 h and 7 h old with the 6 h default make the
			// third one stale.
			for (int i = 0; i < listDate.size(); i++) {
				if (listDate.get(i) == null) {// cache file doesn't exist
					areFilesTooOld = true;
				} else if (!areFilesTooOld) {
					if ((System.currentTimeMillis() - listDate.get(i).getTime()) >= mCacheIntervalRefresh)
						areFilesTooOld = true;
				}
			}

			// a. check mData
			boolean dataEmpty = false;
			// Data counts as empty if any of the three sets is null, so a failed part of the last
			// load triggers a full reload.
			if (NRJData.getTVReplayALaUneItems() == null
					|| NRJData.getTVReplayCollections() == null
					|| NRJData.getWallVideos() == null) {
				dataEmpty = true;
			}

			// Doesn't have to reload data
			if (!areFilesTooOld && !dataEmpty) {
				// DONT HAVE TO DOWNLOAD
				RSLog.v(LOG_DEV_TAG, "cache files are uptodate");
				// A new instance (the app opened again in the same process) has no tab bar yet
				initTabbar();
				// Fresh path: no download, the tab bar is shown and à la une is selected and drawn
				// from data already in NRJData.
				mTabbarView.setVisibility(View.VISIBLE);

				// set mButtonCategoryItem0 to isSelected
				mButtonCategoryItem0.setSelected(true);// put
														// Button
														// "A la
														// une"
														// draw
														// selected
				((Button) findViewById(R.id.gallery_button_item1))
						.setSelected(false);
				((Button) findViewById(R.id.gallery_button_item2))
						.setSelected(false);
				((Button) findViewById(R.id.gallery_button_item3))
						.setSelected(false);
				((Button) findViewById(R.id.gallery_button_item4))
						.setSelected(false);
				((Button) findViewById(R.id.gallery_button_item5))
						.setSelected(false);

				// This repeats the selection setup of initTabbar, because on a resume after the
				// first one initTabbar does nothing.
				mSelectedCategory = mButtonCategoryItem0;

				mSelectedCategoryString = mCategoriesString.get(0);
				fillCategory0_alaune();
				behaviorCategory0_alaune();
				tagXitiALaUne(mCategoriesString.get(0));
				showCategory(0);
			} else {
				// HAVE TO DOWNLOAD
				if (areFilesTooOld)
					RSLog.v(LOG_DEV_TAG, "cache files too old => download");

				if (dataEmpty)
					RSLog.v(LOG_DEV_TAG, "data empty => download");

				// Loading state: panels hidden, buttons disabled until DISPLAY_A_LA_UNE arrives.
				this.showCategory(-1);
				// set availability to download each of the categories
				didGetAllVideos = false;
				// All three flags go false before any worker starts, so the join waits for this
				// load's three workers.
				didGetALaUne = false;
				didGetWall = false;

				// Data's categories not yet initialized
				mIsDesignCategory0_aLaUne_NEVERCreated = true;
				// Every panel is rebuilt and rewired from the new data on its next entry.
				mIsBehaviorCategory0_aLaUne_NEVERCreated = true;
				mIsDesignCategory123_NEVERCreated = true;
				mIsBehaviorCategory123_NEVERCreated = true;
				mIsDesignCategory4_tousPublics_NEVERCreated = true;
				mIsBehaviorCategory4_tousPublics_NEVERCreated = true;
				mIsDesignCategory5_wall_NEVERCreated = true;
				mIsBehaviorCategory5_wall_NEVERCreated = true;

				// The three workers run in parallel. The collection worker later starts the video
				// worker through DID_GET_COLLECTION_LIST.
				if (ConnectivityUtil.isConnected(ReplayActivity.this)) {
					new Thread(getCollectionsList).start();
					new Thread(getALaUne).start();
					new Thread(getWallVideoList).start();
				} else {
					// Offline: error state and a toast, and the flags stay false until a later
					// resume.
					this.showCategory(-2);
					Toast.makeText(this, R.string.message_error_occurs,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
		// reset after returning from the video player
		if (mIsPlayingVideo)
			mIsPlayingVideo = false;

	}

}

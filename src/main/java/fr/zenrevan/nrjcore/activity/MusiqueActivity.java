/*
 * Shows a list of news articles and, when one is tapped, a detail pane in the same ViewFlipper:
 * child 0 is the list and child 1 is the detail. onCreate starts getNewsList on a worker thread.
 * It publishes the cached list file if there is one, then downloads a fresh list through
 * CamHandlerService and rewrites the cache. Each publication goes through CommonData.setNews and a
 * DID_GET_NEWSLIST message, which installs a new NewsAdapter on the UI thread. Tapping an article
 * fills the detail pane at once, loads its body on another thread from a per-article cache file or
 * the network, and slides to child 1. The back key or onPause slides back to the list. The static
 * methods reach the activity only through mContext.
 */
package fr.zenrevan.nrjcore.activity;

import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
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
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.nostra13.universalimageloader.core.ImageLoader;

import fr.zenrevan.nrjcore.R;
import fr.zenrevan.nrjcore.adapter.NewsAdapter;
import fr.zenrevan.nrjcore.common.AppService;
import fr.zenrevan.nrjcore.common.CommonData;
import fr.zenrevan.nrjcore.menu.SharedMenu;
import fr.zenrevan.nrjcore.model.ParsableNews;
import fr.zenrevan.nrjcore.model.ParsableNewsDetail;
import fr.zenrevan.nrjcore.ui.AdSlidingDrawer;
import fr.zenrevan.nrjcore.util.RSLog;
import fr.zenrevan.nrjcore.util.StringUtil;

import java.io.File;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import redshift.service.CamHandlerService;
import redshift.tools.Cam;
import redshift.tools.objects.WebRequest;
import redshift.tools.xmltools;

public class MusiqueActivity extends BaseActivity {
	/**
	 * Message code posted by getNewsList each time a list is published; messageHandler switches on
	 * it.
	 */
	private static final int DID_GET_NEWSLIST = 0;
	static final String LOG_TAG = MusiqueActivity.class.getName();
	
	/**
	 * Filled by camConnection once the bind from attachCamHandler completes, and cleared on
	 * disconnect.
	 */
	private CamHandlerService camHandlerService;
	/**
	 * Set in onCreate; onListItemClickNews and displayChild cast it to MusiqueActivity, so they
	 * must not be called before onCreate has run.
	 */
	static Context mContext;
	
	// Article whose detail pane is currently requested, set on the UI thread.
	private static ParsableNews sCurrentNews;
	
	/**
	 * Relative to getFilesDir(); it is rewritten after every successful list download.
	 */
	private static final String newsCacheFileName = "news.xml";
	
	private TextView mHeader; 
	private ProgressBar mBufferProgressBar;
	private ListView mListView;
	private Intent mNRJService;
	
	/**
	 * Slide duration in milliseconds, used for both directions in displayChild.
	 */
	private static final int mAnimationLength = 500;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_musique);

		mListView = (ListView) findViewById(R.id.listview_musique);
		mListView.setOnItemClickListener(onItemClickListener);
		
		// The service intent is also stored in CommonData; the cam handler is bound before the
		// loading thread starts.
		mNRJService = new Intent(this, AppService.class);
		CommonData.setAppServiceIntent(mNRJService);
		startService(mNRJService);
		attachCamHandler();
		
		// Set before the thread below starts, because getNewsList passes mContext to
		// CamHandlerService.getCamInstance.
		mContext = this;
		
		mBufferProgressBar = ((ProgressBar)findViewById(R.id.progress_bar_buffer_media_list));
		mBufferProgressBar.setVisibility(View.INVISIBLE);
		
		// On phones a header above the list shows a label for the first visible row;
		// messageHandler keeps it updated.
		if(CommonData.runOnTablet == false) {
			mHeader = (TextView)findViewById(R.id.cell_news_headerlist);
			mHeader.setVisibility(View.VISIBLE);
		}
		
		// On charge les news
		new Thread(getNewsList).start();
		// Stays visible until messageHandler hides it on the first DID_GET_NEWSLIST.
		mBufferProgressBar.setVisibility(View.VISIBLE);
	}
		
	@Override
	protected void onResume() {
		super.onResume();
		
		// On phones the ad drawer is in this layout; on tablets it belongs to the hosting
		// NewsTabActivity.
		if(CommonData.runOnTablet == false)
			((AdSlidingDrawer) findViewById(R.id.ad_slidingdrawer)).displayAd();
		else
			NewsTabActivity.displayAd();
		
		// Any failure here, such as a missing "news" tag table, is printed and ignored so that
		// resuming still completes.
		try
		{
			Hashtable<String, String> tags = (Hashtable<String, String>) AppService.getXitiTags().get("news");
			AppService.performXiti(tags.get("news") + tags.get("news_home"), tags.get("xtn2"), false);
			AppService.performNav(this, "Actualités");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	protected AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {		
		public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
			RSLog.v(LOG_TAG, "onItemClick");
			try 
			{
				// The tapped position indexes the adapter directly.
				ParsableNews news = (ParsableNews) ((NewsAdapter)mListView.getAdapter()).getItem(position);
				onListItemClickNews(news);
			} catch (Exception e)
			{
				 e.printStackTrace();
			}
		}
	};	
	
	/**
	 * The fields are cleared first so the previous article never shows under the new title.
	 * sCurrentNews is set before the worker starts so its UI callback can tell whether it is still
	 * wanted.
	 */
	public static void onListItemClickNews(final ParsableNews news) {
		RSLog.v(LOG_TAG, "onListItemClick");
		sCurrentNews = news;
		
		((ImageView) ((MusiqueActivity)mContext).findViewById(R.id.activity_musique_picture)).setImageBitmap(null);
		((TextView) ((MusiqueActivity)mContext).findViewById(R.id.activity_musique_content)).setText("");
		((TextView) ((MusiqueActivity)mContext).findViewById(R.id.activity_musique_date)).setText("");
		((TextView) ((MusiqueActivity)mContext).findViewById(R.id.activity_musique_sumup)).setText("");
		((TextView) ((MusiqueActivity)mContext).findViewById(R.id.activity_musique_titre)).setText("");
		
		try
		{
			AppService.performNav(mContext, "Actualité");
			Hashtable<String, String> tags = (Hashtable<String, String>) AppService.getXitiTags().get("news");
			AppService.performXiti(tags.get("news") + StringUtil.cleanString(news.title), tags.get("xtn2"), false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		//On charge la news
		new Thread(new Runnable() {
			@Override
		    public void run() {
		        try {
		    		// One cache file per article id; for example, id 42 gives newsDetail_42.xml.
		    		String newsDetailFileCache = "newsDetail_" + news.id + ".xml";
		    		
		    		List<ParsableNewsDetail> newsDetailList = null;
		    		
		    		// A cache hit skips the network. If the cached file parses to null, the code
		    		// falls through to a download.
		    		if(new File(((MusiqueActivity)mContext).getFilesDir() + "/" + newsDetailFileCache).exists()) {
						RSLog.v(LOG_TAG, "newsDetailFileCache exists, load it");
						
						newsDetailList = (List<ParsableNewsDetail>) xmltools.getObjectFromXML(
								newsDetailFileCache,
								mContext,
								"news",
								ParsableNewsDetail.class);
		    		}
		    		
		    		if(newsDetailList == null) {
		    			RSLog.v(LOG_TAG, "download newsDetail");
		    			
		    			Hashtable<String,String> params = new Hashtable<String,String>();				
			    		params.put("q", String.valueOf(news.id));
			    		
			    		WebRequest wr = CamHandlerService.getCamInstance(mContext).getNewWebRequest("news_detail", params);
			    		CamHandlerService.getCamInstance(mContext).sendWebrequest(wr);
						
						// On any other status the list stays null and the UI callback clears the
						// content text.
						if(wr.status == Cam.Status.SUCCESS) {
							String newsDetailString = wr.content;
							
							// The response is written to the cache file and then parsed back from
							// it, so fresh and cached details go through the same parser.
							AppService.UpdateXML(newsDetailString, newsDetailFileCache, mContext);		
					
							newsDetailList = (List<ParsableNewsDetail>) xmltools.getObjectFromXML(
									newsDetailFileCache,
									mContext,
									"news",
									ParsableNewsDetail.class);
						}
		    		}
					
		    		final List<ParsableNewsDetail> newsDetailListFinal = newsDetailList;
		    		((MusiqueActivity)mContext).runOnUiThread(new Runnable() {
						@Override
						public void run() {
				    		// If the user taps article A and then B before A's body arrives, A's
				    		// callback sees sCurrentNews equal to B and returns, leaving B's text
				    		// in place.
				    		if(news != sCurrentNews) {
				    			return;
				    		}
				    		// Only the first detail entry is shown; an empty or null result clears
				    		// the text.
				    		if(newsDetailListFinal != null && !newsDetailListFinal.isEmpty()) {
								((TextView) ((MusiqueActivity)mContext).findViewById(R.id.activity_musique_content)).setText(newsDetailListFinal.get(0).content);
				    		} else {
				    			((TextView) ((MusiqueActivity)mContext).findViewById(R.id.activity_musique_content)).setText("");
				    		}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
		    }
		}).start();
		
		((TextView) ((MusiqueActivity)mContext).findViewById(R.id.activity_musique_titre)).setText(news.title);
		((TextView) ((MusiqueActivity)mContext).findViewById(R.id.activity_musique_date)).setText(news.getPubDate());
		((TextView) ((MusiqueActivity)mContext).findViewById(R.id.activity_musique_sumup)).setText(news.sumup);
		((ImageView) ((MusiqueActivity)mContext).findViewById(R.id.activity_musique_picture)).setVisibility(View.VISIBLE);
		
		ImageLoader.getInstance().displayImage(news.pictureHD, ((ImageView) ((MusiqueActivity)mContext).findViewById(R.id.activity_musique_picture)));
		
		// Slides the detail pane in from the right.
		displayChild(1);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Leaving the screen always returns it to the list view.
		displayChild(0);
	}
	
	/**
	 * For any child above 0, the new view enters from one full width to the right while the old
	 * one exits to the left. For 0 the directions reverse, and nothing happens when the list is
	 * already showing, so no animation is replayed.
	 */
	private static void displayChild(int child) {
		ViewFlipper flipper = (ViewFlipper) ((MusiqueActivity)mContext).findViewById(R.id.viewflipper_news_musique);
		
		if(child > 0) {
			Animation in = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
			in.setDuration(mAnimationLength);
			flipper.setInAnimation(in);
			
			Animation out = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
					-1.0f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
			out.setDuration(mAnimationLength);
			flipper.setOutAnimation(out);
			
			flipper.setDisplayedChild(child);
		} else if (flipper.getDisplayedChild() != 0) {
			Animation in = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
			in.setDuration(mAnimationLength);
			flipper.setInAnimation(in);
			
			Animation out = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
					1.0f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
			out.setDuration(mAnimationLength);
			flipper.setOutAnimation(out);
			
			flipper.setDisplayedChild(child);
		}
	}	
	
	// Create the menu
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		RSLog.v(LOG_TAG, "onCreateOptionsMenu");
		// SharedMenu is tried first; super is used only when it returns false.
		return SharedMenu.onCreateOptionsMenu(this, menu) ? true : super.onCreateOptionsMenu(menu);
	}
 
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		RSLog.v(LOG_TAG, "onPrepareOptionsMenu");
		return SharedMenu.onPrepareOptionsMenu(this, menu) ? true : super.onPrepareOptionsMenu(menu);
    }
            
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	RSLog.v(LOG_TAG, "onOptionsItemSelected");
    	return SharedMenu.onOptionsItemSelected(this, item) ? true : super.onOptionsItemSelected(item); 
    }
    
    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        // Only the back key is consumed; every other key returns false so default handling
        // applies.
        boolean result = true;
        
        ViewFlipper flipper = (ViewFlipper) findViewById(R.id.viewflipper_news_musique);
        
        switch(keycode) {
            case KeyEvent.KEYCODE_BACK:
            	if(flipper.getDisplayedChild() > 0) {
            		displayChild(0);
            	} else {
            		// This activity sits two levels inside tab hosts; the grandparent is cast to
            		// TabActivity and switched to its first tab.
            		TabActivity tabActivity = (TabActivity) getParent().getParent();
                    tabActivity.getTabHost().setCurrentTab(0);
            	}
                
                break;
                
            default:
            	result = false;
        }
        return result;
    }
	
    protected void onDestroy() {
        RSLog.v(LOG_TAG, "onDestroy");
        // Releases the binding made in attachCamHandler.
        unbindService(camConnection);
        super.onDestroy();
    }
    
    private void attachCamHandler() {
        Intent serviceIntent = new Intent(this, CamHandlerService.class);
        
        // The launching intent's extras and flags are forwarded so the service sees the same
        // launch data.
        if(getIntent().getExtras() != null) {
            serviceIntent.putExtras(getIntent().getExtras());
        }
        
        // Transfère les flags de l'intent d'origine
        serviceIntent.setFlags(getIntent().getFlags());
        bindService(serviceIntent, camConnection, Context.BIND_AUTO_CREATE);
        
    }
    
    /**
     * Created during construction on the main thread, so handleMessage runs there. It receives a
     * message after the cache load and another after the download only if CommonData still had no
     * list.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // Mise à jour de la liste de news
                case DID_GET_NEWSLIST:
                	RSLog.v(LOG_TAG, "message DID_GET_NEWSLIST");
                	
                   	NewsAdapter adapter = new NewsAdapter(MusiqueActivity.this);
                   	mListView.setAdapter(adapter);
                   	mBufferProgressBar.setVisibility(View.INVISIBLE);
                   	
                   	if(CommonData.runOnTablet == false) {
                   		runOnUiThread(new Runnable() {

							@Override
							public void run() {
	                   			// Met à jour le header selon le premier élément visible
								mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

									@Override
									public void onScrollStateChanged(
											AbsListView view, int scrollState) {
									}

									@Override
									public void onScroll(
											AbsListView view,
											int firstVisibleItem,
											int visibleItemCount,
											int totalItemCount) {
										String titre = "";

										// The is_rireetchansons resource picks the header label:
										// the first character of the title, otherwise the
										// publication date.
										if(getResources().getBoolean(R.bool.is_rireetchansons)) {
											titre = (((ParsableNews) mListView.getAdapter().getItem(firstVisibleItem)).title).substring(0, 1);
										} else {
											titre = (((ParsableNews) mListView.getAdapter().getItem(firstVisibleItem)).getPubDate());
										}

										TextView tv = (TextView) findViewById(R.id.cell_news_headerlist);
										tv.setText(titre);
									}});
							}});
                   	}
                    
                    break;
            }
        }
    };
    
    Runnable getNewsList = new Runnable() {
        @Override
        public void run() {
        	RSLog.v(LOG_TAG, "Runnable getNewsList");
        	
            try {
            	// The cache is published first for a quick display; the download below is still
            	// attempted every time.
            	if(new File(getFilesDir() + "/" + newsCacheFileName).exists()) {
					RSLog.v(LOG_TAG, "newsCache exists");
					
					List<ParsableNews> newsListArray = (List<ParsableNews>) xmltools.getObjectFromXML(
							newsCacheFileName,
							MusiqueActivity.this,
							"newsList/news",
							ParsableNews.class);

					// When is_rireetchansons is set, the list is sorted by ParsableNews's natural
					// ordering, on both the cache path and the download path.
					if(newsListArray != null && getResources().getBoolean(R.bool.is_rireetchansons)) {
						Collections.sort(newsListArray);
					}
					
					CommonData.setNews(newsListArray);
					messageHandler.sendEmptyMessage(DID_GET_NEWSLIST);
				}
                
        		WebRequest wr = CamHandlerService.getCamInstance(mContext).getNewWebRequest("news");
    			CamHandlerService.getCamInstance(mContext).sendWebrequest(wr);
    			
    			if(wr.status == Cam.Status.SUCCESS) {
    				String newsListString = wr.content;
    				
    				AppService.UpdateXML(newsListString, newsCacheFileName, MusiqueActivity.this);
    				
    				List<ParsableNews> newsListArray = (List<ParsableNews>) xmltools.getObjectFromXML(
    						newsCacheFileName, 
    						MusiqueActivity.this, 
    						"newsList/news", 
    						ParsableNews.class);
    				
    				// A fresh download is published only if nothing was published from the cache;
    				// either way the cache file is updated for the next launch.
    				if(CommonData.getNews() == null) {
    					if(newsListArray != null && getResources().getBoolean(R.bool.is_rireetchansons)) {
							Collections.sort(newsListArray);
						}
    					
        				CommonData.setNews(newsListArray);    					
        				messageHandler.sendEmptyMessage(DID_GET_NEWSLIST);
    				}
    			}
            } catch (Exception e) {
    			e.printStackTrace();
    		}
        }
    };
    
    private ServiceConnection camConnection = new ServiceConnection() {
	    // The binder is cast to CamHandlerService.LocalBinder, which presumes a local,
	    // same-process bind.
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        // Bound to CamHandlerService, cast the IBinder and get the service instance
	        CamHandlerService.LocalBinder binder = (CamHandlerService.LocalBinder) service;
	        camHandlerService = binder.getService();
	    }

	    public void onServiceDisconnected(ComponentName className) {
	        camHandlerService = null;
	    }
    };
}

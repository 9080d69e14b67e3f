/*
 * Shows the podcast list as a grid on tablets or a list otherwise, loads its data on a background
 * thread, and opens a detail screen inside the hosting group when an item is tapped. The
 * getPodcastsList runnable first publishes any cached XML list into CommonData, then fetches a
 * fresh copy through the web request service and rewrites the cache. It publishes that copy only
 * if nothing was published before. Each publication sends DID_GET_PODCASTLIST, so messageHandler
 * builds the adapter and hides the progress bar on the UI thread. Clicks and the back key rely on
 * the static PodcastsActivityGroup.group, which the hosting group sets before starting this
 * activity.
 */
package fr.zenrevan.nrjcore.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;

import fr.zenrevan.nrjcore.R;
import fr.zenrevan.nrjcore.adapter.PodcastAdapter;
import fr.zenrevan.nrjcore.common.AppService;
import fr.zenrevan.nrjcore.common.CommonData;
import fr.zenrevan.nrjcore.model.ParsablePodcast;
import fr.zenrevan.nrjcore.ui.AdSlidingDrawer;
import fr.zenrevan.nrjcore.util.RSLog;

import java.io.File;
import java.util.Hashtable;
import java.util.List;

import redshift.service.CamHandlerService;
import redshift.tools.Cam;
import redshift.tools.objects.WebRequest;
import redshift.tools.xmltools;

public class PodcastsActivity extends BaseActivity {
	private static final String LOG_TAG = PodcastsActivity.class.getName();

    /**
     * The same name is used for the existence check under getFilesDir() and is passed to
     * xmltools.getObjectFromXML and AppService.UpdateXML, so all three must refer to one file.
     */
    private static final String podcastsCacheFileName = "podcasts.xml";

    private Context mContext;
    /**
     * Holds either the GridView or the ListView, chosen by CommonData.runOnTablet; messageHandler
     * casts it back on the same flag, so both branches must agree.
     */
    private AdapterView<?> mAdapterView;
	private ProgressBar mBufferProgressBar;
	
	private PodcastAdapter podcastAdapter;
	/**
	 * Message code meaning a podcast list has just been stored in CommonData; it is the only code
	 * messageHandler acts on.
	 */
	private static final int DID_GET_PODCASTLIST = 0x00000000;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_medias_list);
		mContext = this;
		
		// Tablets use the grid and keep the ad drawer locked closed from the start.
		if(CommonData.runOnTablet) {
	        AdSlidingDrawer adSD = (AdSlidingDrawer) findViewById(R.id.ad_slidingdrawer);
	        adSD.lockClosed();
			mAdapterView =  (AdapterView<?>) findViewById(R.id.gridview_medias);
            mAdapterView.setVisibility(View.VISIBLE);
		} else {
			mAdapterView =  (AdapterView<?>) findViewById(R.id.listview_medias);
            mAdapterView.setVisibility(View.VISIBLE);
            ((ListView) mAdapterView).setDivider(null);
            // 6dp top padding converted to pixels
            float scale = getResources().getDisplayMetrics().density;
            // The +0.5 rounds to the nearest pixel before the int cast truncates: at density 1.5,
            // 6 * 1.5 + 0.5 = 9.5, giving 9 pixels.
            int pixels = (int) (6 * scale + 0.5f);
            mAdapterView.setPadding(0,pixels,0,0);
		}

        mAdapterView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		        AdSlidingDrawer adSD = (AdSlidingDrawer) findViewById(R.id.ad_slidingdrawer);
		        // The ad drawer is locked closed before the detail screen replaces this view.
		        adSD.lockClosed();
				AppService.performNav(PodcastsActivity.this, "Podcast D\ufffdtail");
				Intent i = new Intent(mContext,PodcastDetailActivity.class);
				// Only the tapped position is passed to the detail screen, not a podcast object.
				i.putExtra("position", position);
				// The embedded activity id includes the position, so each podcast gets its own id.
				// The detail's decor view is handed to the group, which keeps it as the second
				// history entry.
				View view2 = PodcastsActivityGroup.group.getLocalActivityManager().startActivity(
						"podcast_detail" + String.valueOf(position),
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView();
				PodcastsActivityGroup.group.replaceView(view2);
			}
		});
		
		mBufferProgressBar = (ProgressBar)findViewById(R.id.progress_bar_buffer_media_list);
		mBufferProgressBar.setVisibility(View.INVISIBLE);

		// The bar stays visible until messageHandler hides it, which happens when a list was
		// published from the cache or the network, or when loading throws an exception.
		new Thread(getPodcastsList).start();
		mBufferProgressBar.setVisibility(View.VISIBLE);

	}
	
	@Override
	protected void onResume() {
		RSLog.i(LOG_TAG,"onResume");
		super.onResume();
        AdSlidingDrawer adSD = (AdSlidingDrawer) findViewById(R.id.ad_slidingdrawer);
        adSD.displayAd();

	    try {
            // The NRJ build reads its tags from the "radio" table, other builds from "podcasts".
            String xitiKey = getResources().getBoolean(R.bool.is_nrj) ? "radio" : "podcasts";
	        @SuppressWarnings("unchecked")
	        Hashtable<String, String> xitiTagsPodcast = (Hashtable<String, String>) AppService.getXitiTags().get(xitiKey); 
	        String s = xitiTagsPodcast.get("podcasts") + xitiTagsPodcast.get("podcasts_home");
	        AppService.performXiti(s, xitiTagsPodcast.get("xtn2"), false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		RSLog.i(LOG_TAG,"onKeyDown");
		boolean ret = false;
	    // Back is always consumed here and handed to the group, which either pops its view history
	    // or switches tabs.
	    if (keyCode == KeyEvent.KEYCODE_BACK) { 
	    	PodcastsActivityGroup.group.back();
	        ret = true;
	    } else {
	    	 ret = super.onKeyDown(keyCode, event);
	    }
	    return ret;
	}
	
	@Override
	protected void onPause() {
		RSLog.i(LOG_TAG,"onPause");
		super.onPause();
	}
	
	/**
	 * Built with no Looper argument, the handler binds to the thread that constructs the activity,
	 * the main thread, so handleMessage may touch views posted from the loader thread.
	 */
	Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case DID_GET_PODCASTLIST:
		        	RSLog.v(LOG_TAG, "message DID_GET_PODCASTLIST" );
		        	// A new adapter is created and attached each time the message arrives; it
		        	// receives only the activity.
		        	podcastAdapter = new PodcastAdapter(PodcastsActivity.this);
					if(CommonData.runOnTablet) {
						((GridView) mAdapterView).setAdapter(podcastAdapter);
					} else {
						((ListView) mAdapterView).setAdapter(podcastAdapter);
					}
					
					// The bar is hidden after the first publication, even if the network fetch is
					// still running.
					mBufferProgressBar.setVisibility(View.INVISIBLE);
					break;
				default: {
					
				}
			}
		}
	};
    
	Runnable getPodcastsList = new Runnable() {
		public void run() {
        	RSLog.v(LOG_TAG, "Runnable getPodcastsList");
        	try {
                File podcastsCacheFile = new File(getFilesDir() + "/" + podcastsCacheFileName);
                // When a cache exists, its list is shown at once, before any network work.
                if (podcastsCacheFile.exists()) {
                	RSLog.v(LOG_TAG, "podcastsCache exists");
                	@SuppressWarnings("unchecked")
        			List<ParsablePodcast> podcastListArray = (List<ParsablePodcast>) xmltools.getObjectFromXML(podcastsCacheFileName,PodcastsActivity.this,"podcasts/podcast",ParsablePodcast.class);
                	CommonData.setPodcasts(podcastListArray);
                	messageHandler.sendEmptyMessage(DID_GET_PODCASTLIST);
                }
                // sendWebrequest runs on this background thread, and wr.status and wr.content are
                // read right after it returns.
                WebRequest wr = CamHandlerService.getCamInstance(mContext).getNewWebRequest("podcasts_audio");
                CamHandlerService.getCamInstance(mContext).sendWebrequest(wr);
				
				if ( wr.status == Cam.Status.SUCCESS ){
    				String podcastsListString = wr.content;
    				// The response is written into the cache file first and then parsed back from
    				// that file, so fresh data always goes through the cache.
    				AppService.UpdateXML(podcastsListString, podcastsCacheFileName, PodcastsActivity.this);
    				@SuppressWarnings("unchecked")
        			List<ParsablePodcast> podcastListArray = (List<ParsablePodcast>) xmltools.getObjectFromXML(podcastsCacheFileName,PodcastsActivity.this,"podcasts/podcast",ParsablePodcast.class);
    				// Fresh data is published only when nothing was set yet. If the cached list is
    				// already showing, the new content only refreshes the file for the next load
    				// and the screen keeps the cached list.
    				if(CommonData.getPodcasts() == null){
    					CommonData.setPodcasts(podcastListArray);
    					messageHandler.sendEmptyMessage(DID_GET_PODCASTLIST);
    				}
    			}
    		} catch (Exception e) {
    			// Any failure, whether in cache parsing or the network, only hides the bar; the
    			// list keeps whatever was shown before.
    			e.printStackTrace();
    			messageHandler.post(new Runnable() {
    				public void run() {
    					mBufferProgressBar.setVisibility(View.INVISIBLE);
    				}
    			});
    		}
		   }
	   };
	   
	   

}

/*
 * Shows a promotions web page from CommonData.getPromoUrl in a WebView. Like the podcasts group,
 * it starts AppService and binds CamHandlerService for the activity's lifetime. On resume it shows
 * an ad and logs Xiti and navigation events. On phones the ad goes in its own sliding drawer, and
 * on tablets through NewsTabActivity. The back key jumps to the first tab of the TabActivity two
 * parents up, so this screen is expected to sit inside a group that sits inside a tab host.
 */
package fr.zenrevan.nrjcore.activity;

import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import fr.zenrevan.nrjcore.R;
import fr.zenrevan.nrjcore.common.AppService;
import fr.zenrevan.nrjcore.common.CommonData;
import fr.zenrevan.nrjcore.menu.SharedMenu;
import fr.zenrevan.nrjcore.ui.AdSlidingDrawer;
import fr.zenrevan.nrjcore.util.RSLog;

import java.util.Hashtable;

import redshift.service.CamHandlerService;

public class PromosActivity extends BaseActivity {
	private static final String LOG_TAG = PromosActivity.class.getName();
	private CamHandlerService camHandlerService;
	private Intent mNRJService;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		RSLog.v(LOG_TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_promos);
		
		mNRJService = new Intent(this, AppService.class);
		// The AppService intent is stored in CommonData before the service is started, as the
		// podcasts group also does.
		CommonData.setAppServiceIntent(mNRJService);
		startService(mNRJService);
		attachCamHandler();
		
		WebView wv = (WebView) findViewById(R.id.webview_promos);
		// Loads whatever URL CommonData holds when the screen is created; it is not reloaded on
		// resume.
		wv.loadUrl(CommonData.getPromoUrl());
		
		boolean b = CommonData.runOnTablet;
	}
	
	@Override
	protected void onResume() {
		RSLog.v(LOG_TAG, "onResume");
		super.onResume();
		
		// Phones show the ad in this layout's drawer, and tablets delegate to the static
		// NewsTabActivity.displayAd.
		if(!CommonData.runOnTablet) {
            AdSlidingDrawer adSD = (AdSlidingDrawer) findViewById(R.id.ad_slidingdrawer);
            adSD.displayAd();
		} else {
            NewsTabActivity.displayAd();
		}

		try {
			@SuppressWarnings("unchecked")
			Hashtable<String, String> xitiTagsNews = (Hashtable<String, String>) AppService.getXitiTags().get("news");
			AppService.performXiti(xitiTagsNews.get("promo"), xitiTagsNews.get("xtn2"), false);
			AppService.performNav(this, "Promo");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/*
	 * Menu 
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		RSLog.v(LOG_TAG,"onCreateOptionsMenu");
		if (SharedMenu.onCreateOptionsMenu(this, menu)) {
			return true;
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onPrepareOptionsMenu(Menu menu) {
		RSLog.v(LOG_TAG,"onPrepareOptionsMenu");
		if (SharedMenu.onPrepareOptionsMenu(this, menu)) {
			return true;
		}
		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		RSLog.v(LOG_TAG,"onOptionsItemSelected");
		if (SharedMenu.onOptionsItemSelected(this, item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	/*
	 * Fin Menu
	 */
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	    if (keyCode == KeyEvent.KEYCODE_BACK) 
	    { 
	    	// The grandparent activity must be a TabActivity, or the cast fails.
	    	TabActivity tabActivity = (TabActivity) this.getParent().getParent();
	    	tabActivity.getTabHost().setCurrentTab(0);
	        return true;
	    }
	    // Keys other than back return false without calling super, so they are not passed to the
	    // default handling.
	    return false; 
	}
	
	@Override
	protected void onDestroy() {
		RSLog.v(LOG_TAG,"onDestroy");
		// Releases the binding made by attachCamHandler in onCreate.
		unbindService(camConnection);
		super.onDestroy();
	}
	
	private void attachCamHandler(){
		Intent intent = new Intent(this, CamHandlerService.class);
		// The launch intent's extras and flags are forwarded to the bind intent for
		// CamHandlerService.
		if (getIntent().getExtras() != null) {
			intent.putExtras(getIntent().getExtras());
		}
		intent.setFlags(getIntent().getFlags());
	  bindService(intent, camConnection, BIND_AUTO_CREATE);
	}
	  
	private ServiceConnection camConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			 // The service reference is set on connect and cleared on disconnect; it is null until
			 // binding completes.
			 camHandlerService = ((CamHandlerService.LocalBinder)service).getService();
		}
		
		public void onServiceDisconnected(ComponentName className) {
			camHandlerService = null;
		}
	};
}

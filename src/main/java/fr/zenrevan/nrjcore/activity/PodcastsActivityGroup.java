/*
 * Hosts the podcast screens inside one tab as an ActivityGroup, embedding child activities and
 * using their decor views as its content view. It publishes itself through the static field group
 * so children can call replaceView and back; onCreate sets that field before starting the first
 * child. replaceView and back keep a short view history. When back runs out of history, it
 * switches the app to its first tab through MainTabActivity and, by reflection, through the radio
 * tab activity. It also starts AppService, binds CamHandlerService for its lifetime and delegates
 * the options menu to SharedMenu.
 */
package fr.zenrevan.nrjcore.activity;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ViewAnimator;

import fr.zenrevan.nrjcore.NRJCoreApplication;
import fr.zenrevan.nrjcore.R;
import fr.zenrevan.nrjcore.common.AppService;
import fr.zenrevan.nrjcore.common.CommonData;
import fr.zenrevan.nrjcore.menu.SharedMenu;
import fr.zenrevan.nrjcore.util.RSLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import redshift.service.CamHandlerService;

public class PodcastsActivityGroup extends ActivityGroup {
	private static final String LOG_TAG = PodcastsActivityGroup.class.getName();
	
	/**
	 * Static handle used by child activities; it points to the most recently created instance.
	 */
	public static PodcastsActivityGroup group;
	
	public ViewAnimator mViewAnimator;
	
	/**
	 * Index 0 is the list screen, and replaceView keeps at most one view above it, so the history
	 * never holds more than two views.
	 */
	private ArrayList<View> history;
	private Intent mNRJService;
	
	private CamHandlerService camHandlerService;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mNRJService = new Intent(this, AppService.class);
		// The AppService intent is stored in CommonData before the service is started.
		CommonData.setAppServiceIntent(mNRJService);
		startService(mNRJService);
		attachCamHandler();
		
		history = new ArrayList<View>();
		// This must run before the first child starts, because that child's click and back
		// handlers reach the group through this field.
		group = this;
		Intent i = new Intent(this, PodcastsActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		View view = getLocalActivityManager().startActivity("PodcastsActivity", i).getDecorView();
		replaceView(view);
	}
	
	@Override
	protected void onResume() {
		AppService.performNav(this, "Podcast");
		NRJCoreApplication.activityResumed();
		RSLog.i(LOG_TAG,"onResume()");
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		NRJCoreApplication.activityPaused();
		RSLog.i(LOG_TAG,"onPause()");
		super.onPause();
	}
	
	public void replaceView(View v) {
		RSLog.v(LOG_TAG,"replaceView()");
		// Trace: the first call adds the list (size 1), the first detail is added (size 2), and a
		// later detail removes index 1 and adds itself, leaving size 2.
		if(history.size()>1) {
			history.remove(1);
			history.add(v);
		} else {
			history.add(v);
		}
		setContentView(v);
	}
	
	public void back() {
		// With two entries, back drops the detail, shows the list again and logs the "Podcast"
		// navigation. With one entry, the history is left untouched and the app switches tabs
		// instead.
		if(history.size()>1) {
			RSLog.v(LOG_TAG,"back() -> history.size()>1 : true");
			history.remove(history.size()-1);
			setContentView(history.get(history.size()-1));
			AppService.performNav(this, "Podcast");
		} else {
			RSLog.v(LOG_TAG,"back() -> else");
			MainTabActivity.setCurrentTab(0);
			try {
				// The radio tab activity lives in the app module, so it is reached by reflection
				Class<?> c;
				if(CommonData.runOnTablet) {
					// The class name depends on the tablet flag. The last public method whose name
					// matches setCurrentTab, ignoring case, is invoked with a null target as a
					// static method with argument 0. If none is found nothing happens, and lookup
					// or call failures are only printed.
					c = Class.forName("fr.zenrevan.NRJTab.activity.RadioTabActivity");
				} else {
					c = Class.forName("fr.zenrevan.nrj.activity.RadioTabActivity");
				}
				Method setCurrentTabMethod = null;
				Method [] methods = c.getMethods();
				for( Method method : methods ){
					String name = method.getName();

					if( name.equalsIgnoreCase("setCurrentTab") ){
						setCurrentTabMethod = method;
					}
				}
				if (setCurrentTabMethod != null) {
					setCurrentTabMethod.invoke(null, 0);
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		RSLog.v(LOG_TAG,"onCreateOptionsMenu");
		// SharedMenu decides first; the platform default is used only when it returns false.
		if (SharedMenu.onCreateOptionsMenu(this, menu)) {
			return true;
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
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
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        RSLog.i(LOG_TAG,"onKeyDown");
	        // Before going back, the podcast tab's click listener is reset to plain tab selection.
	        RestoreDefaultPodcastTabOnClickListener();
	    	PodcastsActivityGroup.group.back();
	        ret = true;
	    } else {
	    	 ret = super.onKeyDown(keyCode, event);
	    }
	    return ret;
	}
	
    private void RestoreDefaultPodcastTabOnClickListener() {
    	// This applies only to the NRJ build. The group must be hosted in a TabActivity, and tab
    	// index 1 is taken as the podcast tab.
    	if (getResources().getBoolean(R.bool.is_nrj)){
        	RSLog.v(LOG_TAG, "RestoreDefaultTabOnClickListener()");
            TabActivity parentActivity = (TabActivity) getParent();
            parentActivity.getTabWidget().getChildAt(1).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	RSLog.v(LOG_TAG, "onClick tab podcast -> default behavior!");
                	TabActivity parentActivity = (TabActivity) getParent();
        	        // A tap on the tab now simply selects tab 1 with no other handling.
        	        parentActivity.getTabHost().setCurrentTab(1);
                }
            });
        }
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
			// The launch intent's extras and flags are copied onto the bind intent, so the service
			// sees how this screen was started.
			if (getIntent().getExtras() != null) {
				intent.putExtras(getIntent().getExtras());
			}
			intent.setFlags(getIntent().getFlags());
		  bindService(intent, camConnection, BIND_AUTO_CREATE);
	  }
	  
	  private ServiceConnection camConnection = new ServiceConnection() {

			public void onServiceConnected(ComponentName className, IBinder service) {
				 // The service reference is set on connect and cleared on disconnect; it is null
				 // until binding completes.
				 camHandlerService = ((CamHandlerService.LocalBinder)service).getService();
			}

			public void onServiceDisconnected(ComponentName className) {
				camHandlerService = null;
			}
		};
}

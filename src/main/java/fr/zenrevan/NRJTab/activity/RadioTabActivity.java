/*
 * Hosts the radio section as three vertical tabs (radios, podcasts, top 20), each running its own
 * activity, and shows an ad in a sliding drawer. The radios tab receives the alarm and
 * notification extras this activity was started with. Tab switches show or hide the main screen's
 * alarm button, and activity results are passed on to RadiosActivity's Facebook object. The last
 * created instance is kept statically so setCurrentTab can switch tabs from elsewhere.
 */
package fr.zenrevan.NRJTab.activity;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

import fr.zenrevan.NRJTab.R;
import fr.zenrevan.nrjcore.activity.MainTabActivity;
import fr.zenrevan.nrjcore.activity.PodcastsActivityGroup;
import fr.zenrevan.nrjcore.activity.RadiosActivity;
import fr.zenrevan.nrjcore.ui.AdSlidingDrawer;
import fr.zenrevan.nrjcore.util.RSLog;

public class RadioTabActivity extends TabActivity implements
		TabHost.OnTabChangeListener {

	private static final String LOG_TAG = RadioTabActivity.class.getName();
	/**
	 * Set in onCreate and cast to TabActivity by setCurrentTab, so that method needs an instance
	 * to have been created first.
	 */
	private static Context mContext;

	/** Show sliding drawer ad banner */
	private static final int DISPLAY_AD = 1;

	/** Hide sliding drawer ad banner */
	private static final int HIDE_AD = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		RSLog.v(LOG_TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_activity_radio);
		mContext = this;
		TabHost tabHost = getTabHost();
		tabHost.setOnTabChangedListener(this);

		this.getTabWidget().setOrientation(LinearLayout.VERTICAL);

		TabSpec spec;
		Intent intent;
		View tabview;

		// Create the different tabs
		intent = new Intent().setClass(this, RadiosActivity.class);
		// Forwards the alarm id, or 0 when it is absent, and both notification texts, or null when
		// absent, to the radios tab.
		intent.putExtra("alarmId", getIntent().getIntExtra("alarmId", 0));
		intent.putExtra("notificationMessage",
				getIntent().getStringExtra("notificationMessage"));
		intent.putExtra("notificationButton",
				getIntent().getStringExtra("notificationButton"));
		tabview = buildDrawableIndicator(
				R.drawable.radios_txt_vertical_tab_radios, false, true);
		spec = tabHost.newTabSpec("radios").setIndicator(tabview)
				.setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, PodcastsActivityGroup.class);
		tabview = buildDrawableIndicator(
				R.drawable.radios_txt_vertical_tab_podcasts, false, true);
		spec = tabHost.newTabSpec("podcasts").setIndicator(tabview)
				.setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, Top20Activity.class);
		tabview = buildDrawableIndicator(
				R.drawable.radios_txt_vertical_tab_top20, false, true);
		spec = tabHost.newTabSpec("top20").setIndicator(tabview)
				.setContent(intent);
		tabHost.addTab(spec);

		((AdSlidingDrawer) findViewById(R.id.ad_slidingdrawer)).displayAd();

		tabHost.setCurrentTab(0);
	}

	/**
	 * The alarm button is shown only on the radios tab, and even there it is left alone while
	 * RadiosActivity reports a splash screen or interstitial. Any other tab id hides the button.
	 * The id match ignores case.
	 */
	@Override
	public void onTabChanged(String tabId) {

		RSLog.v(LOG_TAG, "onTabChanged + id = " + tabId);
		if ((tabId.equalsIgnoreCase("radios"))) {
			// check that all popups are destroyed :
			if (RadiosActivity.isDisplayingSplashScreen
					|| RadiosActivity.isDisplayingInterstitiel) {
				// do nothing
			} else {
				MainTabActivity.showAlarmButton();
			}
		} else {
			MainTabActivity.hideAlarmButton();
		}
	}

	/**
	 * Positions follow the order the tabs were added: 0 is radios, 1 is podcasts and 2 is top 20.
	 */
	public static void setCurrentTab(int position) {
		((TabActivity)mContext).getTabHost().setCurrentTab(position);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		RSLog.v(LOG_TAG, "onActivityResult request code : " + requestCode
				+ " result code : " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		// facebook stuff
		try {
			// Any exception from the Facebook callback is printed and swallowed, so the result
			// handling never propagates it.
			RadiosActivity.getFacebook().authorizeCallback(requestCode,
					resultCode, data);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inflates the vertical or horizontal image layout against the tab widget without attaching
	 * it. It then sets the tab-bar background and the given drawable, and shows the separator only
	 * on request.
	 */
	private View buildDrawableIndicator(int drawableId,
			boolean separatorVisible, boolean verticalMode) {

		RelativeLayout tabIndicator;
		RelativeLayout baseTabIndicator = null;

		// inflate the image layout
		if (verticalMode) {
			baseTabIndicator = (RelativeLayout) getLayoutInflater().inflate(
					R.layout.tab_indicator_vertical_image, getTabWidget(),
					false);

		} else {
			baseTabIndicator = (RelativeLayout) getLayoutInflater().inflate(
					R.layout.tab_indicator_image, getTabWidget(), false);
		}

		tabIndicator = baseTabIndicator;

		((ImageView) tabIndicator.findViewById(R.id.tab_image))
				.setBackgroundResource(R.drawable.bkg_tabbar_left);
		((ImageView) tabIndicator.findViewById(R.id.tab_image))
				.setImageResource(drawableId);

		if (separatorVisible)
			((ImageView) tabIndicator.findViewById(R.id.sepline_header))
					.setVisibility(View.VISIBLE);

		return tabIndicator;
	}

}

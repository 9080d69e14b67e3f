/*
 * Builds a two-tab screen, live TV then replay, where each tab runs its own activity through an
 * intent and shows an image indicator. On tablets the tab bar is laid out vertically.
 */
package fr.zenrevan.NRJTab.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

import fr.zenrevan.NRJTab.R;
import fr.zenrevan.nrjcore.common.CommonData;

public class MediasTabActivity extends TabActivity {

	private static final String LOG_TAG = MediasTabActivity.class.getName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tab_activity_medias);

		TabHost tabHost = getTabHost();

		// Only tablets force the vertical tab bar; elsewhere the orientation set by the layout is
		// left unchanged.
		if (CommonData.runOnTablet) {
			this.getTabWidget().setOrientation(LinearLayout.VERTICAL);
		}

		View tabview;
		TabSpec spec;
		Intent intent;

		// Create the different tabs
		intent = new Intent().setClass(this, TVActivity.class);
		tabview = buildDrawableIndicator(R.drawable.tv_txt_vertical_tab_enlive,
				false, true);
		spec = tabHost.newTabSpec("tvlive").setIndicator(tabview)
				.setContent(intent);
		tabHost.addTab(spec);

		intent = new Intent().setClass(this, ReplayActivity.class);
		tabview = buildDrawableIndicator(R.drawable.tv_txt_vertical_tab_replay,
				false, true);
		spec = tabHost.newTabSpec("replay").setIndicator(tabview)
				.setContent(intent);
		tabHost.addTab(spec);

		// Index 0 is the live TV tab because it was added first.
		tabHost.setCurrentTab(0);
	}

	private View buildDrawableIndicator(int drawableId,
			boolean separatorVisible, boolean verticalMode) {

		// verticalMode picks the vertical or horizontal image layout. The view is inflated against
		// the tab widget without being attached, so the TabHost can attach it later. The image
		// gets the shared left tab-bar background plus the given drawable. The separator is shown
		// only when separatorVisible is true; otherwise it keeps whatever visibility the layout
		// defines.
		int layoutId;
		if (verticalMode) {
			layoutId = R.layout.tab_indicator_vertical_image;
		} else {
			layoutId = R.layout.tab_indicator_image;
		}

		// inflate the image layout
		RelativeLayout tabIndicator = (RelativeLayout) getLayoutInflater()
				.inflate(layoutId, getTabWidget(), false);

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

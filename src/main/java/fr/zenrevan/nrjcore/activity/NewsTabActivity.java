/*
 * Builds the news tab host: a "musique" tab running MusiqueActivity, an "artistes" tab running
 * ArtistesActivity, and a "promos" tab running PromosActivity only when CommonData.hasPromo() is
 * true. On tablets the tab widget is laid out vertically and each indicator is an image drawable
 * looked up by resource name; on phones the indicators are inflated text views. The static
 * mContext lets child activities call displayAd to show the ad drawer that lives in this host's
 * layout.
 */
package fr.zenrevan.nrjcore.activity;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import fr.zenrevan.nrjcore.R;
import fr.zenrevan.nrjcore.common.CommonData;
import fr.zenrevan.nrjcore.ui.AdSlidingDrawer;

public class NewsTabActivity extends TabActivity {
	private static final String LOG_TAG = PromosActivity.class.getName();
	/**
	 * Set in onCreate; displayAd casts it to Activity, so it relies on this host having been
	 * created first.
	 */
	public static Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
     	
     	setContentView(R.layout.tab_activity_news);
     	
     	mContext = this;
     	
     	TabHost tabHost = getTabHost();
     	
     	if(CommonData.runOnTablet)
     		getTabWidget().setOrientation(LinearLayout.VERTICAL);
     	
     	int content;
     	
     	// Musique & Musiciens
        Intent music_intent = new Intent().setClass(this, MusiqueActivity.class);
        View tabview_actualites = null;
        
        if(CommonData.runOnTablet) {
        	// The drawable is looked up by name at run time; getIdentifier returns 0 when no such
        	// resource exists.
        	content = this.getResources().getIdentifier("news_vertical_tab_txt_1", "drawable", getApplicationInfo().packageName);
        	tabview_actualites = buildDrawableIndicator(content, false, true);
        } else {
        	tabview_actualites = buildTextIndicator(CommonData.newsTabNameFirst);
        }
        
        TabHost.TabSpec spec_actualites = tabHost.newTabSpec("musique").setIndicator(tabview_actualites).setContent(music_intent);
        tabHost.addTab(spec_actualites);

        // Artistes
        Intent reco_intent = new Intent().setClass(this, ArtistesActivity.class);
        View tabview_musiciens = null;
        
        if(CommonData.runOnTablet) {
        	content = this.getResources().getIdentifier("news_vertical_tab_txt_2", "drawable", getApplicationInfo().packageName);
        	tabview_musiciens = buildDrawableIndicator(content, false, true);
        } else {
        	tabview_musiciens = buildTextIndicator(CommonData.newsTabNameSecond);
        }
        TabHost.TabSpec spec_musiciens = tabHost.newTabSpec("artistes").setIndicator(tabview_musiciens).setContent(reco_intent);
        tabHost.addTab(spec_musiciens);

        // Promos
        if(CommonData.hasPromo()) {
        	View tabview_promo = null;

        	if(CommonData.runOnTablet) {
        		content = this.getResources().getIdentifier("news_vertical_tab_txt_3", "drawable", getApplicationInfo().packageName);
        		tabview_promo = buildDrawableIndicator(content, false, true);
        	} else {
        		tabview_promo = buildTextIndicator("Promos");
        	}
        	
        	Intent streaming_intent = new Intent().setClass(this, PromosActivity.class);
        	TabHost.TabSpec spec_streaming = tabHost.newTabSpec("promos").setIndicator(tabview_promo).setContent(streaming_intent);
        	tabHost.addTab(spec_streaming);
        }

        if(CommonData.runOnTablet) {
        	tabHost.setCurrentTab(0);
        } else {
        	tabHost.setCurrentTab(0);
        }	
    }
    
    /**
     * Called by MusiqueActivity.onResume on tablets, where the ad drawer belongs to this host
     * rather than the child.
     */
    public static void displayAd() {
        ((AdSlidingDrawer) ((Activity)mContext).findViewById(R.id.ad_slidingdrawer)).displayAd();
    }

    private View buildTextIndicator(String string) {
		// Inflated against the tab widget for layout parameters but not attached, because the
		// TabSpec attaches it.
		final TextView view = (TextView) getLayoutInflater().inflate(R.layout.tab_indicator, getTabWidget(), false);
		view.setText(string);
		return view;
	}

    /**
     * Construit une vue tab indicator avec image
     * @param content Id de l'image
     * @param sepLine Barre de séparation
     * @param algnBottom Utiliser le layout vertical
     * @return La vue instanciée
     */
	private View buildDrawableIndicator(int content, boolean sepLine, boolean algnBottom) {
		RelativeLayout mView = null;
		
		// The vertical layout is resolved by name at run time, while the horizontal one is a
		// compiled resource id; both must contain tab_image.
		if(algnBottom) {
			int tab_indicator_vertical_image_id = this.getResources().getIdentifier("tab_indicator_vertical_image", "layout", getApplicationInfo().packageName);
			mView = (RelativeLayout) getLayoutInflater().inflate(tab_indicator_vertical_image_id, getTabWidget(), false);	
		} else {
			mView = (RelativeLayout) getLayoutInflater().inflate(R.layout.tab_indicator_image, getTabWidget(), false);	
		}

		((ImageView) mView.findViewById(R.id.tab_image)).setBackgroundResource(getResources().getIdentifier("bkg_tabbar_left", "drawable", getApplicationInfo().packageName)) ;
		((ImageView) mView.findViewById(R.id.tab_image)).setImageResource(content);
		
		if(sepLine)
			((ImageView) mView.findViewById(R.id.sepline_header)).setVisibility(View.VISIBLE);
		
		return mView;
	}
}

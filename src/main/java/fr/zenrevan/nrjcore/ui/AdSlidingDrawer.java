/*
 * Shows a banner ad inside a sliding drawer: once inflated, it asks AdServerUtil which network to
 * use (Facebook, AdShift or none), places that banner in the content container, and answers the
 * network's callbacks by posting runDisplayAd or runHideAd. displayAd opens the drawer and
 * schedules a close ten seconds later, while the open listener closes it again at once whenever
 * hasAdToDisplay is false. After lockClosed sets closeAnyWay, new ad loads are skipped and
 * displayAd never opens the drawer. onMeasure mirrors SlidingDrawer's measuring but uses the
 * topOffset read in init.
 */
package fr.zenrevan.nrjcore.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.zenrevan.adshift.sdk.Bandeau;

import fr.zenrevan.nrjcore.R;
import fr.zenrevan.nrjcore.util.AdServerUtil;
import fr.zenrevan.nrjcore.util.RSLog;

/**
 * Special SlidingDrawer used for banner ads (Facebook or AdShift).
 * <p>
 * The drawer opens when an ad is available and closes again when there is
 * nothing to display.
 * </p>
 * 
 */
public class AdSlidingDrawer extends SlidingDrawer {
	
	/**
	 * The TAG to be used in Android logcat message
	 */
	private static final String TAG = AdSlidingDrawer.class.getName();
	
	/**
	 * Title view inside the handle, found in onFinishInflate; displayAd writes "PUB" plus any
	 * description into it.
	 */
	private TextView mTextViewTitle;

	private String currentAdDescription = null;

	/**
	 * Only ever set to true, by lockClosed; while true no ad is loaded or displayed.
	 */
	private boolean closeAnyWay;
	/**
	 * Whether the latest ad callback reported something to show; the open listener reads it to
	 * close a drawer opened without an ad.
	 */
	private boolean hasAdToDisplay;
	
	/**
	 * Value of the android:topOffset attribute, subtracted in onMeasure from the space given to
	 * the content.
	 */
	private int mTopOffset;

	private boolean mVertical;

	public AdSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public AdSlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	/**
	 * The attributes are looked up under the Android schema namespace. topOffset
	 * defaults to 0 and orientation defaults to vertical when absent. attrs must not be null.
	 */
	public void init(AttributeSet attrs) {
		// get orientation attribute
		int orientation = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "orientation",
				ORIENTATION_VERTICAL);
		mTopOffset = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "topOffset", 0);
		mVertical = (orientation == SlidingDrawer.ORIENTATION_VERTICAL);
	}

	/**
	 * The flag is set before closing and locking, so callbacks arriving later see closeAnyWay and
	 * leave the drawer shut.
	 */
	public void lockClosed(){
		RSLog.i(TAG, getContext().getClass().getSimpleName()+" - lockClosed");
		closeAnyWay = true;
		close();
		lock();
	}
	
	@Override
    protected void onFinishInflate() 
    {
		super.onFinishInflate();
		// The handle must contain textview_pub_title; otherwise mTextViewTitle is null and setText
		// in displayAd throws, which is caught and logged as a warning.
		mTextViewTitle = (TextView)getHandle().findViewById(R.id.textview_pub_title);
		hasAdToDisplay = false;
		setOnDrawerCloseListener(new OnDrawerCloseListener() {
			@Override
			public void onDrawerClosed() {
				RSLog.i(TAG, getContext().getClass().getSimpleName()+" - onDrawerClosed");
				setClickable(false);
			}
		});
		setOnDrawerOpenListener(new OnDrawerOpenListener() {
			@Override
			public void onDrawerOpened() {
				RSLog.i(TAG, getContext().getClass().getSimpleName()+" - onDrawerOpened");
				setClickable(true);
				// Any open without a loaded ad, for example from dragging the handle, is undone at
				// once.
				if(! hasAdToDisplay){
					RSLog.i(TAG, getContext().getClass().getSimpleName()+" - no ad to display -> close");
					close();
				}
			}
		});
		try {
			AdServerUtil.register(this);
		} catch (Exception e) {
			RSLog.e(TAG, "Error AdServerUtil.register", e);
		}
		startAdServing();
    }

	public void startAdServing(){
		// The content must hold a RelativeLayout with id bandeau_radio_xxx; every call that
		// reaches a network adds another banner view to it.
		initAdBandeau(((RelativeLayout) getContent().findViewById(R.id.bandeau_radio_xxx)));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);

		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

		if (widthSpecMode == MeasureSpec.UNSPECIFIED
				|| heightSpecMode == MeasureSpec.UNSPECIFIED) {
			throw new RuntimeException(
					"SlidingDrawer cannot have UNSPECIFIED dimensions");
		}

		final View handle = getHandle();
		final View content = getContent();
		measureChild(handle, widthMeasureSpec, heightMeasureSpec);

		// Example: vertical, height 800, handle 60 high, offset 40: the content gets at most 700,
		// and the drawer reports 60 + 40 + the content's height, with the width of whichever of
		// content and handle is wider.
		if (mVertical) {
			int height = heightSpecSize - handle.getMeasuredHeight()
					- mTopOffset;
			content.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
					height, heightSpecMode));
			heightSpecSize = handle.getMeasuredHeight() + mTopOffset
					+ content.getMeasuredHeight();
			widthSpecSize = content.getMeasuredWidth();
			if (handle.getMeasuredWidth() > widthSpecSize) {
				widthSpecSize = handle.getMeasuredWidth();
			}
		} else {
			// The horizontal case swaps the axes: handle width and offset come out of the width,
			// and the height is the taller of content and handle.
			int width = widthSpecSize - handle.getMeasuredWidth() - mTopOffset;
			getContent().measure(
					MeasureSpec.makeMeasureSpec(width, widthSpecMode),
					heightMeasureSpec);
			widthSpecSize = handle.getMeasuredWidth() + mTopOffset
					+ content.getMeasuredWidth();
			heightSpecSize = content.getMeasuredHeight();
			if (handle.getMeasuredHeight() > heightSpecSize) {
				heightSpecSize = handle.getMeasuredHeight();
			}
		}

		setMeasuredDimension(widthSpecSize, heightSpecSize);
	}
	
	private void initAdBandeau_Facebook(RelativeLayout container){
		if(closeAnyWay){
			RSLog.v(TAG, "FacebookAd - closeAnyWay");
			return;
		}
		// A null key means no Facebook banner is configured, so the drawer is closed instead of
		// loading one.
		String keyBandeau = AdServerUtil.getFacebookAdBannerKey(getContext());
		if(keyBandeau == null){
			RSLog.v(TAG, "FacebookAd - key is empty");
			hasAdToDisplay = false;
			this.post(runHideAd);
		}
		else{
			AdView adView = new AdView(getContext(), keyBandeau, AdSize.BANNER_320_50);
			adView.setAdListener(new AdListener() {
				
				@Override
				public void onError(Ad ad, AdError error) {
					// 1001: no fill
					if (error.getErrorCode() == 1001) {
						RSLog.v(TAG, "FacebookAd - noAd");
					}
					else{
						RSLog.v(TAG, "FacebookAd - onError");
						RSLog.v(TAG, "Ad failed to load: " + error.getErrorCode() + " - "
							+ error.getErrorMessage());
					}
					
					// Once the drawer is open or locked closed, load results are only logged, so a
					// later failure does not close an ad already showing.
					if(closeAnyWay || isOpened()){
						RSLog.v(TAG, "FacebookAd - closeAnyWay="+closeAnyWay+", isOpened()="+isOpened());
					}
					else{
						hasAdToDisplay = false;
						post(runHideAd);
					}
				}
				
				@Override
				public void onAdLoaded(Ad adapter) {
					RSLog.v(TAG, "FacebookAd - onAdLoaded");
					if(closeAnyWay || isOpened()){
						RSLog.v(TAG, "FacebookAd - closeAnyWay="+closeAnyWay+", isOpened()="+isOpened());
					}
					else{
						hasAdToDisplay = true;
						post(runDisplayAd);
					}
				}
				
				@Override
				public void onAdClicked(Ad ad) {
					RSLog.v(TAG, "FacebookAd - onAdClicked");
				}
			});
			container.addView(adView);
			adView.loadAd();
		}
	}
	
	private void initAdBandeau(RelativeLayout container) {
		// Any result other than Facebook or AdShift, including null, falls to the no-banner
		// branch.
		AdServerUtil.Banner b = AdServerUtil.whichBanner(getContext());
		if(b==AdServerUtil.Banner.Facebook){
			RSLog.v(TAG, "initAdBandeau - Switch to FacebookAd");
			initAdBandeau_Facebook(container);
		}
		else if(b==AdServerUtil.Banner.AdShift){
			RSLog.v(TAG, "initAdBandeau - Switch to AdShift");
			initAdBandeau_AdShift(container);
		}
		else{
			RSLog.v(TAG, "initAdBandeau - No banner");
			if(closeAnyWay){
				RSLog.v(TAG, "AdShift - closeAnyWay");
			}
			else{
				hasAdToDisplay = false;
				post(runHideAd);
			}
		}
	}
	
	private void initAdBandeau_AdShift(RelativeLayout container){
		if(closeAnyWay){
			RSLog.v(TAG, "AdShift - closeAnyWay");
			return;
		}
		// Expects the application key at index 0 and the banner sub-key at index 1; a null array
		// closes the drawer.
		String[] key = AdServerUtil.getAdShiftAdBannerKey(getContext());
		if(key == null){
			RSLog.v(TAG, "AdShift - keys are empty");
			hasAdToDisplay = false;
			this.post(runHideAd);
		}
		else{
			String adshiftKey = key[0];
			String bandeauSubKey = key[1];
			RSLog.i(TAG, "AdShift - AdBandeau Application, key = " + adshiftKey
					+ " , interstitielSubKey = " + bandeauSubKey);

			Bandeau mBandeau_adShift = new Bandeau(getContext(), adshiftKey, bandeauSubKey);
			mBandeau_adShift.setBackgroundColor(Color.BLACK);
			
			RelativeLayout.LayoutParams mXXXBandeauLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			container.addView(mBandeau_adShift, mXXXBandeauLayout);
			
			// Each AdShift callback acts only while the drawer is closed and not locked; appear
			// posts runDisplayAd, the other three post runHideAd.
			mBandeau_adShift.setAdListener(new com.zenrevan.adshift.sdk.models.Ad.OnAdListener() {
				
				@Override
				public void onAdWillDisappear() {
					if(!closeAnyWay && !isOpened()){
						RSLog.v(TAG, "onAdWillDisappear");
						hasAdToDisplay = false;
						post(runHideAd);
					}
				}
				
				@Override
				public void onAdWillAppear() {
					if(!closeAnyWay && !isOpened()){
						RSLog.v(TAG, "onAdWillAppear");
						hasAdToDisplay = true;
						post(runDisplayAd);
					}
				}
				
				@Override
				public void onAdNothingToDisplay() {
					if(!closeAnyWay && !isOpened()){
						RSLog.v(TAG, "onAdNothingToDisplay");
						hasAdToDisplay = false;
						post(runHideAd);
					}
				}
				
				@Override
				public void onAdError() {
					if(!closeAnyWay && !isOpened()){
						RSLog.v(TAG, "onAdError");
						hasAdToDisplay = false;
						post(runHideAd);
					}
				}
			});
			mBandeau_adShift.launch();
		}
	}	

	/**
	 * Posting these runs hideAd and displayAd on the UI thread, and reusing one runHideAd instance
	 * lets removeCallbacks cancel a pending hide.
	 */
	Runnable runHideAd = new Runnable() {
		@Override
		public void run() {
			hideAd();
		}
	};
	Runnable runDisplayAd = new Runnable() {
		@Override
		public void run() {
			displayAd();
		}
	};
	
	public void displayAd(){
		try{
			if(!closeAnyWay){
				try{
					// Other registered banners are hidden before this one shows; a failure there
					// is logged and display continues.
					AdServerUtil.hideAllBannersExceptMe(this);
				} catch (Exception e) {
					RSLog.e(TAG, "Error AdServerUtil.hideAllBannersExceptMe", e);
				}
				RSLog.i(TAG, getContext().getClass().getSimpleName()+" - displayAd");
				String adText = "PUB";
				if(currentAdDescription != null){
					adText += " - "+currentAdDescription;
				}
				mTextViewTitle.setText(adText, TextView.BufferType.SPANNABLE);
	            Spannable textSpan = (Spannable) mTextViewTitle.getText();
	            // "PUB" is three characters, so the spans cover " - description" from index 3; for
	            // example the description "Promo" gives "PUB - Promo", spanned from 3 to 11, while
	            // with no description the length is 3 and no span is set.
	            if(textSpan.length() > 3){
		            textSpan.setSpan(new ForegroundColorSpan(Color.WHITE), 3, textSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		            textSpan.setSpan(new StyleSpan(Typeface.NORMAL), 3, textSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	            }

	            // Opening restarts the hide timer: the pending runHideAd is removed and a new one
	            // posted, so the drawer closes 10 seconds after the latest display.
	            if (hasAdToDisplay && !isOpened()) {
					open();
					removeCallbacks(runHideAd);
					postDelayed(runHideAd, 10000L);
	            }
				else{
					RSLog.i(TAG, getContext().getClass().getSimpleName()+" - No Ad to display");
				}
			}
		}catch(Exception e){
			RSLog.w(TAG, getContext().getClass().getSimpleName()+" - displayAd() "+e);
		}
	}
	public void hideAd(){
		RSLog.i(TAG, getContext().getClass().getSimpleName()+" - hideAd");
		close();
	}
}

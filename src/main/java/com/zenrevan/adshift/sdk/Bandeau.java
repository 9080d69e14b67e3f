/*
 * Shows a banner ad inside this view. display checks that the format is a banner and sends a show
 * message to a handler on the main looper. The handler builds one content view: a WebView for
 * HTML, a VideoView when videos are listed, or otherwise an ImageView for the bitmap. It places
 * that view in the holder fl, with an optional close button that fades in after a delay. A hide
 * message plays an exit layout animation that ends in hide when an animation is set, and otherwise
 * detaches at once. The content view carries the tag true so that both the show and hide paths can
 * find it again.
 */
package com.zenrevan.adshift.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.zenrevan.adshift.sdk.models.Ad;
import com.zenrevan.adshift.sdk.models.Format;
import com.zenrevan.adshift.sdk.models.HWApi;

import java.io.File;
import java.util.Random;

/**
 * Vue publicitaire
 */
public class Bandeau extends Ad {

	/**
	 * Handler message codes: show rebuilds the content, hide removes it, and show-button fades in
	 * the close button carried in msg.obj.
	 */
	private static int HANDLER_SHOW_AD = 0;
	private static int HANDLER_HIDE_AD = 1;
	private static int HANDLER_SHOW_BTN = 2;

	private int orientation;
	private boolean hasWebView = false;
	private boolean hasVideoView = false;

	/**
	 * Constructeur à partir d'une publicité existante
	 * 
	 * @param mContext
	 * @param ad
	 */
	protected Bandeau(Context mContext, Ad ad) {
		super(mContext, ad);
		// init has to run in every constructor, because display and hide assume that fl already
		// exists.
		init(mContext);
	}

	/**
	 * Constructeur normal utilisé par l'utilisateur
	 * 
	 * @param context
	 * @param cle
	 * @param SousCle
	 */
	public Bandeau(Context context, String cle, String SousCle) {
		super(context);
		// A null key leaves in place whatever value the base class already holds.
		if (cle != null)
			super.setCle(cle);
		if (SousCle != null)
			super.setSousCle(SousCle);
		init(context);
	}

	public Bandeau(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public Bandeau(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context){
		
		// fl holds every ad child; it is made once here, added to this view on the first show and
		// reused on each later show.
		fl = new RelativeLayout(context);

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		fl.setLayoutParams(lp);
		// The holder and this view both stay gone until the handler shows an ad.
		fl.setVisibility(View.GONE);
		super.setVisibility(View.GONE);
	}

	RelativeLayout fl;

	@Override
	protected void display() {

		// Any type other than BANNER only logs and reports an error to the listener; nothing is
		// built.
		if (format.type != Format.Types.BANNER) {
			Log.e("AdShift", "Invalid format in " + Format.Types.BANNER + ": "
					+ format.type);
			if (onAdListener != null) {
				onAdListener.onAdError();
			}
		} else {
			// The building is left to the main-looper handler, so display can be called from any
			// thread.
			handler.sendEmptyMessage(HANDLER_SHOW_AD);
		}

	}

	@Override
	protected void hide() {
		// Posting defers detachView to a later main-looper turn instead of running it inside the
		// caller, such as an animation callback.
		handler.post(new Runnable() {
			public void run() {
				detachView();
			}
		});

	}

	@Override
	public void setAnimation(AdAnimation anim) {
		this.anim = anim;
	}

	/**
	 * Bound to the main looper so that every view change runs on the UI thread, whichever thread
	 * sends the message.
	 */
	Handler handler = new Handler(Looper.getMainLooper()) {
		
		//NewApi à cause de la fonction HWApi
		@SuppressLint("NewApi") @Override
		public void handleMessage(final Message msg) {

			if (msg.what == HANDLER_SHOW_AD) {

				// Drops the pending hides, button reveals and posted detaches left by a previous
				// ad, so none of them acts on the new content.
				handler.removeCallbacksAndMessages(null);

				// Children left from a previous show are torn down before the new ones are built.
				if (fl.getChildCount() > 0)
					detachView();

				final Button btn = new Button(getContext());
				// btn_msg hands the button to HANDLER_SHOW_BTN; the web path queues a copy made
				// with Message.obtain, since onPageFinished can fire more than once and a Message
				// instance cannot be queued twice.
				final Message btn_msg = new Message();
				btn_msg.what = HANDLER_SHOW_BTN;
				btn_msg.obj = btn;

				View iv = null;

				// A value of -1 means no background colour is set.
				if (format.bkg != -1)
					fl.setBackgroundColor(format.bkg);
				// The button is configured, and later added, only when disp is set.
				if (btnClose.disp) {
					btn.setBackgroundColor(Color.TRANSPARENT);
					btn.setText(btnClose.text);
					btn.setTextColor(Color.parseColor(btnClose.color));
					// The button starts gone and is revealed btnClose.delay ms later by
					// HANDLER_SHOW_BTN.
					btn.setVisibility(View.GONE);
					btn.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							handler.sendEmptyMessage(HANDLER_HIDE_AD);
						}
					});
				}

				// Order of choice: HTML content first, then video if the list is non-empty, else
				// the bitmap.
				if (htmlContent != null) {
					iv = new WebView(getContext());
					hasWebView = true;
					// Packaged content resolves relative resources against the local directory;
					// otherwise the base URL is html5.external when non-null, else html5.internal.
					if (isPackage) {
						((WebView) iv).loadDataWithBaseURL(
								"file:///" + directory.getAbsolutePath()
										+ "/", htmlContent, "text/html",
								"UTF-8", null);
					} else {
						((WebView) iv).loadDataWithBaseURL(
								html5.external != null ? html5.external
										: html5.internal, htmlContent,
								"text/html", "UTF-8", null);
					}
					((WebView) iv).setVisibility(View.INVISIBLE);
					// For HTML with a video tag, the web view gets hardware acceleration above SDK
					// 11 and a WebChromeClient.
					if (htmlContent.contains("<video")) {
						if (android.os.Build.VERSION.SDK_INT > 11) {
							HWApi.accelerate(iv);
						}
						((WebView) iv).setWebChromeClient(new WebChromeClient());
					}
					WebSettings webSettings = ((WebView) iv).getSettings();
					webSettings.setPluginsEnabled(true);
					webSettings.setJavaScriptEnabled(true);
					((WebView) iv).setWebViewClient(new rsWebViewClient(
							new OnPageFinished() {

								@Override
								public void onPageFinished(WebView iv) {
									// The page is shown only once it has loaded, so the
									// close-button delay counts from load and not from the show.
									iv.setVisibility(View.VISIBLE);
									if (btnClose.disp)
										handler.sendMessageDelayed(Message.obtain(btn_msg),
												btnClose.delay);
								}
							}));
					// A transparent background lets the holder's colour show through.
					iv.setBackgroundColor(Color.TRANSPARENT);
				} else if (videos != null && videos.size() > 0) {
					iv = new VideoView(getContext());
					hasVideoView = true;
					// The video is always read from video.mp4 in the ad directory, whatever the
					// list holds.
					File f = new File(directory, "video.mp4");
					((VideoView) iv).setVideoPath(f.getAbsolutePath());
					((VideoView) iv).start();
					((VideoView) iv)
							.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

								@Override
								public void onCompletion(MediaPlayer mp) {
									// After playback ends, the ad stays for time ms and is then
									// hidden.
									handler.sendEmptyMessageDelayed(
											HANDLER_HIDE_AD, time);
								}
							});
					((VideoView) iv).setOnErrorListener(new MediaPlayer.OnErrorListener() {

						@Override
						public boolean onError(MediaPlayer mp, int what,
								int extra) {
							// An error hides the ad right away; returning true marks it handled,
							// so the completion listener does not also fire.
							handler.sendEmptyMessage(HANDLER_HIDE_AD);
							return true;
						}
					});

					if (btnClose.disp)
						handler.sendMessageDelayed(btn_msg, btnClose.delay);
				} else {
					iv = new ImageView(getContext());
					((ImageView) iv).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					((ImageView) iv).setImageBitmap(bitmap);
					if (btnClose.disp)
						handler.sendMessageDelayed(btn_msg, btnClose.delay);
				}

				// The cropped background image is added before the content view, so the content
				// draws on top of it.
				if (format.forceImg) {
					ImageView imv = new ImageView(getContext());
					imv.setScaleType(ImageView.ScaleType.CENTER_CROP);
					imv.setImageBitmap(bitmap);
					fl.addView(imv, getLayoutParams(format.halignImg,
							format.valignImg, 0, 0));
				}

				// The tag true marks the main content view for findViewWithTag in the hide path
				// and in detachView.
				iv.setTag(true);
				fl.addView(iv, getLayoutParams(format.halign, format.valign,
						format.ratioScreen, format.ratioContent));
				// Only non-HTML ads make the whole holder clickable through this view's click
				// handler.
				if(htmlContent==null)
					fl.setOnClickListener(Bandeau.this);

				if (btnClose.disp) {
					RelativeLayout.LayoutParams lpBtn = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					// The random id lets the button rules anchor to the content view; for example,
					// valign "bottom" aligns the button's bottom edge with the content's bottom
					// edge and not the holder's.
					int id = new Random().nextInt();
					iv.setId(id);
					// An halign or valign value other than those listed adds no rule on that axis.
					lpBtn.setMargins(5, 5, 5, 5);
					if (btnClose.halign.equals("left")) {
						lpBtn.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
					} else if (btnClose.halign.equals("center")) {
						lpBtn.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
					} else if (btnClose.halign.equals("right")) {
						lpBtn.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
					}
					if (btnClose.valign.equals("top")) {
						lpBtn.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
					} else if (btnClose.valign.equals("center")) {
						lpBtn.addRule(RelativeLayout.CENTER_VERTICAL, id);
					} else if (btnClose.valign.equals("bottom")) {
						lpBtn.addRule(RelativeLayout.ALIGN_BOTTOM, id);
					}
					fl.addView(btn, lpBtn);
				}

				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				lp.gravity = Gravity.CENTER;

				if (anim != null) {
					// The layout animation plays on the children the next time the holder lays
					// them out.
					fl.setLayoutAnimation(getAnimation(anim));
				}
				// The holder is added only on the first show; later shows find it already
				// attached.
				if (fl.getParent() == null)
					addView(fl);
				Bandeau.super.setVisibility(View.VISIBLE);
				fl.setVisibility(View.VISIBLE);

			} else if (msg.what == HANDLER_HIDE_AD) {
				// Removes further queued hides, such as one from video completion arriving after a
				// close click, so the exit runs once.
				handler.removeMessages(HANDLER_HIDE_AD);
				if (onAdListener != null)
					onAdListener.onAdWillDisappear();
				if (anim != null) {
					// When the exit set ends, hide posts detachView, which removes the children.
					LayoutAnimationController controler = getAnimationOut(anim);
					controler.getAnimation().setAnimationListener(
							new Animation.AnimationListener() {

								@Override
								public void onAnimationStart(
										Animation animation) {
									
								}

								@Override
								public void onAnimationRepeat(
										Animation animation) {
									
								}

								@Override
								public void onAnimationEnd(Animation animation) {
									// called from within the draw: the views go after it
									hide();
								}
							});
					// Video is stopped before the exit animation so that playback does not
					// continue during it; INVISIBLE keeps its space in the layout.
					if (fl.findViewWithTag(true) instanceof VideoView) {
						VideoView vv = (VideoView) fl.findViewWithTag(true);
						vv.stopPlayback();
						vv.setVisibility(View.INVISIBLE);
					}
					// Replacing the controller and invalidating makes the holder replay its
					// children with the exit animation.
					fl.setLayoutAnimation(controler);
					fl.invalidate();
				} else {
					detachView();
				}

			}else if(msg.what == HANDLER_SHOW_BTN){
				// msg.obj is the close button put there when the ad was shown.
				View v = (View) msg.obj;
				AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f); 
				anim.setDuration(300); 
				v.setAnimation(anim); 
				v.setVisibility(View.VISIBLE);
			}

		}
	};

	private void detachView(){
		// A video is stopped first; the web view branch pauses, hides and removes the view before
		// destroy, and any exception there is printed and swallowed.
		if (fl.findViewWithTag(true) instanceof VideoView) {
			VideoView vv = (VideoView) fl
					.findViewWithTag(true);
			vv.stopPlayback();
			vv.setVisibility(View.GONE);
		}
		if (fl.findViewWithTag(true) instanceof WebView) {
			WebView wv = (WebView) fl
					.findViewWithTag(true);
			try {
				// onPause appelé par réflexion
				try {
					// Called by reflection; a NoSuchMethodException skips the pause and goes on
					// with removal.
					Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(wv, (Object[]) null);
				} catch (NoSuchMethodException e) {
				}
				wv.removeAllViews();
				wv.setVisibility(View.GONE);
				fl.removeAllViews();
				wv.destroy();
			} catch (Exception e) {e.printStackTrace();}
		}else{
			fl.removeAllViews();
		}
	}
	/**
	 * Each case fades in (500 ms, or 900 ms alone for FADING) while moving or scaling over 900 ms;
	 * with a delay of 0, all children start together. For example, UP starts one own-height below
	 * its place and rises into position.
	 */
	private LayoutAnimationController getAnimation(AdAnimation animationType) {
		LayoutAnimationController controller = null;
		AnimationSet set = null;
		Animation animation = null;
		Animation animation1 = null;
		switch (animationType) {
		case UP:
			set = new AnimationSet(true);

			animation = new AlphaAnimation(0.0f, 1.0f);
			animation.setDuration(500);
			set.addAnimation(animation);

			animation1 = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, +1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			animation1.setDuration(900);
			set.addAnimation(animation1);

			controller = new LayoutAnimationController(set, 0.0f);
			break;
		case DOWN:
			set = new AnimationSet(true);

			animation = new AlphaAnimation(0.0f, 1.0f);
			animation.setDuration(500);
			set.addAnimation(animation);

			animation1 = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, -1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			animation1.setDuration(900);
			set.addAnimation(animation1);

			controller = new LayoutAnimationController(set, 0.0f);
			break;
		case LEFT:
			set = new AnimationSet(true);

			animation = new AlphaAnimation(0.0f, 1.0f);
			animation.setDuration(500);
			set.addAnimation(animation);

			animation1 = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, +1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			animation1.setDuration(900);
			set.addAnimation(animation1);

			controller = new LayoutAnimationController(set, 0.0f);
			break;
		case RIGHT:
			set = new AnimationSet(true);

			animation = new AlphaAnimation(0.0f, 1.0f);
			animation.setDuration(500);
			set.addAnimation(animation);

			animation1 = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, -1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			animation1.setDuration(900);
			set.addAnimation(animation1);

			controller = new LayoutAnimationController(set, 0.0f);
			break;
		case FADING:
			set = new AnimationSet(true);

			animation = new AlphaAnimation(0.0f, 1.0f);
			animation.setDuration(900);
			set.addAnimation(animation);

			controller = new LayoutAnimationController(set, 0.0f);
			break;
		case ZOOMIN:
			set = new AnimationSet(true);

			animation = new AlphaAnimation(0.0f, 1.0f);
			animation.setDuration(500);
			set.addAnimation(animation);

			animation1 = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			animation1.setDuration(900);
			set.addAnimation(animation1);

			controller = new LayoutAnimationController(set, 0.0f);
			break;

		}
		return controller;
	}
	/**
	 * Mirror of getAnimation: a 700 ms fade-out combined with a 900 ms move away, so the 900 ms
	 * motion is the longest part. For example, LEFT ends one own-width to the right, and ZOOMIN
	 * shrinks to the centre.
	 */
	private LayoutAnimationController getAnimationOut(AdAnimation animationType) {
		LayoutAnimationController controller = null;
		AnimationSet set = null;
		Animation animation = null;
		Animation animation1 = null;
		switch (animationType) {
		case UP:
			set = new AnimationSet(true);

			animation = new AlphaAnimation(1.0f, 0.0f);
			animation.setDuration(700);
			set.addAnimation(animation);

			animation1 = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 1.0f);
			animation1.setDuration(900);
			set.addAnimation(animation1);

			controller = new LayoutAnimationController(set, 0.0f);
			break;
		case DOWN:
			set = new AnimationSet(true);

			animation = new AlphaAnimation(1.0f, 0.0f);
			animation.setDuration(700);
			set.addAnimation(animation);

			animation1 = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, -1.0f);
			animation1.setDuration(900);
			set.addAnimation(animation1);

			controller = new LayoutAnimationController(set, 0.0f);
			break;
		case LEFT:
			set = new AnimationSet(true);

			animation = new AlphaAnimation(1.0f, 0.0f);
			animation.setDuration(700);
			set.addAnimation(animation);

			animation1 = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			animation1.setDuration(900);
			set.addAnimation(animation1);

			controller = new LayoutAnimationController(set, 0.0f);
			break;
		case RIGHT:
			set = new AnimationSet(true);

			animation = new AlphaAnimation(1.0f, 0.0f);
			animation.setDuration(700);
			set.addAnimation(animation);

			animation1 = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, -1.0f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.0f);
			animation1.setDuration(900);
			set.addAnimation(animation1);

			controller = new LayoutAnimationController(set, 0.0f);
			break;
		case FADING:
			set = new AnimationSet(true);

			animation = new AlphaAnimation(1.0f, 0.0f);
			animation.setDuration(900);
			set.addAnimation(animation);

			controller = new LayoutAnimationController(set, 0.0f);
			break;
		case ZOOMIN:
			set = new AnimationSet(true);

			animation = new AlphaAnimation(1.0f, 0.0f);
			animation.setDuration(500);
			set.addAnimation(animation);

			animation1 = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			animation1.setDuration(900);
			set.addAnimation(animation1);

			controller = new LayoutAnimationController(set, 0.0f);
			break;

		}
		return controller;
	}
}

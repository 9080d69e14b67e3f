/*
 * Shows a full-screen interstitial ad over the current Activity and takes it down again. display()
 * checks the format and queues a show message. From then on, every view change runs through one
 * main-looper Handler. On show it builds the content inside a RelativeLayout container: a WebView
 * for HTML, a VideoView for video, otherwise an ImageView of the bitmap, plus an optional close
 * button and an optional backdrop image. It then attaches the container to the Activity and makes
 * it visible. A hide message notifies the listener, restores the saved orientation, optionally
 * plays an exit animation and then calls detachView() to release the content; it can come from the
 * close button, a timer, video completion or error, or hide().
 */
package com.zenrevan.adshift.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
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

public class Interstitiel extends Ad {

    /**
     * Full-screen holder for every view this ad shows. On hide only its children are removed and
     * it stays attached to the Activity, so a later show reuses it instead of adding it again.
     */
    RelativeLayout container;
    /**
     * Message codes for the handler below. The three values must stay distinct, because
     * handleMessage and removeMessages tell messages apart only by them.
     */
    private static int HANDLER_SHOW_AD = 0;
    private static int HANDLER_HIDE_AD = 1;
    private static int HANDLER_SHOW_BTN = 2;

    /**
     * Requested orientation of the Activity, read just before lockscreen() on show and written
     * back on hide.
     */
    private int orientation;

    /**
     * Set when the matching content view is built, so detachView() knows which teardown to run on
     * the view tagged true.
     */
    private boolean hasWebView = false;
    private boolean hasVideoView = false;

    /**
     * Builds an interstitial from the settings of another ad; Pleiade uses this when the loaded
     * format is an interstitial.
     */
    protected Interstitiel(Context mContext, Ad ad) {
        super(mContext, ad);
        init(mContext);
    }

    /**
     * Key and sub-key are applied only when non-null; otherwise the base class values stay.
     */
    public Interstitiel(Context context, String cle, String SousCle) {
        super(context);
        if (cle != null) {
            super.setCle(cle);
        }
        if (SousCle != null) {
            super.setSousCle(SousCle);
        }
        init(context);
    }

    public Interstitiel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public Interstitiel(Context context, AttributeSet attrs,
                        int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The container is sized to the display and kept GONE, as is this view itself. Nothing is
     * attached to the Activity until the show message runs.
     */
    private void init(Context context) {
        container = new RelativeLayout(context);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(display.getWidth(), display.getHeight());
        lp.gravity = Gravity.CENTER;
        container.setLayoutParams(lp);
        container.setVisibility(View.GONE);

        this.setVisibility(View.GONE);
    }

    @Override
    protected void display() {
        // A wrong format type is reported to the listener as an error instead of being shown.
        if (format.type != Format.Types.INTERSTITIAL) {
            Log.e("AdShift", "Invalid format in " + Format.Types.INTERSTITIAL + ": " + format.type);
            if (onAdListener != null) {
                onAdListener.onAdError();
            }
        } else {

            // Showing is deferred to the main-looper handler, so all view work runs on the main
            // thread whatever thread calls display().
            handler.sendEmptyMessage(HANDLER_SHOW_AD);
        }

    }

    @Override
    protected void hide() {
        // A shown ad (tapped, for one) closes as on its close button, so that its listener hears of
        // it; one that never showed is only detached.
        if (container.getVisibility() == View.VISIBLE) {
            handler.sendEmptyMessage(HANDLER_HIDE_AD);
        } else {
            detachView();
        }
    }

    @Override
    public void setAnimation(AdAnimation anim) {
        this.anim = anim;
    }

    /**
     * Schedules after time milliseconds the same hide a close tap would cause. Any hide that runs
     * earlier removes this pending message.
     */
    protected void launchAutoHide() {
        handler.sendEmptyMessageDelayed(HANDLER_HIDE_AD, time);

    }

    /**
     * Handler bound to the main looper that owns every change to the container. Show, hide and
     * button reveal run as messages, in the order they are queued.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {

        @SuppressLint("NewApi")
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == HANDLER_SHOW_AD) {
                final Button btn = new Button(getContext());
                // Reveal message used by the video and image paths, which each send it once.
                final Message btn_msg = new Message();
                btn_msg.what = HANDLER_SHOW_BTN;
                btn_msg.obj = btn;

                // A value of -1 means no colour is set, so the container keeps no background.
                if (format.bkg != -1) {
                    container.setBackgroundColor(format.bkg);
                }


                if (btnClose.disp) {
                    // style close button
                    btn.setBackgroundColor(0x000000);
                    btn.setText(btnClose.text);
                    btn.setTextColor(Color.parseColor(btnClose.color));
                    // The button starts GONE and appears only when the delayed reveal message
                    // arrives, btnClose.delay milliseconds later.
                    btn.setVisibility(View.GONE);
                    btn.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A close tap goes through the same hide message as every other way of
                            // closing.
                            handler.sendEmptyMessage(HANDLER_HIDE_AD);
                        }
                    });
                }

                View view = null;
                // HTML content wins over video and image. A package ad loads relative to its
                // unpacked directory so its local files resolve; otherwise the base is the
                // external html5 URL, falling back to the internal one.
                if (htmlContent != null) {
                    view = new WebView(getContext());
                    hasWebView = true;
                    if (isPackage) {
                        ((WebView) view).loadDataWithBaseURL("file:///" + directory.getAbsolutePath() + "/", htmlContent, "text/html", "UTF-8", null);
                    } else {
                        ((WebView) view).loadDataWithBaseURL(html5.external != null ? html5.external : html5.internal, htmlContent, "text/html", "UTF-8", null);
                    }

                    ((WebView) view).setVisibility(View.INVISIBLE);
                    // Pages with a video tag get hardware acceleration and a WebChromeClient,
                    // which the WebView uses for HTML5 video playback.
                    if (htmlContent.contains("<video")) {
                        if (Build.VERSION.SDK_INT > 11) {
                            HWApi.accelerate(view);
                        }
                        ((WebView) view).setWebChromeClient(new WebChromeClient());
                    }

                    final WebSettings webSettings = ((WebView) view).getSettings();
                    webSettings.setPluginsEnabled(true);
                    webSettings.setJavaScriptEnabled(true);
                    // The two file-URL access settings exist only from API 16, so older devices
                    // keep their defaults.
                    if (Build.VERSION.SDK_INT >= 16) {
                        webSettings.setAllowFileAccessFromFileURLs(false);
                        webSettings.setAllowUniversalAccessFromFileURLs(false);
                    }

                    ((WebView) view).setWebViewClient(new rsWebViewClient(new OnPageFinished() {

                        @Override
                        public void onPageFinished(WebView page) {
                            // For web content the auto-hide timer starts only once the page has
                            // loaded, and the page stays invisible until then. If this fires
                            // again, the extra hide messages are cleared by whichever hide runs
                            // first.
                            handler.sendEmptyMessageDelayed(HANDLER_HIDE_AD, time);
                            page.setVisibility(View.VISIBLE);
                            if (btnClose.disp) {
                                // onPageFinished can fire more than once. Dropping a pending
                                // reveal first keeps the button from being revealed twice, and
                                // each reveal uses a fresh Message.
                                handler.removeMessages(HANDLER_SHOW_BTN);
                                handler.sendMessageDelayed(handler.obtainMessage(HANDLER_SHOW_BTN, btn), btnClose.delay);
                            }
                        }
                    }));
                    // Zero is fully transparent, so the container background shows behind the
                    // page.
                    view.setBackgroundColor(0);

                } else if (videos != null && videos.size() > 0) {
                    // Video plays video.mp4 from the ad's directory. It has no auto-hide timer and
                    // closes on completion, on error or via the close button.
                    view = new VideoView(getContext());
                    hasVideoView = true;

                    File f = new File(directory, "video.mp4");
                    ((VideoView) view).setVideoPath(f.getAbsolutePath());
                    ((VideoView) view).start();
                    ((VideoView) view).setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            handler.sendEmptyMessage(HANDLER_HIDE_AD);
                        }
                    });
                    ((VideoView) view).setOnErrorListener(new MediaPlayer.OnErrorListener() {

                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            handler.sendEmptyMessage(HANDLER_HIDE_AD);
                            // Returning true marks the error as handled, so VideoView shows no
                            // error dialog of its own.
                            return true;
                        }

                    });
                    if (btnClose.disp) {
                        handler.sendMessageDelayed(btn_msg, btnClose.delay);
                    }
                } else {
                    // Fallback when there is neither HTML nor video: the bitmap is fitted inside
                    // the view, and the ad closes after time milliseconds.
                    view = new ImageView(getContext());
                    ((ImageView) view).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    ((ImageView) view).setImageBitmap(bitmap);
                    handler.sendEmptyMessageDelayed(HANDLER_HIDE_AD, time);
                    if (btnClose.disp) {
                        handler.sendMessageDelayed(btn_msg, btnClose.delay);
                    }
                }

                // The forced image is added first, so it lies beneath the content as a cropped
                // backdrop. It gets no tag, so detachView() never picks it up.
                if (format.forceImg) {
                    ImageView imv = new ImageView(getContext());
                    imv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imv.setImageBitmap(bitmap);
                    container.addView(imv, getLayoutParams(format.halignImg, format.valignImg, 0, 0));
                }

                // The tag marks the content view so that detachView() can find it again with
                // findViewWithTag(true).
                view.setTag(true);
                container.addView(view, getLayoutParams(format.halign, format.valign, format.ratioScreen, format.ratioContent));

                // Only image and video ads make the whole container clickable; in web ads the page
                // handles its own taps.
                if (htmlContent == null) {
                    container.setOnClickListener(Interstitiel.this);
                }


                if (btnClose.disp) {
                    RelativeLayout.LayoutParams lpBtn = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    // Margins are in pixels: 20 left and right, 30 top and bottom.
                    lpBtn.setMargins(20, 30, 20, 30);


                    // An alignment string that matches none of these adds no rule, so the button
                    // falls back to the container's top-left corner. -1 is the value
                    // RelativeLayout treats as true.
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
                        lpBtn.addRule(RelativeLayout.CENTER_VERTICAL, -1);
                    } else if (btnClose.valign.equals("bottom")) {
                        lpBtn.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
                    }

                    container.addView(btn, lpBtn);
                }

                // The container's context must be an Activity or this cast fails. The requested
                // orientation is saved before lockscreen() so the hide message can restore it.
                final Activity activity = (Activity) container.getContext();
                orientation = activity.getRequestedOrientation();
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(display.getWidth(), display.getHeight());
                lp.gravity = Gravity.CENTER;

                if (anim != null) {
                    container.setLayoutAnimation(getAnimation(anim));
                }

                // Adding only when the container has no parent keeps a reused container from being
                // added to the Activity twice.
                if (container.getParent() == null) {
                    activity.addContentView(container, lp);
                }

                lockscreen();

                // hide() relies on this VISIBLE state to tell a shown ad from one that never
                // showed.
                container.setVisibility(View.VISIBLE);
            } else if (msg.what == HANDLER_HIDE_AD) {

                // Clears any other queued hide, such as the auto-hide timer or a repeat from
                // onPageFinished, so one closing notifies the listener and tears down only once.
                handler.removeMessages(HANDLER_HIDE_AD);

                if (onAdListener != null) {
                    onAdListener.onAdWillDisappear();
                }

                // restore the orientation saved when the ad was shown
                final Activity activity = (Activity) container.getContext();
                activity.setRequestedOrientation(orientation);

                // With an animation the views are torn down only when the exit animation ends;
                // without one they go at once.
                if (anim != null) {
                    LayoutAnimationController controller = getAnimationOut(anim);
                    controller.getAnimation().setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            detachView();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    container.setLayoutAnimation(controller);
                    container.invalidate();
                } else {
                    detachView();
                }

            } else if (msg.what == HANDLER_SHOW_BTN) {
                // Fades the close button in over 300 ms; this local anim shadows the ad's field of
                // the same name.
                View v = (View) msg.obj;
                AlphaAnimation anim = new AlphaAnimation(0f, 1f);
                anim.setDuration(300);
                v.setAnimation(anim);
                v.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Hides the container and releases its content views. The teardown of views is posted to the
     * handler, so it runs after the current message or animation callback has returned.
     */
    private void detachView() {
        container.setVisibility(View.GONE);
        // Video playback stops right away, before the posted teardown runs.
        if (hasVideoView) {
            VideoView vv = (VideoView) container.findViewWithTag(true);
            vv.stopPlayback();
            vv.setVisibility(View.GONE);

        }

        if (hasWebView) {
            final WebView wv = (WebView) container.findViewWithTag(true);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        try {
                            // WebView.onPause is called by reflection and skipped when the method
                            // is absent, so the page is paused before the view is destroyed.
                            Class.forName("android.webkit.WebView").getMethod("onPause").invoke(wv, (Object[]) null);
                        } catch (NoSuchMethodException e) {
                        }
                        // The children are removed and the container is emptied before destroy(),
                        // so the WebView is detached by the time it is destroyed.
                        wv.removeAllViews();
                        wv.setVisibility(View.GONE);
                        container.removeAllViews();
                        wv.destroy();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    container.removeAllViewsInLayout();
                    container.removeAllViews();
                    // Outside the web path the bitmap is recycled once its views are gone, so that
                    // bitmap cannot be drawn again afterwards.
                    if (bitmap != null) {
                        bitmap.recycle();
                    }

                }
            });

        }

    }

    /**
     * Builds the entry animation, played by all children together with zero delay between them.
     * UP, DOWN, LEFT and RIGHT fade in over 500 ms while sliding one full own width or height into
     * place over 900 ms. FADING only fades, over 900 ms, and ZOOMIN grows from the centre. Any
     * other value returns null.
     */
    private LayoutAnimationController getAnimation(AdAnimation animationType) {

        AnimationSet set;
        Animation animation;
        LayoutAnimationController controller = null;

        switch (animationType) {
            case UP:
                set = new AnimationSet(true);
                animation = new AlphaAnimation(0.0f, 1.0f);
                animation.setDuration(500);
                set.addAnimation(animation);
                // UP starts one own height below its place (fromY 1.0) and moves up into it.
                animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);

                animation.setDuration(900);
                set.addAnimation(animation);
                controller = new LayoutAnimationController(set, 0.0f);

                break;

            case DOWN:
                set = new AnimationSet(true);
                animation = new AlphaAnimation(0.0f, 1.0f);
                animation.setDuration(500);
                set.addAnimation(animation);
                // DOWN starts one own height above (fromY -1.0) and moves down.
                animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);

                animation.setDuration(900);
                set.addAnimation(animation);
                controller = new LayoutAnimationController(set, 0.0f);
                break;

            case LEFT:
                set = new AnimationSet(true);
                animation = new AlphaAnimation(0.0f, 1.0f);
                animation.setDuration(500);
                set.addAnimation(animation);
                // LEFT starts one own width to the right and moves left into place.
                animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);

                animation.setDuration(900);
                set.addAnimation(animation);
                controller = new LayoutAnimationController(set, 0.0f);
                break;

            case RIGHT:
                set = new AnimationSet(true);
                animation = new AlphaAnimation(0.0f, 1.0f);
                animation.setDuration(500);
                set.addAnimation(animation);
                // RIGHT starts one own width to the left and moves right.
                animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);

                animation.setDuration(900);
                set.addAnimation(animation);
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
                // ZOOMIN scales both axes from 0 to 1 about the view's centre (pivot 0.5, 0.5).
                animation = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                animation.setDuration(900);
                set.addAnimation(animation);
                controller = new LayoutAnimationController(set, 0.0f);
                break;
            default:
                break;
        }
        return controller;
    }

    /**
     * Exit counterpart of getAnimation: each direction leaves the way it came in. It fades out
     * over 700 ms (500 ms for ZOOMIN) while moving or shrinking over 900 ms, and any other value
     * returns null.
     */
    private LayoutAnimationController getAnimationOut(AdAnimation animationType) {

        AnimationSet set;
        Animation animation;
        LayoutAnimationController controller = null;

        switch (animationType) {
            case UP:
                set = new AnimationSet(true);
                animation = new AlphaAnimation(1.0f, 0.0f);
                animation.setDuration(700);
                set.addAnimation(animation);
                // UP leaves downward by one own height, the reverse of its entry from below.
                animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);

                animation.setDuration(900);
                set.addAnimation(animation);
                controller = new LayoutAnimationController(set, 0.0f);

                break;

            case DOWN:
                set = new AnimationSet(true);
                animation = new AlphaAnimation(1.0f, 0.0f);
                animation.setDuration(700);
                set.addAnimation(animation);
                animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
                animation.setDuration(900);
                set.addAnimation(animation);
                controller = new LayoutAnimationController(set, 0.0f);
                break;

            case LEFT:
                set = new AnimationSet(true);
                animation = new AlphaAnimation(1.0f, 0.0f);
                animation.setDuration(700);
                set.addAnimation(animation);
                // LEFT leaves to the right by one own width, the reverse of its entry.
                animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);

                animation.setDuration(900);
                set.addAnimation(animation);
                controller = new LayoutAnimationController(set, 0.0f);
                break;

            case RIGHT:
                set = new AnimationSet(true);
                animation = new AlphaAnimation(1.0f, 0.0f);
                animation.setDuration(700);
                set.addAnimation(animation);
                animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);

                animation.setDuration(900);
                set.addAnimation(animation);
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
                // ZOOMIN shrinks to nothing about its centre.
                animation = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                animation.setDuration(900);
                set.addAnimation(animation);
                controller = new LayoutAnimationController(set, 0.0f);
                break;
            default:
                break;
        }
        return controller;
    }

}

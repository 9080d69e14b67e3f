/*
 * Plays a video ad over a full-screen WebView page that controls it through JavaScript. onCreate
 * looks up the ad by the id in the intent extras and finishes if none is found. Otherwise it loads
 * the ad page, reads the format values muted, auto_start, show_type, webview_url and zone, and
 * places a VideoView in the zone they describe. The fields below are shared with VideoJsInterface,
 * the show, hide and remove tasks and the video listeners, which read and change them after
 * onCreate. Leaving, by pausing or through the page's close action, reports an exit and finishes
 * the activity.
 */
package io.presage.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import io.presage.ads.Ad2;
import io.presage.ads.AdManager;
import io.presage.utils.DisplayUtils;

public class VideoAdActivity extends Activity
{

    static String SDK_LOG_TAG = "PRESAGE";
    static String ACTIVITY_LOG_TAG = "VideoAdActivity";
    WebView webView;
    VideoView videoView;
    MediaPlayer mediaPlayer;
    boolean muted;
    boolean autoStart;
    /**
     * Bottom margin saved while the video is pushed off screen; -1 means the video is not hidden.
     */
    int savedBottomMargin;
    /**
     * Decides how the video is revealed: DIRECT shows it at once, AUTO once the player is
     * prepared, and MANUAL only when the page calls showView.
     */
    ShowType showType;
    /**
     * Set to null once an exit has been reported, so onPause reports at most one.
     */
    Ad2 ad;

    public VideoAdActivity()
    {
        Log.i("PRESAGE", "VideoAdActivity construction");
    }

    @Override
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        FrameLayout framelayout = new FrameLayout(this);
        // -1 is MATCH_PARENT for both width and height.
        FrameLayout.LayoutParams contentparams = new FrameLayout.LayoutParams(-1, -1);
        contentparams.setMargins(0, 0, 0, 0);
        setContentView(framelayout, contentparams);
        // Starts with no saved margin; it is set further down when the video starts hidden.
        savedBottomMargin = -1;
        String advertId = getIntent().getExtras().getString("io.presage.extras.ADVERT_ID");
        Ad2 ad2 = AdManager.getInstance().getAd(advertId);
        ad = ad2;
        // Without a stored ad there is nothing to show, so the activity closes at once.
        if(ad == null)
        {
            finish();
        } else
        {
            Ad2 loadedAd = ad2;
            webView = new WebView(this);
            CookieSyncManager.createInstance(this);
            // Clears cookies, history and cache so the ad page sees no state left by an earlier
            // load; CookieSyncManager is created before CookieManager is used.
            CookieManager.getInstance().removeAllCookie();
            webView.clearHistory();
            webView.clearCache(true);
            webView.clearAnimation();
            webView.resumeTimers();
            videoView = new VideoView(this);
            videoView.setMediaController(null);
            videoView.requestFocus();
            webView.getSettings().setJavaScriptEnabled(true);
            // The first bridge, "Presage", handles actions and parameter reads, and the second,
            // "PresageVideo", controls the video.
            webView.addJavascriptInterface(new VideoAdActivity$WebViewInterface(this, this, loadedAd, loadedAd.getFormat(), loadedAd.getFormat().getParams()), "Presage");
            // Missing values fall back to defaults: not muted, auto start on, and DIRECT for a
            // missing or unknown show_type.
            Boolean mutedValue = (Boolean)loadedAd.getFormat().getValue("muted");
            if(mutedValue != null)
                muted = mutedValue.booleanValue();
            else
                muted = false;
            Boolean autoStartValue = (Boolean)loadedAd.getFormat().getValue("auto_start");
            if(autoStartValue != null)
                autoStart = autoStartValue.booleanValue();
            else
                autoStart = true;
            String showTypeValue = (String)loadedAd.getFormat().getValue("show_type");
            if(showTypeValue != null)
            {
                if(showTypeValue.equals("AUTO"))
                    showType = ShowType.AUTO;
                else
                if(showTypeValue.equals("MANUAL"))
                    showType = ShowType.MANUAL;
                else
                    showType = ShowType.DIRECT;
            } else
            {
                showType = ShowType.DIRECT;
            }
            webView.addJavascriptInterface(new VideoJsInterface(this), "PresageVideo");
            webView.loadData("", "text/html", null);
            webView.setBackgroundResource(android.R.color.transparent);
            webView.setTag("webview");
            webView.setWebChromeClient(new ConsoleChromeClient(this));
            String webviewUrl = (String)loadedAd.getFormat().getValue("webview_url");
            // A null webview_url gives a null base, so isSameOrigin is false for every link and
            // all links open outside the WebView.
            final Uri adPageUri = webviewUrl != null ? Uri.parse(webviewUrl) : null;
            // pages from the ad's own origin stay in the WebView (and keep the JS bridge),
            // any other link is handed to the system
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    Uri target = Uri.parse(url);
                    // Returning false lets the WebView load the page itself.
                    if(isSameOrigin(adPageUri, target))
                        return false;
                    try
                    {
                        startActivity(new Intent(Intent.ACTION_VIEW, target));
                    }
                    catch(ActivityNotFoundException e)
                    {
                        // With no app to open the link it is dropped, and returning true still
                        // keeps the WebView from loading it.
                        Log.w(SDK_LOG_TAG, ACTIVITY_LOG_TAG + " no activity for " + url);
                    }
                    return true;
                }
            });
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);
            webView.loadUrl(webviewUrl);
            framelayout.addView(webView, contentparams);
            // By default the video fills the frame from the top-left corner; 51 is Gravity.TOP
            // (0x30) | Gravity.LEFT (0x03).
            FrameLayout.LayoutParams layoutparams = new FrameLayout.LayoutParams(-1, -1);
            layoutparams.leftMargin = 0;
            layoutparams.topMargin = 0;
            layoutparams.gravity = 51;
            // zone is an optional map holding size, margins and gravity entries in dp; absent,
            // zero or negative values keep the defaults.
            Map zone = (Map)loadedAd.getFormat().getValue("zone");
            if(zone != null)
            {
                Map size = (Map)zone.get("size");
                if(size != null)
                {
                    Double width = (Double)size.get("width");
                    // E.g. a width of 120.6 rounds to 121 dp before it is converted to pixels.
                    if(width != null && width.doubleValue() > 0.0D)
                        layoutparams.width = DisplayUtils.dpToPx((int)Math.round(width.doubleValue()));
                    Double height = (Double)size.get("height");
                    if(height != null && height.doubleValue() > 0.0D)
                        layoutparams.height = DisplayUtils.dpToPx((int)Math.round(height.doubleValue()));
                }
                Map margins = (Map)zone.get("margins");
                if(margins != null)
                {
                    Double left = (Double)margins.get("left");
                    if(left != null && left.doubleValue() > 0.0D)
                        layoutparams.leftMargin = DisplayUtils.dpToPx((int)Math.round(left.doubleValue()));
                    Double top = ((Double)margins.get("top"));
                    if(top != null && top.doubleValue() > 0.0D)
                        layoutparams.topMargin = DisplayUtils.dpToPx((int)Math.round(top.doubleValue()));
                    Double right = ((Double)margins.get("right"));
                    if(right != null && right.doubleValue() > 0.0D)
                        layoutparams.rightMargin = DisplayUtils.dpToPx((int)Math.round(right.doubleValue()));
                    Double bottom = ((Double)margins.get("bottom"));
                    if(bottom != null && bottom.doubleValue() > 0.0D)
                        layoutparams.bottomMargin = DisplayUtils.dpToPx((int)Math.round(bottom.doubleValue()));
                }
                ArrayList gravities = (ArrayList)zone.get("gravity");
                if(gravities != null)
                {
                    // A gravity list replaces the default: flags start from 0 and each known token
                    // is ORed in, unknown tokens are skipped, and an empty list leaves 0.
                    layoutparams.gravity = 0;
                    Iterator iterator = gravities.iterator();
                    do
                    {
                        if(!iterator.hasNext())
                            break;
                        String gravityValue = (String)iterator.next();
                        // E.g. ["bottom", "right"] gives 0x50 | 0x05 = 0x55, which is
                        // bottom-right.
                        if(gravityValue.equals("top"))
                            layoutparams.gravity = 0x30 | layoutparams.gravity;
                        else
                        if(gravityValue.equals("left"))
                            layoutparams.gravity = 3 | layoutparams.gravity;
                        else
                        if(gravityValue.equals("bottom"))
                            layoutparams.gravity = 0x50 | layoutparams.gravity;
                        else
                        if(gravityValue.equals("right"))
                            layoutparams.gravity = 5 | layoutparams.gravity;
                        else
                        if(gravityValue.equals("center"))
                            layoutparams.gravity = layoutparams.gravity | 0x11;
                        else
                        if(gravityValue.equals("center_horizontal"))
                            layoutparams.gravity = 1 | layoutparams.gravity;
                        else
                        if(gravityValue.equals("center_vertical"))
                            layoutparams.gravity = 0x10 | layoutparams.gravity;
                    } while(true);
                }
            }
            // the video starts hidden (pushed off screen) unless it is shown directly
            if(showType != ShowType.DIRECT)
            {
                // The real margin is saved for ShowVideoTask or VideoPreparedListener to restore.
                savedBottomMargin = layoutparams.bottomMargin;
                layoutparams.bottomMargin = -99999;
            }
            // These listeners get this activity and act on its fields when playback events arrive;
            // VideoPreparedListener stores the MediaPlayer that mute uses.
            videoView.setOnPreparedListener(new VideoPreparedListener(this));
            videoView.setOnErrorListener(new VideoErrorListener(this));
            videoView.setOnCompletionListener(new VideoCompletionListener(this));
            String videoUrl = loadedAd.getData().getString("video_url");
            Uri uri;
            // A null or empty video_url means there is no video: the VideoView is never added, and
            // the page is told through VideoCallback.error().
            if(videoUrl == null || videoUrl.length() == 0)
                uri = null;
            else
                uri = Uri.parse(videoUrl);
            if(uri != null)
            {
                videoView.setVideoURI(uri);
                framelayout.addView(videoView, layoutparams);
            } else
            {
                webView.loadUrl("javascript:VideoCallback.error();");
            }
            // Both events are reported whether or not a video URL was found.
            loadedAd.reportEvent("loaded");
            loadedAd.reportEvent("shown");
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Any pause, such as switching apps, ends the ad: if no exit has been reported yet it is
        // reported as "cancel", and then the activity finishes.
        if(ad != null)
        {
            ad.reportExit("cancel");
            ad = null;
        }
        finish();
    }

    /**
     * Back is ignored, so once the ad is shown the activity ends only through the page's close or
     * cancel actions or by pausing.
     */
    @Override
    public void onBackPressed()
    {
    }

    /**
     * Same origin means the same scheme and host, ignoring case, and the same port. getPort() is
     * -1 when no port is written, so an address without a port and the same address with :80 do
     * not match.
     */
    private static boolean isSameOrigin(Uri base, Uri target)
    {
        if(base == null || target == null || base.getScheme() == null || base.getHost() == null)
            return false;
        return base.getScheme().equalsIgnoreCase(target.getScheme())
                && base.getHost().equalsIgnoreCase(target.getHost())
                && base.getPort() == target.getPort();
    }

}

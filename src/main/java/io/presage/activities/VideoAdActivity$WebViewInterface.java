/*
 * Bridge exposed to the ad page as the JavaScript object "Presage", so the page can send actions
 * and read ad parameters. Its methods run on a WebView thread, not on the UI thread.
 */
package io.presage.activities;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;

import io.presage.ads.Ad2;
import io.presage.formats.AdFormat;
import io.presage.params.AdParams;
import shared_presage.com.google.gson.Gson;

public class VideoAdActivity$WebViewInterface
{

    private Activity mActivity;
    private Ad2 mAd;
    private AdParams mParams;
    private AdFormat mFormat;
    final VideoAdActivity videoAdActivity;

    public VideoAdActivity$WebViewInterface(VideoAdActivity videoadactivity, Activity activity, Ad2 ad, AdFormat adformat, AdParams adparams)
    {
        videoAdActivity = videoadactivity;
        mActivity = activity;
        mAd = ad;
        mFormat = adformat;
        mParams = adparams;
    }

    @JavascriptInterface
    public void sendAction(String s)
    {
        Log.i(VideoAdActivity.SDK_LOG_TAG, (new StringBuilder()).append(VideoAdActivity.ACTIVITY_LOG_TAG).append("sendAction: ").append(s).toString());
        // "close" and "cancel" end the ad, and any other action goes to the format's action
        // handler.
        if(!s.equals("close") && !s.equals("cancel"))
        {
            mFormat.getActionHandler().handleAction(s);
        } else
        {
            if(s.equals("close"))
            {
                mAd.reportExit("close");
                // Clearing ad first stops onPause from reporting a second exit as "cancel". A
                // plain "cancel" leaves ad set, so onPause reports that exit.
                videoAdActivity.ad = null;
                Intent intent = new Intent("android.intent.action.MAIN");
                intent.addCategory("android.intent.category.HOME");
                // 0x10000000 is FLAG_ACTIVITY_NEW_TASK, and the intent opens the home screen.
                intent.setFlags(0x10000000);
                mActivity.startActivity(intent);
            }
            mActivity.finish();
        }
    }

    @JavascriptInterface
    public String param(String s)
    {
        // Serialises the named parameter to JSON with Gson, e.g. a map becomes a JSON object.
        return new Gson().toJson(mParams.get(s)).toString();
    }

    @JavascriptInterface
    public String stringParam(String s)
    {
        return mParams.get(s).toString();
    }
}

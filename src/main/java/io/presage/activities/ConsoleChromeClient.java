/*
 * Sends JavaScript console messages from a WebView to the Android debug log, prefixed with the
 * video ad activity's tag.
 */
package io.presage.activities;

import android.util.Log;
import android.webkit.WebChromeClient;

final class ConsoleChromeClient extends WebChromeClient
{

    final VideoAdActivity activity;

    public ConsoleChromeClient(VideoAdActivity videoadactivity)
    {
        super();
        activity = videoadactivity;
    }

    @Override
    public final void onConsoleMessage(String s, int i, String s1)
    {
        // The message logs as "<activity tag> text -- From line N of source" under the SDK log
        // tag.
        Log.d(VideoAdActivity.SDK_LOG_TAG, (new StringBuilder()).append(VideoAdActivity.ACTIVITY_LOG_TAG).append(" ").append(s).append(" -- From line ").append(i).append(" of ").append(s1).toString());
    }
}

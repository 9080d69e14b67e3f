/*
 * Reports a MediaPlayer error to the activity's web page by running VideoCallback.error() in its
 * WebView.
 */
package io.presage.activities;

import android.media.MediaPlayer;

final class VideoErrorListener
    implements android.media.MediaPlayer.OnErrorListener
{

    final VideoAdActivity activity;

    VideoErrorListener(VideoAdActivity videoadactivity)
    {
        activity = videoadactivity;
    }

    @Override
    public final boolean onError(MediaPlayer mediaplayer, int what, int extra)
    {
        activity.webView.loadUrl("javascript:VideoCallback.error();");
        // Returning true marks the error as handled, so MediaPlayer does not also call its
        // completion listener.
        return true;
    }
}

/*
 * Tells the activity's web page that playback finished by running VideoCallback.completed() in its
 * WebView, which must exist when playback ends.
 */
package io.presage.activities;

import android.media.MediaPlayer;

final class VideoCompletionListener
    implements android.media.MediaPlayer.OnCompletionListener
{

    final VideoAdActivity activity;

    VideoCompletionListener(VideoAdActivity videoadactivity)
    {
        activity = videoadactivity;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaplayer)
    {
        activity.webView.loadUrl("javascript:VideoCallback.completed();");
    }
}

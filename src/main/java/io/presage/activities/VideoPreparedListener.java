/*
 * Runs once the ad video is prepared. It keeps the MediaPlayer for later mute calls and applies
 * the muted setting. It reveals the video when the show type is AUTO, starts it when autoStart is
 * set, and tells the page through VideoCallback.prepared().
 */
package io.presage.activities;

import android.media.MediaPlayer;

final class VideoPreparedListener
    implements android.media.MediaPlayer.OnPreparedListener
{

    final VideoAdActivity activity;

    VideoPreparedListener(VideoAdActivity videoadactivity)
    {
        activity = videoadactivity;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaplayer)
    {
        activity.mediaPlayer = mediaplayer;
        if(!activity.muted)
            activity.mediaPlayer.setVolume(1.0F, 1.0F);
        else
            activity.mediaPlayer.setVolume(0.0F, 0.0F);
        if(activity.showType == ShowType.AUTO)
        {
            android.widget.FrameLayout.LayoutParams layoutparams = (android.widget.FrameLayout.LayoutParams)activity.videoView.getLayoutParams();
            // Restores the margin saved in onCreate, which undoes the off-screen position, and
            // marks that no margin is saved.
            layoutparams.bottomMargin = activity.savedBottomMargin;
            activity.videoView.setLayoutParams(layoutparams);
            activity.savedBottomMargin = -1;
        }
        if(activity.autoStart)
            activity.videoView.start();
        activity.webView.loadUrl("javascript:VideoCallback.prepared();");
    }
}

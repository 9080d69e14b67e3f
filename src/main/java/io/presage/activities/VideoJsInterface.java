/*
 * Bridge exposed to the ad page as "PresageVideo", through which the page plays, pauses, stops,
 * mutes, hides, shows or removes the activity's ad video. Playback calls act on the VideoView
 * directly. Layout changes are posted with runOnUiThread, because these methods are called off the
 * UI thread. Calls made before the player is prepared, or after the video is removed, find null
 * fields and only log or do nothing.
 */
package io.presage.activities;

import android.util.Log;
import android.webkit.JavascriptInterface;

public final class VideoJsInterface
{

    private static final String ACTION_FULL_SCREEN = "full screen";
    private static final String ACTION_HIDE_VIDEO = "hide video";
    private static final String ACTION_MUTE = "mute";
    private static final String ACTION_PAUSE = "pause";
    private static final String ACTION_PLAY = "play";
    private static final String ACTION_REMOVE_VIDEO = "remove video";
    private static final String ACTION_SHOW_VIDEO = "show video";
    private static final String ACTION_STOP = "stop";
    final VideoAdActivity activity;

    public VideoJsInterface(VideoAdActivity videoadactivity)
    {
        super();
        activity = videoadactivity;
    }

    @JavascriptInterface
    public final void play()
    {
        if(activity.videoView != null && !activity.videoView.isPlaying())
            activity.videoView.start();
        logAction("play");
    }

    @JavascriptInterface
    public final void playPause()
    {
        // Works as a toggle: it starts a stopped or paused video, and otherwise pauses it if it
        // can; with no video nothing is logged.
        if(activity.videoView != null && !activity.videoView.isPlaying())
        {
            activity.videoView.start();
            logAction("play");
        } else
        if(activity.videoView != null && activity.videoView.canPause())
        {
            activity.videoView.pause();
            logAction("pause");
        }
    }

    @JavascriptInterface
    public final void pause()
    {
        if(activity.videoView != null && activity.videoView.isPlaying() && activity.videoView.canPause())
            activity.videoView.pause();
        logAction("pause");
    }

    @JavascriptInterface
    public final void stop()
    {
        // Rewinds to the start only when the video is playing and can both pause and seek back;
        // otherwise the action is only logged.
        if(activity.videoView != null && activity.videoView.isPlaying() && activity.videoView.canPause() && activity.videoView.canSeekBackward())
        {
            activity.videoView.pause();
            activity.videoView.seekTo(0);
        }
        logAction("stop");
    }

    @JavascriptInterface
    public final void removeVideo()
    {
        activity.runOnUiThread(new RemoveVideoTask(this));
    }

    @JavascriptInterface
    public final void showView()
    {
        activity.runOnUiThread(new ShowVideoTask(this));
    }

    @JavascriptInterface
    public final void hideView()
    {
        activity.runOnUiThread(new HideVideoTask(this));
    }

    @JavascriptInterface
    public final void mute()
    {
        logAction("mute");
        // mediaPlayer is set in onPrepared, so before that this call logs but neither changes the
        // volume nor flips muted.
        if(activity.mediaPlayer != null)
        {
            if(activity.muted)
                activity.mediaPlayer.setVolume(1.0F, 1.0F);
            else
                activity.mediaPlayer.setVolume(0.0F, 0.0F);
            // E.g. with muted false, the volume becomes 0 and muted turns true; the next call sets
            // the volume to 1 and muted back to false.
            activity.muted = !activity.muted;
        }
    }

    @JavascriptInterface
    public final void fullScreen()
    {
        logAction("full screen");
    }

    final void logAction(String s)
    {
        Log.i(VideoAdActivity.SDK_LOG_TAG, (new StringBuilder()).append(VideoAdActivity.ACTIVITY_LOG_TAG).append(" video : ").append(s).toString());
    }
}

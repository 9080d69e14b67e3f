/*
 * Detaches the ad video on the UI thread: stops playback, removes the VideoView from its parent
 * and clears the activity's view and player references.
 */
package io.presage.activities;

import android.view.ViewGroup;

final class RemoveVideoTask
    implements Runnable
{

    final VideoJsInterface jsInterface;

    RemoveVideoTask(VideoJsInterface videojsinterface)
    {
        jsInterface = videojsinterface;
    }

    @Override
    public final void run()
    {
        if(jsInterface.activity.videoView != null)
        {
            ViewGroup viewgroup = (ViewGroup)jsInterface.activity.videoView.getParent();
            if(viewgroup != null)
            {
                jsInterface.activity.videoView.stopPlayback();
                viewgroup.removeView(jsInterface.activity.videoView);
                // With both fields null, later play, mute or show calls fail their null checks and
                // only log.
                jsInterface.activity.videoView = null;
                jsInterface.activity.mediaPlayer = null;
            }
        }
        jsInterface.logAction("remove video");
    }
}

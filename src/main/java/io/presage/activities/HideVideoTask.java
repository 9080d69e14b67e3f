/*
 * Hides the ad video on the UI thread by setting its bottom margin to -99999, after saving the
 * real margin in the activity so that ShowVideoTask or VideoPreparedListener can restore it.
 */
package io.presage.activities;

final class HideVideoTask
    implements Runnable
{

    final VideoJsInterface jsInterface;

    HideVideoTask(VideoJsInterface videojsinterface)
    {
        jsInterface = videojsinterface;
    }

    @Override
    public final void run()
    {
        VideoAdActivity videoadactivity = jsInterface.activity;
        // A savedBottomMargin of -1 means no margin is saved, so a second hide cannot overwrite
        // the saved value with -99999.
        if(videoadactivity.videoView != null && videoadactivity.savedBottomMargin == -1)
        {
            android.widget.FrameLayout.LayoutParams layoutparams = (android.widget.FrameLayout.LayoutParams)videoadactivity.videoView.getLayoutParams();
            videoadactivity.savedBottomMargin = layoutparams.bottomMargin;
            layoutparams.bottomMargin = -99999;
            videoadactivity.videoView.setLayoutParams(layoutparams);
        }
        jsInterface.logAction("hide video");
    }
}

/*
 * Undoes HideVideoTask on the UI thread: puts the saved bottom margin back on the video and resets
 * savedBottomMargin to -1, so a second show only logs.
 */
package io.presage.activities;

final class ShowVideoTask
    implements Runnable
{

    final VideoJsInterface jsInterface;

    ShowVideoTask(VideoJsInterface videojsinterface)
    {
        jsInterface = videojsinterface;
    }

    @Override
    public final void run()
    {
        VideoAdActivity videoadactivity = jsInterface.activity;
        if(videoadactivity.videoView != null && videoadactivity.savedBottomMargin != -1)
        {
            // The cast holds because onCreate adds the VideoView to a FrameLayout.
            android.widget.FrameLayout.LayoutParams layoutparams = (android.widget.FrameLayout.LayoutParams)videoadactivity.videoView.getLayoutParams();
            layoutparams.bottomMargin = videoadactivity.savedBottomMargin;
            videoadactivity.videoView.setLayoutParams(layoutparams);
            videoadactivity.savedBottomMargin = -1;
        }
        jsInterface.logAction("show video");
    }
}

/*
 * Passes video size changes from DualVideoView to a PipAspectRatioRunnable. runOnUiThread runs it
 * at once on the UI thread and posts it from any other thread.
 */
package com.gallalio.android.fuav;

import com.gallalio.android.fuav.HttpVideoView.VideoSizeListener;

final class VideoSizeCallback implements VideoSizeListener {
    final MainActivity activity;

    VideoSizeCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onVideoSizeChanged(final int width, final int height) {
	    activity.runOnUiThread(new PipAspectRatioRunnable(this, width, height));
    }
}

/*
 * Passes video size changes from the DualVideoView to a new SizeUpdateTask, height before width,
 * and hands that task to com.serenegiant.utils.f.a.
 */
package com.gallalio.android.FloatWindow;

import com.gallalio.android.fuav.HttpVideoView.VideoSizeListener;

final class LayoutSizeListener implements VideoSizeListener {
    final FloatingLayout layout;

    LayoutSizeListener(FloatingLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void onVideoSizeChanged(int width, int height) {
        com.serenegiant.utils.f.a(new SizeUpdateTask(this, height, width));
    }
}

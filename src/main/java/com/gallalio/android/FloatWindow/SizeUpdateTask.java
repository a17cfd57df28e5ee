/*
 * Applies a new video size to the overlay: it sets aspectRatio to height over width and resizes
 * the window through applyScale.
 */
package com.gallalio.android.FloatWindow;

final class SizeUpdateTask implements Runnable {
    private final LayoutSizeListener owner;
    private final int videoHeight;
    private final int videoWidth;

    SizeUpdateTask(LayoutSizeListener owner, int videoHeight, int videoWidth) {
        this.owner = owner;
        this.videoHeight = videoHeight;
        this.videoWidth = videoWidth;
    }

    @Override
    public final void run() {
        // The float cast avoids integer division: 1280 x 720 gives 0.5625, and at scale 1 the
        // window becomes 640 x 360.
        owner.layout.aspectRatio = (float) videoHeight / videoWidth;
        owner.layout.applyScale();
    }
}

/*
 * A Runnable that requests a new layout of the surface. setVideoSize hands one off when the aspect
 * ratio changes, so onMeasure runs again.
 */
package com.gallalio.android.fuav.HttpVideoView;

final class RequestLayoutRunnable implements Runnable {
    final GLHttpVideoSurface surface;

    RequestLayoutRunnable(GLHttpVideoSurface surface) {
        this.surface = surface;
    }

    @Override
    public final void run() {
        surface.requestLayout();
    }
}

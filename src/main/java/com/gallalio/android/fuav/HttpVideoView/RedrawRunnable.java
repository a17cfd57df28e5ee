/*
 * A Runnable that calls the surface's f method; resetTransform hands one off after loading the
 * blank frame.
 */
package com.gallalio.android.fuav.HttpVideoView;

final class RedrawRunnable implements Runnable {
    final GLHttpVideoSurface surface;

    RedrawRunnable(GLHttpVideoSurface surface) {
        this.surface = surface;
    }

    @Override
    public final void run() {
        surface.f();
    }
}

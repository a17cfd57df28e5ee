/*
 * Keeps a Surface for the DualTextureView's right texture registered with its renderer. A new
 * Surface is made and added when the texture becomes available, and it is removed and released
 * when the texture is destroyed, keyed by the Surface's hashCode.
 */
package com.gallalio.android.fuav;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

final class DualTextureListener implements TextureView.SurfaceTextureListener {
    final DualTextureView view;

    DualTextureListener(DualTextureView dv) {
        view = dv;
    }

    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture tex, int w, int h) {
        // Any older surface is released before it is replaced.
        if (view.rightSurface != null) view.rightSurface.release();
        // The surface wraps rightTexture's own SurfaceTexture, not the tex argument.
        view.rightSurface = new Surface(view.rightTexture.getSurfaceTexture());
        if (view.renderer != null) {
            view.renderer.addSurface(view.rightSurface.hashCode(), view.rightSurface);
        }
    }

    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture tex) {
        if (view.rightSurface != null && view.renderer != null) {
            view.renderer.removeSurface(view.rightSurface.hashCode());
        }
        if (view.rightSurface != null) {
            view.rightSurface.release();
            view.rightSurface = null;
        }
        // Returning true lets TextureView release the SurfaceTexture itself once this returns.
        return true;
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture tex, int w, int h) {}

    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture tex) {}
}

/*
 * Releases the shared previewSurface when textureView's SurfaceTexture is destroyed, so that no
 * Surface stays wrapped around a dead texture; the other callbacks do nothing.
 */
package com.gallalio.android.FloatWindow;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

final class SurfaceReleaseListener implements TextureView.SurfaceTextureListener {
    private final FloatingLayout layout;

    SurfaceReleaseListener(FloatingLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (layout.previewSurface != null) {
            layout.previewSurface.release();
            layout.previewSurface = null;
        }
        // Returning true tells TextureView to release the SurfaceTexture itself.
        return true;
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}

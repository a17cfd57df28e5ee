/*
 * Keeps a DualTextureView's left Surface in step with its leftTexture. A new Surface is created
 * and registered with the renderer when the texture becomes available, and it is unregistered and
 * released when the texture is destroyed. The renderer keys the surface by its hashCode, so the
 * same Surface object is used to add and to remove it.
 */
package com.gallalio.android.fuav;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

final class TextureSurfaceListener implements TextureView.SurfaceTextureListener {
    final DualTextureView textureView;

    TextureSurfaceListener(DualTextureView textureView) {
        this.textureView = textureView;
    }

    @Override
    public final void onSurfaceTextureAvailable(final SurfaceTexture surface, final int width, final int height) {
        if (textureView.leftSurface != null) {
            // Any Surface from an earlier texture is released before it is replaced.
            textureView.leftSurface.release();
        }

        textureView.leftSurface = new Surface(textureView.leftTexture.getSurfaceTexture());
        if (textureView.renderer != null) {
            // With no renderer yet the Surface is only stored.
            textureView.renderer.addSurface(textureView.leftSurface.hashCode(), textureView.leftSurface);
        }
    }


    @Override
    public final boolean onSurfaceTextureDestroyed(final SurfaceTexture surface) {
        if (textureView.leftSurface != null && textureView.renderer != null) {
            // The Surface leaves the renderer before it is released.
            textureView.renderer.removeSurface(textureView.leftSurface.hashCode());
        }

        if (textureView.leftSurface != null) {
            textureView.leftSurface.release();
            textureView.leftSurface = null;
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public final void onSurfaceTextureSizeChanged(final SurfaceTexture surface, final int width, final int height) {

    }

    @Override
    public final void onSurfaceTextureUpdated(final SurfaceTexture surface) {

    }
}

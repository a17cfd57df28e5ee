/*
 * Surface texture listener that acts only on destruction, where it releases the activity's
 * previewSurface and clears the field. The other three callbacks do nothing.
 */
package com.gallalio.android.fuav;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

final class MainSurfaceTextureListener implements TextureView.SurfaceTextureListener {
    final MainActivity activity;

    MainSurfaceTextureListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    /**
     * Clearing the field stops later code from using a released surface. Returning true lets
     * TextureView release the SurfaceTexture itself.
     */
    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (activity.previewSurface != null) {
            activity.previewSurface.release();
            activity.previewSurface = null;
        }
        return true;
    }

	@Override
	public final void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

	}
}

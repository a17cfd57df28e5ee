/*
 * Applies pinch gestures to a GLHttpVideoSurface by writing its scale, offset and touchMode fields
 * directly.
 */
package com.gallalio.android.fuav.HttpVideoView;

import android.view.ScaleGestureDetector;

final class PinchZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    final GLHttpVideoSurface surface;

    PinchZoomListener(GLHttpVideoSurface surface) {
        this.surface = surface;
    }

    /**
     * The scale is multiplied by the gesture factor and clamped to the surface's range, so 6 * 1.5
     * = 9 is cut to 7. At 1 or below, the offset is cleared because handleTouch stops panning
     * there.
     */
    @Override
    public final boolean onScale(ScaleGestureDetector detector) {
        surface.scale *= detector.getScaleFactor();
        surface.scale = Math.max(surface.minScale, Math.min(surface.scale, surface.maxScale));
        if(surface.scale <= 1.0f) {
            surface.offsetX = 0.0f;
            surface.offsetY = 0.0f;
            surface.renderer.setOffset(0.0f,0.0f);
        }
        surface.renderer.setZoom(surface.scale);
        surface.f();
        return true;
    }

    @Override
    public final boolean onScaleBegin(ScaleGestureDetector detector) {
        surface.touchMode = 2;
        return true;
    }
}

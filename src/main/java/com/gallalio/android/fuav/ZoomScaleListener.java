/*
 * Turns pinch gestures into zoom on a ZoomableTextureView by updating its currentScale, pan limits
 * and transform matrix. Each gesture begins by recomputing the view's maximum zoom. Each scale
 * step clamps the scale to minScale..maxScale and posts only the ratio actually applied.
 */
package com.gallalio.android.fuav;

import android.view.ScaleGestureDetector;

final class ZoomScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    final ZoomableTextureView view;

    ZoomScaleListener(ZoomableTextureView tv) {
        view = tv;
    }

    @Override
    public final boolean onScale(ScaleGestureDetector detector) {
        float factor = detector.getScaleFactor();
        float prevScale = view.currentScale;
        view.currentScale *= factor;
        // When clamped, factor becomes the ratio still available. For example, scale 3.5 with max
        // 4 and factor 1.5 gives 5.25, which is clamped to 4, so factor becomes 4/3.5, about 1.14.
        if (view.currentScale > view.maxScale) {
            view.currentScale = view.maxScale;
            factor = view.maxScale / prevScale;
        } else if (view.currentScale < view.minScale) {
            view.currentScale = view.minScale;
            factor = view.minScale / prevScale;
        }
        // Pan limits are how far zoomed content overflows the view, e.g. a width of 1000 at scale
        // 2 allows 1000 px.
        view.panLimitX = view.getWidth() * view.currentScale - view.getWidth();
        view.panLimitY = view.getHeight() * view.currentScale - view.getHeight();
        if (view.currentScale >= 1.0F) {
            view.transformMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
            // Zooming out around the focus point can pull an edge inside the view, so the
            // translation is pulled back into -panLimit..0 on each axis.
            if (factor < 1.0F) {
                view.transformMatrix.getValues(view.matrixValues);
                // Indices 2 and 5 of the matrix values are the x and y translation.
                float tx = view.matrixValues[2];
                float ty = view.matrixValues[5];
                // With zero width the limits are meaningless, so no correction is made.
                if (view.getWidth() > 0) {
                    if (ty < -view.panLimitY) {
                        view.transformMatrix.postTranslate(0.0F, -(ty + view.panLimitY));
                    } else if (ty > 0.0F) {
                        view.transformMatrix.postTranslate(0.0F, -ty);
                    }
                    if (tx < -view.panLimitX) {
                        view.transformMatrix.postTranslate(-(tx + view.panLimitX), 0.0F);
                    } else if (tx > 0.0F) {
                        view.transformMatrix.postTranslate(-tx, 0.0F);
                    }
                }
            }
        } else {
            // Below scale 1, the image is scaled about the view centre with no pan correction.
            view.transformMatrix.postScale(factor, factor, view.getWidth() / 2, view.getHeight() / 2);
        }
        return true;
    }

    @Override
    public final boolean onScaleBegin(ScaleGestureDetector detector) {
        // The maximum zoom is recomputed at the start of each gesture, before any onScale step
        // uses it.
        view.resetMaxZoom();
        return true;
    }
}

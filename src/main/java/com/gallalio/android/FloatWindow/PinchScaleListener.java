/*
 * Resizes the overlay during a pinch: it multiplies the layout's scale by each step's factor,
 * clamps it and applies the new width and height.
 */
package com.gallalio.android.FloatWindow;

import android.graphics.Point;
import android.view.ScaleGestureDetector;

final class PinchScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    private final FloatingLayout layout;

    PinchScaleListener(FloatingLayout layout) {
        this.layout = layout;
    }

    @Override
    public final boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning true lets the detector go on to deliver onScale calls.
        return true;
    }

    @Override
    public final boolean onScale(ScaleGestureDetector detector) {
        Point outSize = new Point();
        layout.windowManager.getDefaultDisplay().getSize(outSize);
        // The largest scale at which the window still fits the display. Example: a 1080 x 1920
        // display with ratio 0.75 gives min(1.6875, 4.0) = 1.6875; the floor is 1, the 640-pixel
        // base.
        float maxScale = Math.min((float)outSize.x / 640.0f, (float)outSize.y / (640.0f * layout.aspectRatio));
        layout.scale *= detector.getScaleFactor();
        if (layout.scale > maxScale) {
            layout.scale = maxScale;
        } else if (layout.scale < 1.0f) {
            layout.scale = 1.0f;
        }
        layout.layoutParams.width = (int)(640.0f * layout.scale);
        layout.layoutParams.height = (int)(640.0f * layout.scale * layout.aspectRatio);
        layout.windowManager.updateViewLayout(layout, layout.layoutParams);
        return true;
    }
}

/*
 * Shows video in an aspect-ratio texture view that can be zoomed by pinching and moved by
 * dragging, both by changing the view's transform matrix. The owner must pass touch events to
 * handleTouchEvent, which gives each event to a ScaleGestureDetector with a ZoomScaleListener and
 * then uses it for panning. Panning keeps the translation on each axis between -panLimit and 0.
 */
package com.gallalio.android.fuav;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class ZoomableTextureView extends AspectRatioTextureView {

    /**
     * Largest left and up translation, as positive values; the translation on each axis stays
     * within -limit to 0.
     */
    float panLimitX, panLimitY;
    float maxScale = 7.0f;
    float minScale = 1.0f;
    float currentScale = 1.0f;
    /**
     * 0 means no drag and 1 a drag started by a touch; a move also pans in mode 2.
     */
    int touchMode = 0; // Default mode is 0, set to 1 for pan
    Matrix transformMatrix = new Matrix();
    float[] matrixValues = new float[9];
    private final Context context;
    private ScaleGestureDetector scaleDetector;
    private PointF lastTouch = new PointF();
    private PointF startTouch = new PointF();

    public ZoomableTextureView(Context context) {
        super(context);
        this.context = context;
        setupGestureDetector();
    }

    public ZoomableTextureView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setupGestureDetector();
    }

    public ZoomableTextureView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        setupGestureDetector();
    }

    private void setupGestureDetector() {
        scaleDetector = new ScaleGestureDetector(context, new ZoomScaleListener(this));
    }


    public final void resetMaxZoom() {
        // Lowers the upper bound to 1.0, the same as the default minScale.
        this.maxScale = 1.0f;
    }

    public final void setMinZoomOut() {
        // With minScale at 0.2, a drag passes the mode check at scales between 0.2 and 1, but the
        // scale-at-least-1 check still blocks panning there.
        this.minScale = 0.2f;
    }

    @Override
    public void onRestoreInstanceState(final Parcelable state) {
        // Unwraps the Bundle made by onSaveInstanceState; zoom and pan are not saved, so they keep
        // the values the fields start with.
        super.onRestoreInstanceState(state instanceof Bundle ? ((Bundle) state).getParcelable("superState") : state);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Bundle bundle = new Bundle();
        bundle.putParcelable("superState", super.onSaveInstanceState());
        return bundle;
    }

    @Override
    public final void setAspectRatio(final double ratio) {
        super.setAspectRatio(ratio);
        this.currentScale = 1.0f;
        this.transformMatrix.setTranslate(0.0f, 0.0f);
        // Matrix.setScale replaces the whole matrix, so each new aspect ratio starts at scale 1
        // with no translation.
        this.transformMatrix.setScale(this.currentScale, this.currentScale);
        this.setTransform(this.transformMatrix);
        this.invalidate();
    }


    public final void handleTouchEvent(final MotionEvent ev) {
        this.scaleDetector.onTouchEvent(ev);
        transformMatrix.getValues(matrixValues);

        // Indices 2 and 5 are the matrix's x and y translation, MTRANS_X and MTRANS_Y.
        final float x = matrixValues[2];
        final float y = matrixValues[5];
        final PointF currentPoint = new PointF(ev.getX(), ev.getY());
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger resets the drag anchor to the first pointer's position, so the
                // next move does not jump.
                lastTouch.set(ev.getX(), ev.getY());
                startTouch.set(lastTouch);
                touchMode = 1;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                touchMode = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == 2 || (touchMode == 1 && currentScale > minScale)) {
                    if (currentScale >= 1.0f) {
                        float deltaX = currentPoint.x - lastTouch.x;
                        float deltaY = currentPoint.y - lastTouch.y;
                        // Example: with panLimitY 200, y -180 and a move of -40, y+deltaY is -220,
                        // so deltaY becomes -20 and y stops at -200; with y -50 and a move of +80,
                        // deltaY becomes 50 and y stops at 0.
                        if (y + deltaY > 0) {
                            deltaY = -y;
                        } else if (y + deltaY < -panLimitY) {
                            deltaY = -(y + panLimitY);
                        } if (x + deltaX > 0) {
                            deltaX = -x;
                        } else if (x + deltaX < -panLimitX) {
                            deltaX = -(x + panLimitX);
                        }
                        transformMatrix.postTranslate(deltaX, deltaY);
                        // The anchor moves only when a pan is applied.
                        lastTouch.set(currentPoint.x, currentPoint.y);
                    }
                }
                break;
        }

        // The transform is applied and the view redrawn after every event, including those that
        // changed nothing.
        setTransform(transformMatrix);
        invalidate();
        Log.w("Zoom", ev.toString());
    }
}

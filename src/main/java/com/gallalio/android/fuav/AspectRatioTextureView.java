/*
 * Keeps a TextureView's content area at a width-to-height ratio set by the caller. setAspectRatio
 * stores the ratio and requests a layout pass. onMeasure then shrinks one side of the offered size
 * so the area inside the padding matches that ratio, and passes exact specs on to TextureView.
 */
package com.gallalio.android.fuav;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

public class AspectRatioTextureView extends TextureView {
    /**
     * A negative value means no ratio has been set yet; onMeasure leaves the parent's specs
     * untouched for any value at or below zero, and setAspectRatio accepts zero but not negatives.
     */
    private double aspectRatio = -1.0;

    public AspectRatioTextureView(Context context) {
        super(context);
    }

    public AspectRatioTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAspectRatio(double ratio) {
        if (ratio < 0) throw new IllegalArgumentException();
        // A new layout is requested only when the ratio really changes, so setting the same ratio
        // again causes no remeasure.
        if (aspectRatio != ratio) {
            aspectRatio = ratio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (aspectRatio > 0) {
            int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
            int originalHeight = MeasureSpec.getSize(heightMeasureSpec);
            int horizontalPadding = getPaddingLeft() + getPaddingRight();
            int verticalPadding = getPaddingTop() + getPaddingBottom();
            originalWidth -= horizontalPadding;
            originalHeight -= verticalPadding;
            double viewAspectRatio = (double) originalWidth / originalHeight;
            // This is the target ratio divided by the available ratio, minus one: a 16:9 target
            // (about 1.778) in a 1000x1000 box gives about 0.778, which is positive, so the box is
            // too tall.
            double aspectDifference = aspectRatio / viewAspectRatio - 1;
            // Differences within one percent are ignored, so rounding noise never triggers a
            // resize.
            if (Math.abs(aspectDifference) > 0.01) {
                if (aspectDifference > 0) {
                    // When the box is too tall, the width is kept and the height shrinks: 1000 /
                    // 1.778 truncates to 562.
                    originalHeight = (int) (originalWidth / aspectRatio);
                } else {
                    // When the box is too wide, the height is kept and the width shrinks to height
                    // times ratio.
                    originalWidth = (int) (originalHeight * aspectRatio);
                }
                // Padding is added back so the exact specs cover the whole view, not only its
                // content area.
                originalWidth += horizontalPadding;
                originalHeight += verticalPadding;
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(originalWidth, MeasureSpec.EXACTLY);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(originalHeight, MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}

/*
 * A texture-backed GL view that draws video through a GLVideoRenderer and applies pinch zoom and
 * drag panning to it. Each touch goes first to a ScaleGestureDetector, whose PinchZoomListener
 * writes scale, offsets and touchMode straight into this view's fields. handleTouch then pans and
 * clamps the offset. setVideoSize stores the video size and aspect ratio, and onMeasure trims one
 * side of the content box to keep that ratio. setupRenderer has to run before resetTransform or
 * any touch handling, because both use the renderer it creates.
 */
package com.gallalio.android.fuav.HttpVideoView;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.Arrays;

import minus.android.support.opengl.GLTextureView;

public class GLHttpVideoSurface extends GLTextureView {
    GLVideoRenderer renderer;

    /**
     * Width over height, used by onMeasure. It starts at 4:3 and goes back to 4:3 on every reset.
     */
    private double aspectRatio = 1.3333334f;
	private int videoWidth = 0;
	private int videoHeight = 0;

	/**
	 * The zoom range enforced by PinchZoomListener. DualVideoView sets a different range for each
	 * mode.
	 */
	float minScale = 1.0f;
	float maxScale = 7.0f;
	float scale = 1.0f;
	float offsetX = 0.0f;
	float offsetY = 0.0f;

	/**
	 * 0 when no finger is down, 1 after a finger goes down, and 2 once PinchZoomListener sees a
	 * pinch begin.
	 */
	int touchMode = 0;

	private PointF lastTouch = new PointF();
	private PointF anchorTouch = new PointF();
	private ScaleGestureDetector scaleDetector;

	private Context context;

	public GLHttpVideoSurface(Context context) {
	    this(context, null);
		this.context = context;
	}

	public GLHttpVideoSurface(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;

		scaleDetector = new ScaleGestureDetector(context, new PinchZoomListener(this));

	}

	/**
	 * The blank frame holds 12 luma bytes left at 0 for the 4x3 image and 6 chroma bytes set to
	 * 128. This matches the split in updateFrame: 18*2/3 = 12 bytes of Y, then 3 bytes of U at 12
	 * and 3 bytes of V at 15. Clearing videoWidth and videoHeight makes the pan limit 0 until
	 * setVideoSize runs again.
	 */
	public final void resetTransform() {
		scale = 1.0f;
		touchMode = 0;
		offsetX = 0.0f;
		offsetY = 0.0f;
		aspectRatio = 1.3333334f;
        videoWidth = 0;
        videoHeight = 0;
		renderer.setZoom(scale);
		renderer.setOffset(0,0);
		// Small blank 4x3 YUV frame to clear the picture
		byte[] blankFrame = new byte[12 + 6];
		Arrays.fill(blankFrame, 12, 12 + 6, (byte)128);
		renderer.setFrameSize(4,3);
		renderer.updateFrame(blankFrame);
		com.serenegiant.utils.f.a(new RedrawRunnable(this));
	}

	public final void setMaxScale(float maxScale) {
		this.maxScale = maxScale;
	}

	/**
	 * The ratio is computed in float and then widened, so 4x3 yields exactly the 1.3333334f
	 * default and no relayout is requested. A video of 1280x720 differs from the default and
	 * triggers a relayout.
	 */
	public final void setVideoSize(int w, int h) {
        videoWidth = w;
        videoHeight = h;

        double requestedRatio = w * 1.0f / h;

		if(requestedRatio < 0.0) {
			throw new IllegalArgumentException();
		}

		if(aspectRatio != requestedRatio) {
			aspectRatio = requestedRatio;

			com.serenegiant.utils.f.a(new RequestLayoutRunnable(this));
		}
	}

	/**
	 * Panning happens only while scale is at least 1. A single finger pans only after zooming past
	 * minScale, and a pinch (touchMode 2) pans at any such scale. Every down event resets
	 * lastTouch, so the next move is measured from that point.
	 */
	public final void handleTouch(MotionEvent event) {
		scaleDetector.onTouchEvent(event);

		PointF curTouch = new PointF(event.getX(), event.getY());
		switch(event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				lastTouch.set(event.getX(), event.getY());
				anchorTouch.set(lastTouch);
				touchMode = 1;
				break;
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
				touchMode = 0;
				break;
			case MotionEvent.ACTION_MOVE:
				// Pan only while zoomed in or during a pinch
				if((touchMode == 2 || (touchMode == 1 && scale > minScale)) && scale >= 1.0f) {
					offsetX += curTouch.x - lastTouch.x;
					offsetY += curTouch.y - lastTouch.y;
					lastTouch.set(curTouch.x, curTouch.y);

					// The offset is limited to (scale - 1) times the video size in pixels. For
					// example, scale 2 with a 640-wide video allows -640 to 640.
					int maxOffsetX = (int)(Math.abs(scale - 1.0f) * videoWidth);
					int maxOffsetY = (int)(Math.abs(scale - 1.0f) * videoHeight);

					if(offsetX > maxOffsetX) {
						offsetX = maxOffsetX;
					} else if(offsetX < -maxOffsetX) {
						offsetX = -maxOffsetX;
					}

					if(offsetY > maxOffsetY) {
						offsetY = maxOffsetY;
					} else if(offsetY < -maxOffsetY) {
						offsetY = -maxOffsetY;
					}

					// The pixel offset becomes a fraction of the zoomed size: 640 / (2 * 640) =
					// 0.5. The y value is negated before it is passed to the renderer.
					float offsetXNormalized = offsetX / (scale * videoWidth);
					float offsetYNormalized = -offsetY / (scale * videoHeight);
					renderer.setOffset(offsetXNormalized, offsetYNormalized);
					f();
				}
		}
	}

	public final GLVideoRenderer getRenderer() {
		return renderer;
	}

	public final void setMinScale(float minScale) {
		this.minScale = minScale;
	}

	public final void setupRenderer() {
		d();

		renderer = new GLVideoRenderer(this);

		a(renderer);

		setFocusable(true);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		e();
	}

	/**
	 * When the content box differs from aspectRatio by more than 1%, the side that is too long is
	 * cut and both specs become EXACTLY. For example, a 1000x1000 box at 4:3 gives 1000/1.333 =
	 * 750, so the result is 1000x750.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if(aspectRatio > 0) {
			int viewWidth = View.MeasureSpec.getSize(widthMeasureSpec);
			int viewHeight = View.MeasureSpec.getSize(heightMeasureSpec);
			int paddingWidth = getPaddingLeft() + getPaddingRight();
			int paddingHeight = getPaddingTop() + getPaddingBottom();
			int contentWidth = (viewWidth - paddingWidth);
			int contentHeight = (viewHeight - paddingHeight);
			double ratio = contentWidth / (double)contentHeight;

			if(Math.abs(aspectRatio / ratio - 1.0) > 0.01) {
				if(aspectRatio / ratio > 1.0) {
					contentHeight = (int) (contentWidth / aspectRatio);
				} else {
					contentWidth = (int) (contentHeight * aspectRatio);
				}

				widthMeasureSpec = MeasureSpec.makeMeasureSpec(contentWidth + paddingWidth, MeasureSpec.EXACTLY);
				heightMeasureSpec = MeasureSpec.makeMeasureSpec(contentHeight + paddingHeight, MeasureSpec.EXACTLY);
			}

		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}

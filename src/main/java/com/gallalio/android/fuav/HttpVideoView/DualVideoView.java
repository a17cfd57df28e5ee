/*
 * Shows the same video on two GL surfaces inflated from one layout, and passes each call on to
 * both of them: frames, video size, touches, zoom limits and transform resets. pushFrame always
 * feeds the primary surface's renderer, and feeds the secondary one only outside fullscreen. The
 * size listener is told only when the width or height differs from the last pair stored here.
 * Fullscreen hides the second surface and widens the zoom range, and every switch between modes
 * resets both transforms.
 */
package com.gallalio.android.fuav.HttpVideoView;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.gallalio.android.fuav.R;

public class DualVideoView extends LinearLayout {
    /**
     * The last size given to setVideoSize. Both start at 0, so the first call with a non-zero
     * width or height notifies the listener.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;

    private GLHttpVideoSurface primarySurface;
    private GLHttpVideoSurface secondarySurface;

    /**
     * Read by pushFrame to decide whether the secondary surface gets frames. setFullscreen keeps
     * it in step with that surface's visibility.
     */
    private boolean fullscreen = false;

    private VideoSizeListener sizeListener;

	private Context context;

	public DualVideoView(Context context) {
		super(context);

		this.context = context;

		initViews();
	}

	public DualVideoView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);

		this.context = context;

		initViews();
	}

	public DualVideoView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		this.context = context;

		initViews();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public DualVideoView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

		this.context = context;

		initViews();
	}

	/**
	 * Inflation must come first because both surfaces are looked up by id in the inflated layout.
	 * setupRenderer must run before reset, pushFrame or setFullscreen, since each of them reaches
	 * a surface's renderer.
	 */
	private void initViews() {
		inflate(this.context, R.layout.fragment_dual, this);
		primarySurface = findViewById(R.id.primaryvideosurface);
		secondarySurface = findViewById(R.id.secondaryvideosurface);

		primarySurface.setupRenderer();
		secondarySurface.setupRenderer();
	}

    public final void reset() {
        primarySurface.resetTransform();
        secondarySurface.resetTransform();
    }

	/**
	 * Both surfaces get the size on every call, but the listener fires only on a change. For
	 * example, 640x480 sent twice notifies once.
	 */
	public final void setVideoSize(int w, int h) {
        primarySurface.setVideoSize(w, h);
        secondarySurface.setVideoSize(w, h);

        if(videoWidth != w || videoHeight != h) {
            videoWidth = w;
            videoHeight = h;
            if(sizeListener != null) {
                sizeListener.onVideoSizeChanged(w, h);
            }
        }
	}

	public final void handleTouch(MotionEvent event) {
        primarySurface.handleTouch(event);
        secondarySurface.handleTouch(event);
	}

	public final void setSizeListener(VideoSizeListener sizeListener) {
        this.sizeListener = sizeListener;
	}

	/**
	 * The fullscreen range of 1 to 7 only allows enlarging the picture, while the split range of
	 * 0.2 to 1 only allows shrinking it. The reset at the end sets scale back to 1, which lies
	 * inside both ranges.
	 */
	public final void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;

        if(this.fullscreen) {
            secondarySurface.setVisibility(GONE);

            primarySurface.setMinScale(1.0f);
            primarySurface.setMaxScale(7.0f);
            secondarySurface.setMinScale(1.0f);
            secondarySurface.setMaxScale(7.0f);
        } else {
            secondarySurface.setVisibility(VISIBLE);

            primarySurface.setMinScale(0.2f);
            primarySurface.setMaxScale(1.0f);
            secondarySurface.setMinScale(0.2f);
            secondarySurface.setMaxScale(1.0f);
        }

        primarySurface.resetTransform();
        secondarySurface.resetTransform();
	}

	/**
	 * The frame size goes to the renderer before the bytes, because setFrameSize allocates the
	 * planes that updateFrame then fills.
	 */
	public final void pushFrame(byte[] frameData, int width, int height) {
		primarySurface.getRenderer().setFrameSize(width,height);
		primarySurface.getRenderer().updateFrame(frameData);

        // The secondary surface is hidden in fullscreen mode
        if(!fullscreen) {
            secondarySurface.getRenderer().setFrameSize(width, height);
            secondarySurface.getRenderer().updateFrame(frameData);
        }
	}
}

/*
 * Hosts two ZoomableTextureViews, inflated from one layout, that share a video size and receive
 * the same touch events. A renderer object from com.serenegiant.a is created during
 * initialization. setVideoSize passes the dimensions to it and getSurface hands out its surface;
 * both quietly skip the renderer once release has cleared it. release, setVideoSize and getSurface
 * synchronize on this view, so these calls never overlap with one another.
 */
package com.gallalio.android.fuav;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.widget.LinearLayout;

/**
 * 两个并排的可缩放TextureView
 */
public class DualTextureView extends LinearLayout {
    
    /**
     * Created in initViews before the children are inflated. release sets it to null, and after
     * that setVideoSize skips it and getSurface returns null.
     */
    com.serenegiant.a.s renderer;

    Surface leftSurface, rightSurface;
    ZoomableTextureView leftTexture, rightTexture;

    /**
     * Kept in a field because initViews, which every constructor calls, inflates the layout with
     * this context.
     */
    private final Context context;
    public DualTextureView(final Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public DualTextureView(final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public DualTextureView(final Context context, @Nullable final AttributeSet attrs,
                           final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DualTextureView(final Context context, @Nullable final AttributeSet attrs,
                           final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        initViews();
    }

    /**
     * Each constructor calls this right after super, so the children, their listeners and their
     * zoom limits exist before any public method runs.
     */
    private void initViews() {
        
        renderer = new com.serenegiant.a.s();
        inflate(context, R.layout.layout_dualuvc, this);

        leftTexture = findViewById(R.id.left_texture);
        rightTexture = findViewById(R.id.right_texture);

        // The left and right children get different listener types, each bound to this container.
        leftTexture.setSurfaceTextureListener(new TextureSurfaceListener(this));
        rightTexture.setSurfaceTextureListener(new DualTextureListener(this));

        // Both halves get the same zoom limits, so they start out alike.
        leftTexture.resetMaxZoom();
        rightTexture.resetMaxZoom();

        leftTexture.setMinZoomOut();
        rightTexture.setMinZoomOut();
    }

    public final synchronized void release() {
        if(renderer != null) {
            renderer.a();
            renderer = null;
        }
    }

    public final synchronized void setVideoSize(final int width, final int height) {
        // Float division gives a fractional ratio, so 1920x1080 yields about 1.778; a zero height
        // gives an infinite or NaN ratio.
        leftTexture.setAspectRatio(width / (float) height);
        rightTexture.setAspectRatio(width / (float) height);
        if(renderer != null) {
            renderer.a(width, height);
        }
    }

    /**
     * Forwards one event to both halves, so both see an identical gesture stream.
     */
    public final void dispatchTouch(MotionEvent ev) {
        leftTexture.handleTouchEvent(ev);
        rightTexture.handleTouchEvent(ev);
    }

    public final synchronized Surface getSurface() {
        return renderer != null ? renderer.b() :null;
    }
}

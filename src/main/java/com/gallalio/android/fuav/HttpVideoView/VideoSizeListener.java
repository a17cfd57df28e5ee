package com.gallalio.android.fuav.HttpVideoView;

/**
 * Told by DualVideoView when the video size changes.
 */
public interface VideoSizeListener {
    /**
     * Gets the new frame width and height in pixels.
     */
    void onVideoSizeChanged(int width, int height);
}

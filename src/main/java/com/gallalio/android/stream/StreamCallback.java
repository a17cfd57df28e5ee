/*
 * Told through EventHandler when a stream starts (onFrameReady) or fails (onError).
 */
package com.gallalio.android.stream;

public interface StreamCallback {
    void onError();

    void onFrameReady();
}

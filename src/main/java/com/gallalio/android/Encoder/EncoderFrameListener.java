/*
 * Receives decoded frames as I420 bytes with their size; the buffer is null when output went to a
 * surface.
 */
package com.gallalio.android.Encoder;

public interface EncoderFrameListener {
    void onFrame(byte[] buffer, int w, int h);
}

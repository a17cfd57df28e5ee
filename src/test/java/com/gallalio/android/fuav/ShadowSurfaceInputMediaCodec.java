package com.gallalio.android.fuav;

import android.media.MediaCodec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * The host's codec for a Surface-fed encoder: Robolectric's codec ignores signalEndOfInputStream,
 * so this shadow queues the end-of-stream buffer a device's encoder would emit.
 */
@Implements(MediaCodec.class)
public class ShadowSurfaceInputMediaCodec extends ShadowMediaCodec {
    @RealObject
    private MediaCodec codec;

    @Implementation
    protected void signalEndOfInputStream() {
        final int index = codec.dequeueInputBuffer(0);
        if (index >= 0) codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }
}

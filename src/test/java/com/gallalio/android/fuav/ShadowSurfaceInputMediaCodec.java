package com.gallalio.android.fuav;

import android.media.MediaCodec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The host's codec for a Surface-fed encoder: Robolectric's codec ignores signalEndOfInputStream,
 * so this shadow queues the end-of-stream buffer a device's encoder would emit. It also counts
 * released codecs.
 */
@Implements(MediaCodec.class)
public class ShadowSurfaceInputMediaCodec extends ShadowMediaCodec {
    /**
     * This counter is static, so it counts codecs across the whole JVM; tests compare it before
     * and after, never as an absolute value.
     */
    static final AtomicInteger released = new AtomicInteger();

    @RealObject
    private MediaCodec codec;

    @Implementation
    protected void native_release() {
        released.incrementAndGet();
    }

    @Implementation
    protected void signalEndOfInputStream() {
        final int index = codec.dequeueInputBuffer(0);
        // With no free input buffer, no end-of-stream is queued.
        if (index >= 0) codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }
}

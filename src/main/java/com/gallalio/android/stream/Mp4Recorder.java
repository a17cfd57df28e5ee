/*
 * Wraps an H.264 MediaCodec encoder and a MediaMuxer: start() opens both, encodeFrame() turns each
 * I420 frame into NV12, queues it and writes any output that is ready, and stop() sends end of
 * stream, drains and releases. The muxer gets its track and starts only when the encoder reports
 * its output format, and output before that is not written. start(), encodeFrame(), stop() and
 * isRecording() synchronize on the recorder, and isRecording() holds from a successful start()
 * until stop() or a failed start().
 */
package com.gallalio.android.stream;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.nio.ByteBuffer;

/**
 * Records I420 frames to an H.264 MP4 file; frames and stop() may come from different threads.
 */
public final class Mp4Recorder {
    private MediaCodec codec;
    private MediaMuxer muxer;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private int track = -1;
    private int width, height;
    private byte[] nv12;
    private long startNs;
    private String path = "";

    /** Returns false when the size is unknown (0x0) or the encoder or file can't be opened. */
    public synchronized boolean start(String path, int w, int h) {
        // With a zero size the NV12 buffer and bit rate would be zero.
        if (w <= 0 || h <= 0) return false;
        this.path = path;
        try {
            MediaFormat format = MediaFormat.createVideoFormat("video/avc", w, h);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            // Four bits per pixel per second: 320x240 gives 307200 b/s.
            format.setInteger(MediaFormat.KEY_BIT_RATE, w * h * 4);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
            // One key frame every second.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            codec = MediaCodec.createEncoderByType("video/avc");
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (Exception e) {
            e.printStackTrace();
            // Frees whatever was opened before the failure; release() ignores what throws on
            // members still null.
            release();
            return false;
        }
        width = w;
        height = h;
        // NV12 takes 1.5 bytes per pixel: 115200 bytes for 320x240.
        nv12 = new byte[w * h * 3 / 2];
        // Presentation times count from here in microseconds, on the monotonic nanoTime clock.
        startNs = System.nanoTime();
        return true;
    }

    public synchronized boolean isRecording() {
        return codec != null;
    }

    public String getOutputPath() {
        return path;
    }

    /** Frames of another size than the recording's are skipped. */
    public synchronized void encodeFrame(byte[] i420, int w, int h) {
        if (codec == null || w != width || h != height) return;
        try {
            // Waits up to 10 ms for an input buffer; if none is free the frame is dropped, but
            // ready output is still drained.
            int i = codec.dequeueInputBuffer(10000);
            if (i >= 0) {
                interleave(i420, nv12, w, h, 1);
                ByteBuffer b = codec.getInputBuffer(i);
                b.clear();
                b.put(nv12);
                codec.queueInputBuffer(i, 0, nv12.length, (System.nanoTime() - startNs) / 1000, 0);
            }
            // Zero timeout: takes only output already waiting, so the calling thread is not held.
            drain(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Signals end of stream, writes what is left and releases codec and muxer whatever throws. */
    public synchronized void stop() {
        try {
            int i = codec.dequeueInputBuffer(10000);
            // An empty buffer flagged end of stream tells the encoder to flush what it holds.
            if (i >= 0) codec.queueInputBuffer(i, 0, 0, (System.nanoTime() - startNs) / 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            // The longer wait lets the last frames come out; drain returns at the end-of-stream
            // buffer or after 10 ms with nothing ready.
            drain(10000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        release();
    }

    private void drain(long timeoutUs) {
        // Other info codes, such as output buffers changed, fall through and the loop asks again.
        for (int o; (o = codec.dequeueOutputBuffer(info, timeoutUs)) != MediaCodec.INFO_TRY_AGAIN_LATER; ) {
            if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The muxer must have its track and be started before any writeSampleData.
                track = muxer.addTrack(codec.getOutputFormat());
                muxer.start();
            } else if (o >= 0) {
                // Codec-config buffers are skipped because the track format from the encoder
                // already carries them.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && track >= 0) {
                    muxer.writeSampleData(track, codec.getOutputBuffer(o), info);
                }
                codec.releaseOutputBuffer(o, false);
                // Stops at end of stream instead of waiting out another timeout.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
            }
        }
    }

    private void release() {
        try { codec.stop(); } catch (Exception ignored) { }
        try { codec.release(); } catch (Exception ignored) { }
        // MediaMuxer.stop throws if the muxer never started, and track >= 0 only after addTrack
        // and start.
        try { if (track >= 0) muxer.stop(); } catch (Exception ignored) { }
        try { muxer.release(); } catch (Exception ignored) { }
        // A null codec is what makes isRecording() false and encodeFrame() return at once.
        codec = null;
        muxer = null;
        track = -1;
    }

    /** I420 (Y, U, V planes) to NV21 (Y, then V,U pairs), as YuvImage takes it. */
    public static void i420ToNv21(byte[] i420, byte[] nv21, int w, int h) {
        interleave(i420, nv21, w, h, 0);
    }

    /** Copies Y and interleaves the chroma planes; first 0 puts V first (NV21), 1 U first (NV12). */
    private static void interleave(byte[] i420, byte[] out, int w, int h, int first) {
        // For 320x240: y = 76800 luma bytes and q = 19200 samples per chroma plane.
        int y = w * h, q = y / 4;
        System.arraycopy(i420, 0, out, 0, y);
        for (int i = 0; i < q; i++) {
            // With first 1 (NV12), i = 0 gives out[y] = U0 and out[y + 1] = V0; with first 0 the
            // pair is swapped.
            out[y + 2 * i + first] = i420[y + q + i];
            out[y + 2 * i + 1 - first] = i420[y + i];
        }
    }
}

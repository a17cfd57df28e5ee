package com.gallalio.android.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.gallalio.android.Encoder.YUVHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Random;

/** The rules the Wi-Fi camera rests on. */
@RunWith(RobolectricTestRunner.class)
public class StreamRulesTest {
    // Live video: an RGB_565 bitmap's pixels (red, green, black, black / blue, white, black, black)
    // become BT.601 I420: Y plane, then U, then V, chroma from each 2x2 block's top-left pixel.
    @Test
    public void rgb565ToI420() {
        final int k = Color.BLACK;
        final Bitmap bm = Bitmap.createBitmap(new int[]{Color.RED, Color.GREEN, k, k, Color.BLUE, Color.WHITE, k, k}, 4, 2, Bitmap.Config.RGB_565);
        final ByteBuffer rgb = ByteBuffer.allocate(16);
        // RGB_565 is 2 bytes per pixel, so the 8 pixels fill the 16-byte buffer.
        bm.copyPixelsToBuffer(rgb);
        // 4x2 I420 holds 8 Y, 2 U and 2 V bytes.
        final byte[] i420 = new byte[12];
        YUVHelper.rgb565ToI420(rgb.array(), i420, 4, 2);
        // Chroma comes from each block's top-left pixel: red gives U 90 and V 240, black gives 128
        // and 128.
        assertArrayEquals(new byte[]{82, (byte) 144, 16, 16, 41, (byte) 235, 16, 16, 90, (byte) 128, (byte) 240, (byte) 128}, i420);
    }

    // Snapshot: the I420 frame goes to YuvImage as NV21 (Y plane, then V,U pairs).
    @Test
    public void chromaOrder() {
        final byte[] i420 = {0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 20, 21}, nv21 = new byte[12];
        Mp4Recorder.i420ToNv21(i420, nv21, 4, 2);
        assertArrayEquals(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 20, 10, 21, 11}, nv21);
    }

    // Live video: JPEG parts far longer than the stream's 4 KiB read chunk, arriving in odd-sized
    // pieces, each give their own frame, in order.
    @Test
    public void partsSplitAcrossChunks() throws Exception {
        final int[][] sizes = {{96, 64}, {64, 96}, {128, 80}, {80, 80}};
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The fixed seed keeps both the images and the chunk sizes the same on every run.
        final Random random = new Random(1);
        for (int[] s : sizes) {
            final int[] px = new int[s[0] * s[1]];
            for (int i = 0; i < px.length; i++) px[i] = random.nextInt() | 0xff000000;
            final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            Bitmap.createBitmap(px, s[0], s[1], Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            body.write(("--camframe\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.size() + "\r\n\r\n").getBytes());
            jpeg.writeTo(body);
            body.write("\r\n".getBytes());
        }
        final InputStream in = new ByteArrayInputStream(body.toByteArray()) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                // Each read returns at most 1000 to 2999 bytes, so parts and headers split at
                // arbitrary points.
                return super.read(b, off, Math.min(len, 1000 + random.nextInt(2000)));
            }
        };
        final MjpegInputStream stream = new MjpegInputStream(in, "--camframe".getBytes());
        for (int i = 0; i < 3; i++) {
            final byte[] frame = stream.readFrame();
            assertEquals(sizes[i][0] + "x" + sizes[i][1], stream.getWidth() + "x" + stream.getHeight());
            // Frames come back as I420, so 96x64 gives 6144 * 3 / 2 = 9216 bytes.
            assertEquals(sizes[i][0] * sizes[i][1] * 3 / 2, frame.length);
        }
    }
}

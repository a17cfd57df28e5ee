// Device stand-in: the simulated camera board at the far end of the USB-serial link. Each packet
// it gets is a poll header FF 02 00 5A n, followed (n > 0) by the marker A5 and n bytes of AT
// commands; it logs each command, applies "AT+VIDEO ... -p1|-p2" (320x240 / 640x480) to the size it
// encodes, and answers each header with the next 512 bytes of an Annex-B H.264 stream that it
// encodes with JCodec from a generated moving picture (at most 15 frames a second).
package com.hoho.android.usbserial.driver;

import android.util.Log;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;

final class CameraBoard {
    static final String TAG = "CameraBoard";
    private int width = 640, height = 480, frameNo, owed;
    private long nextFrameTime;
    private H264Encoder encoder;
    private Picture picture;
    private ByteBuffer out, stream = ByteBuffer.allocate(0);

    void write(byte[] src) {
        int n = src[4] & 0xff;
        if (n > 0) {
            for (String cmd : new String(src, 6, n).split("\r\n")) {
                Log.i(TAG, cmd);
                int p = cmd.startsWith("AT+VIDEO") ? cmd.indexOf(" -p") : -1;
                int w = p < 0 ? width : cmd.charAt(p + 3) == '1' ? 320 : 640;
                if (w != width) {
                    width = w;
                    height = w * 3 / 4;
                    encoder = null;
                }
            }
        }
        owed += 512;
    }

    int read(byte[] dest, int timeoutMillis) throws IOException {
        long wait = nextFrameTime - System.currentTimeMillis();
        if (owed == 0 || (!stream.hasRemaining() && wait > 0)) {
            try {
                Thread.sleep(owed == 0 ? timeoutMillis : Math.min(wait, timeoutMillis));
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
            return 0;
        }
        if (!stream.hasRemaining()) {
            nextFrameTime = System.currentTimeMillis() + 1000 / 15;
            encodeFrame();
        }
        int len = Math.min(Math.min(owed, dest.length), stream.remaining());
        stream.get(dest, 0, len);
        owed -= len;
        return len;
    }

    // A gradient that moves, with a bright square crossing it; SPS and PPS come before each IDR.
    private void encodeFrame() {
        if (encoder == null) {
            encoder = H264Encoder.createH264Encoder();
            picture = Picture.create(width, height, ColorSpace.YUV420J);
            out = ByteBuffer.allocate(width * height * 3);
        }
        byte[] y = picture.getPlaneData(0), u = picture.getPlaneData(1), v = picture.getPlaneData(2);
        int sx = frameNo * 8 % width, sy = height / 2 - 32;
        for (int r = 0; r < height; r++) {
            for (int c = 0; c < width; c++) {
                boolean square = c >= sx && c < sx + 64 && r >= sy && r < sy + 64;
                y[r * width + c] = (byte) ((square ? 235 : (c + r + frameNo * 4) & 0xff) - 128);
            }
        }
        for (int i = 0; i < u.length; i++) {
            u[i] = (byte) (i % (width / 2) * 200 / width - 50);
            v[i] = (byte) (i / (width / 2) * 200 / height - 50);
        }
        frameNo++;
        out.clear();
        stream = encoder.encodeFrame(picture, out).getData();
    }
}

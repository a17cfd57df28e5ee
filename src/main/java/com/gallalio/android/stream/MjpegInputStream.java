/*
 * Splits a multipart MJPEG body into frames and converts each decoded JPEG into a planar YUV
 * array. readFrame works on a fixed 4096-byte window. It finds the JPEG start marker, copies
 * windows into imageBuffer until the part boundary appears, decodes the JPEG as RGB 565 and fills
 * yuvBuffer through YUVHelper.rgb565ToI420. Bytes from the boundary on are kept at the front of
 * the window for the next call. The decoded size is exposed through getWidth and getHeight.
 */
package com.gallalio.android.stream;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.gallalio.android.Encoder.YUVHelper;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

public final class MjpegInputStream extends DataInputStream {
    /**
     * Caps one JPEG at 1 MiB; a frame that would not fit is abandoned.
     */
    private final static int FRAME_MAX_LENGTH = 1024 * 1024;
    private WeakReference<FrameListener> listenerRef;
    private final byte[] SOI_MARKER = {(byte) 0xFF, (byte) 0xD8};
    private final byte[] EOF_MARKER = {(byte) 0xFF, (byte) 0xD9};
    private final byte[] nal = {(byte) 0, (byte) 0, (byte) 0, (byte) 1};
    private final byte[] head = {(byte) 0x0d, (byte) 0x0a, (byte) 0x0d, (byte) 0x0a};
    private final int bufferSize = 4096;
    private final byte[] boundary;
    private int width = 0, height = 0;
    private ByteBuffer rgbBuffer = null;
    private byte[] yuvBuffer = null;
    private byte[] buffer = null;
    /**
     * Holds the JPEG bytes from the start marker up to the boundary and is reused for every frame.
     */
    private byte[] imageBuffer = new byte[FRAME_MAX_LENGTH];


    public MjpegInputStream(InputStream input, byte[] boundary) {
        super(input);
        this.boundary = boundary;
    }

    /**
     * Returns the first match of pattern in data, or -1; a match may end on the last byte.
     */
    private static int indexOf(byte[] data, byte[] pattern) {
        int index = -1;
        // The loop bound keeps data[i + x] inside the array.
        for (int i = 0; i <= data.length - pattern.length; i++) {
            if (data[i] == pattern[0]) {
                index = i;
                for (int x = 1; x < pattern.length; x++) {
                    if (data[i + x] != pattern[x]) {
                        index = -1;
                        break;
                    }
                }
                if (index != -1) break;
            }
        }
        return index;
    }

    public final int getWidth() {
        return this.width;
    }

    public final void setListener(FrameListener listener) {
        if (listener == null) {
            listenerRef = null;
        } else {
            listenerRef = new WeakReference<>(listener);
        }
    }

    public final int getHeight() {
        return this.height;
    }

    /**
     * Blocks until the window is full, and readFully throws EOFException at the end of the stream.
     * The same yuvBuffer array is returned every time, so the next call overwrites it. It is null
     * until the first successful decode, and a call that finds no marker or drops a frame returns
     * the previous frame's array again.
     */
    public final byte[] readFrame() throws IOException {
        if (buffer == null) {
            buffer = new byte[bufferSize];
            readFully(buffer);
        }
        // The start marker must lie in the current window; everything from it to the window end
        // begins the image.
        int soiStart = indexOf(buffer, SOI_MARKER);
        if (soiStart != -1) {
            int length = buffer.length - soiStart;
            System.arraycopy(buffer, soiStart, imageBuffer, 0, length);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            do {
                readFully(buffer);
                int eofStart = indexOf(buffer, boundary);
                if (eofStart != -1) {
                    // eofStart counts the bytes before the boundary: with length 3000 and the
                    // boundary at 500, the JPEG spans 3500 bytes.
                    if (eofStart + length > imageBuffer.length) {
                        break;
                    }
                    System.arraycopy(buffer, 0, imageBuffer, length, eofStart);
                    // A failed decode returns null and leaves width, height and yuvBuffer from the
                    // previous frame.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(imageBuffer, 0, length + eofStart, options);
                    if (bitmap != null) {
                        width = bitmap.getWidth();
                        height = bitmap.getHeight();
                        // RGB 565 takes 2 bytes per pixel, so 640x480 needs 614400 bytes; the
                        // buffer is reallocated only when that size changes.
                        if (rgbBuffer == null || rgbBuffer.capacity() != width * height * 2) {
                            rgbBuffer = ByteBuffer.allocate(width * height * 2);
                        }
                        rgbBuffer.clear();
                        bitmap.copyPixelsToBuffer(rgbBuffer);
                        bitmap.recycle();
                        // width*height*3/2 covers a full luma plane plus two quarter-size chroma
                        // planes: 640x480 gives 460800 bytes.
                        if (yuvBuffer == null || yuvBuffer.length != width * height * 3 / 2) {
                            yuvBuffer = new byte[width * height * 3 / 2];
                        }

                        YUVHelper.rgb565ToI420(rgbBuffer.array(), yuvBuffer, width, height);
                    }
                    // Shifts the boundary and what follows to the front and refills the rest. With
                    // the boundary at 500, bytes 500..4095 move to 0..3595 and 500 new bytes fill
                    // 3596..4095, so the next search starts after this boundary.
                    System.arraycopy(buffer, eofStart, buffer, 0, buffer.length - eofStart);
                    byte tail[] = new byte[eofStart];
                    readFully(tail);
                    System.arraycopy(tail, 0, buffer, buffer.length - eofStart, tail.length);
                    break;
                }
                // Stops before imageBuffer would overflow; the partial frame is dropped and the
                // window is left as it is.
                if (length + buffer.length > imageBuffer.length) {
                    break;
                }
                System.arraycopy(buffer, 0, imageBuffer, length, buffer.length);
                length += buffer.length;
            } while (true);
        } else {
            // No start marker: the whole window is replaced by the next 4096 bytes.
            readFully(buffer);
        }
        return yuvBuffer;
    }

    @Override
    public final void close() throws IOException {
        super.close();
    }

}

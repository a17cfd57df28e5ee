// Stand-in for the native OpenH264 decoder library: decodes Annex-B H.264 units with JCodec's
// H264Decoder into planar I420; the static converters copy codec output planes into I420.
package com.gallalio.android.OpenH264;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;

import java.nio.ByteBuffer;

public class Decoder {
    private H264Decoder decoder;
    private byte[][] buffer = new byte[3][0];
    private Picture picture;

    public boolean isInitialized() {
        return decoder != null;
    }

    public void initialize() {
        decoder = new H264Decoder();
    }

    // data holds one unit with its 4-byte start code; SPS and PPS units give no picture.
    public boolean decode(byte[] data, int len) {
        if (decoder == null) {
            return false;
        }
        try {
            ByteBuffer unit = ByteBuffer.wrap(data, 0, len);
            if ((data[4] & 0x1f) == 7) {
                Size s = decoder.getCodecMeta(unit.duplicate()).getSize();
                int planeSize = (s.getWidth() + 15 & ~15) * (s.getHeight() + 15 & ~15);
                if (buffer[0].length < planeSize) {
                    buffer = new byte[3][planeSize];
                }
            }
            Picture pic = decoder.decodeFrame(unit, buffer);
            if (pic == null) {
                return false;
            }
            picture = pic;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public int getWidth() {
        return picture.getCroppedWidth();
    }

    public int getHeight() {
        return picture.getCroppedHeight();
    }

    // JCodec keeps samples as value - 128; the copy gives 0..255.
    public void getFrame(byte[] i420) {
        int w = getWidth(), h = getHeight(), off = 0;
        for (int plane = 0; plane < 3; plane++) {
            int shift = plane == 0 ? 0 : 1, pw = w >> shift, stride = picture.getPlaneWidth(plane);
            int x0 = picture.getStartX() >> shift, y0 = picture.getStartY() >> shift;
            byte[] src = picture.getPlaneData(plane);
            for (int r = 0; r < h >> shift; r++) {
                for (int c = 0; c < pw; c++) {
                    i420[off++] = (byte) (src[(y0 + r) * stride + x0 + c] + 128);
                }
            }
        }
    }

    public void release() {
        decoder = null;
        picture = null;
    }

    // Semi-planar NV12 (Y plane, then interleaved U/V, both with a row stride of planeWidth).
    public static void nativeNV12BuffertoI420(ByteBuffer src, int planeWidth, int planeHeight, byte[] dst, int width, int height) {
        int base = src.position(), uv = base + planeWidth * planeHeight, ySize = width * height;
        for (int r = 0; r < height; r++) {
            for (int c = 0; c < width; c++) {
                dst[r * width + c] = src.get(base + r * planeWidth + c);
            }
        }
        for (int r = 0; r < height / 2; r++) {
            for (int c = 0; c < width / 2; c++) {
                int i = r * (width / 2) + c, s = uv + r * planeWidth + 2 * c;
                dst[ySize + i] = src.get(s);
                dst[ySize + ySize / 4 + i] = src.get(s + 1);
            }
        }
    }

    // Planar I420 with planes of planeWidth x planeHeight, cropped to width x height.
    public static void nativeI420BuffertoI420(ByteBuffer src, int planeWidth, int planeHeight, byte[] dst, int width, int height) {
        int base = src.position(), off = 0;
        int[] start = { base, base + planeWidth * planeHeight, base + planeWidth * planeHeight * 5 / 4 };
        for (int plane = 0; plane < 3; plane++) {
            int shift = plane == 0 ? 0 : 1, stride = planeWidth >> shift;
            for (int r = 0; r < height >> shift; r++) {
                for (int c = 0; c < width >> shift; c++) {
                    dst[off++] = src.get(start[plane] + r * stride + c);
                }
            }
        }
    }

    // An android.media.Image's three planes with their row and pixel strides, cropped at
    // (left, top) to width x height.
    public static void nativeImageToI420(byte[] dst, int width, int height, ByteBuffer y, ByteBuffer u, ByteBuffer v,
            int yRowStride, int uRowStride, int vRowStride, int yPixelStride, int uPixelStride, int vPixelStride,
            int top, int left, int frameWidth, int frameHeight) {
        ByteBuffer[] planes = { y, u, v };
        int[] rowStride = { yRowStride, uRowStride, vRowStride }, pixelStride = { yPixelStride, uPixelStride, vPixelStride };
        int off = 0;
        for (int plane = 0; plane < 3; plane++) {
            int shift = plane == 0 ? 0 : 1;
            for (int r = 0; r < height >> shift; r++) {
                for (int c = 0; c < width >> shift; c++) {
                    dst[off++] = planes[plane].get(((top >> shift) + r) * rowStride[plane] + ((left >> shift) + c) * pixelStride[plane]);
                }
            }
        }
    }
}

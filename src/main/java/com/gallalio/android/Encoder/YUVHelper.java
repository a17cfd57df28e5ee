package com.gallalio.android.Encoder;

/**
 * Colour conversions for the stream path.
 */
public final class YUVHelper {

    /**
     * RGB_565 pixels (little-endian 16-bit, as Bitmap.copyPixelsToBuffer gives them) to planar I420
     * with BT.601 integer formulas; each 2x2 block takes the chroma of its top-left pixel.
     */
    public static void rgb565ToI420(byte[] rgb565, byte[] i420, int w, int h) {
        // u and v are where the U and V planes start. For 320x240, u = 76800 and v = 96000, so the
        // array must hold 115200 bytes.
        int u = w * h, v = u + u / 4;
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int n = j * w + i;
                int p = (rgb565[2 * n] & 0xff) | (rgb565[2 * n + 1] & 0xff) << 8;
                int r = p >> 11 & 0x1f, g = p >> 5 & 0x3f, b = p & 0x1f;
                // Widens the 5- and 6-bit fields to 8 bits by repeating their top bits, so 31
                // becomes 255 and 0 stays 0.
                r = r << 3 | r >> 2;
                g = g << 2 | g >> 4;
                b = b << 3 | b >> 2;
                i420[n] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((j & 1) == 0 && (i & 1) == 0) {
                    int c = (j / 2) * (w / 2) + i / 2;
                    i420[u + c] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    i420[v + c] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
    }
}

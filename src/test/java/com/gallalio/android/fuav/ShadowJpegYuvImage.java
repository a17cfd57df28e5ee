package com.gallalio.android.fuav;

import android.graphics.Rect;
import android.graphics.YuvImage;

import com.serenegiant.usb.UVCCamera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The host's JPEG encoder for NV21 frames: Robolectric's YuvImage.compressToJpeg writes nothing, so
 * this shadow turns the frame into I420 and encodes it as the camera stand-in does.
 */
@Implements(YuvImage.class)
public class ShadowJpegYuvImage {
    @RealObject
    private YuvImage image;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) throws IOException {
        final int w = image.getWidth(), h = image.getHeight(), ySize = w * h;
        final byte[] nv21 = image.getYuvData(), i420 = new byte[ySize * 3 / 2], jpeg = new byte[ySize * 3 + 4096];
        System.arraycopy(nv21, 0, i420, 0, ySize);
        // NV21 keeps V,U pairs after the Y plane; I420 wants all U, then all V. For 4x2 (ySize 8),
        // U comes from bytes 9 and 11, V from 8 and 10.
        for (int k = 0; k < ySize / 4; k++) {
            i420[ySize + k] = nv21[ySize + 2 * k + 1];
            i420[ySize * 5 / 4 + k] = nv21[ySize + 2 * k];
        }
        final int length = UVCCamera.nativeI420ToJpeg(jpeg, i420, w, h, quality);
        // A length of zero or less is a failed encode, so nothing is written and false is
        // returned.
        if (length <= 0) return false;
        stream.write(jpeg, 0, length);
        return true;
    }
}

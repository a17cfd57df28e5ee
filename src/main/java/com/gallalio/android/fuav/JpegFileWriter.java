/*
 * Saves one I420 frame as a JPEG snapshot in the service's record directory. The constructor
 * builds a timestamped file name and opens an output stream to it through the content resolver.
 * writeJpegFrame encodes with the camera library, writes and closes the stream, so each instance
 * writes at most one frame.
 */
package com.gallalio.android.fuav;

import android.net.Uri;

import com.serenegiant.usb.UVCCamera;

import java.io.File;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class JpegFileWriter {
    final USBCameraService service;
    private final String filePath;
    private final String fileName;
    private OutputStream outputStream;

    public JpegFileWriter(USBCameraService svc) {
        service = svc;
        // The pattern has four S letters, so milliseconds are padded to four digits, e.g. 7 ms
        // becomes 0007.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd.HH.mm.ss.SSSS", Locale.US);
        fileName = "IPC_" + sdf.format(new Date()) + ".jpg";
        filePath = service.recordDir + "/" + fileName;
        Uri contentUri = Uri.fromFile(new File(filePath));
        if (contentUri != null) {
            try {
                // If opening fails, the stream stays null; the write in writeJpegFrame then
                // throws, and its catch turns that into false.
                outputStream = service.getContentResolver().openOutputStream(contentUri, "rw");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public final String getFilePath() { return filePath; }

    final boolean writeJpegFrame(byte[] frame, int w, int h) {
        // w*h*2 bytes leaves room beyond a raw I420 frame of w*h*1.5, e.g. 640x480 gives 614400
        // bytes.
        byte[] jpegBuf = new byte[w * h * 2];
        // Quality 90; a size of zero or less means encoding failed, and leaves no empty file.
        int jpegSize = UVCCamera.nativeI420ToJpeg(jpegBuf, frame, w, h, 90);
        try {
            if (jpegSize <= 0) {
                new File(filePath).delete();
                return false;
            }
            outputStream.write(jpegBuf, 0, jpegSize);
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            return false;
        } finally {
            // The stream is closed whatever happens, so each writer saves at most one frame.
            try { outputStream.close(); } catch (Exception ignored) { }
            outputStream = null;
        }
        return true;
    }
}

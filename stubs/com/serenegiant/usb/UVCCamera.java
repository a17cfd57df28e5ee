// Stand-in for the UVC camera library's camera: a simulated camera with the preview sizes
// 640x480 and 1280x720 (any frame format). While previewing, its own thread delivers I420 frames
// (w*h*3/2 bytes) of a generated moving picture to the frame callback at about 15 fps.
// nativeI420ToJpeg does a real JPEG encoding with javax.imageio.
package com.serenegiant.usb;

import android.hardware.usb.UsbDevice;
import android.view.Surface;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class UVCCamera {
    private USBMonitor.UsbControlBlock ctrlBlock;
    private int width = 640, height = 480;
    private Surface previewSurface, captureSurface;
    private volatile IFrameCallback frameCallback;
    private volatile Thread previewThread;

    /**
     * Only keeps the control block and opens nothing, so this never fails; the library opens the
     * camera through the block's connection.
     */
    public synchronized void open(USBMonitor.UsbControlBlock ctrlBlock) {
        this.ctrlBlock = ctrlBlock;
    }

    public UsbDevice getDevice() {
        USBMonitor.UsbControlBlock block = ctrlBlock;
        return block != null ? block.getDevice() : null;
    }

    /**
     * A fixed list whatever the device; the library reads the sizes the camera reports.
     */
    public List<Size> getSupportedSizeList() {
        return Arrays.asList(new Size(640, 480), new Size(1280, 720));
    }

    /**
     * frameFormat is ignored, and frames are generated the same way for any format, unlike the
     * library, which chooses MJPEG or YUV streaming by it.
     */
    public synchronized void setPreviewSize(int width, int height, int frameFormat) {
        for (Size size : getSupportedSizeList()) {
            if (size.width == width && size.height == height) {
                this.width = width;
                this.height = height;
                return;
            }
        }
        throw new IllegalArgumentException("unsupported size " + width + "x" + height);
    }

    /**
     * Only stored: nothing is ever drawn to this surface, while the library renders preview frames
     * to it.
     */
    public synchronized void setPreviewDisplay(Surface surface) {
        previewSurface = surface;
    }

    /**
     * pixelFormat is ignored, so frames always arrive as I420; the library converts them to the
     * requested format.
     */
    public synchronized void setFrameCallback(IFrameCallback callback, int pixelFormat) {
        frameCallback = callback;
    }

    public synchronized void startPreview() {
        if (previewThread != null) return;
        final int w = width, h = height;
        previewThread = new Thread("UVCCameraPreview") {
            @Override
            public void run() {
                byte[] frame = new byte[w * h * 3 / 2];
                ByteBuffer buf = ByteBuffer.allocateDirect(frame.length);
                for (int t = 0; previewThread == this; t++) {
                    long start = System.nanoTime();
                    drawFrame(frame, w, h, t);
                    buf.clear();
                    buf.put(frame).flip();
                    IFrameCallback callback = frameCallback;
                    if (callback != null) callback.onFrame(buf);
                    try {
                        Thread.sleep(Math.max(0, 66 - (System.nanoTime() - start) / 1000000));
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        previewThread.start();
    }

    // A diagonal gradient scrolling right with a bright square moving across it.
    private static void drawFrame(byte[] frame, int w, int h, int t) {
        int sx = (t * 8) % (w - 64), sy = h / 2 - 32;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean square = x >= sx && x < sx + 64 && y >= sy && y < sy + 64;
                frame[y * w + x] = (byte) (square ? 235 : (x + y - t * 4) & 0x7f);
            }
        }
        int cw = w / 2, ch = h / 2;
        for (int y = 0; y < ch; y++) {
            for (int x = 0; x < cw; x++) {
                frame[w * h + y * cw + x] = (byte) (128 + (x * 64 / cw) - 32);
                frame[w * h + cw * ch + y * cw + x] = (byte) (128 + ((y + t) % ch) * 64 / ch - 32);
            }
        }
    }

    public void stopPreview() {
        Thread thread;
        synchronized (this) {
            thread = previewThread;
            previewThread = null;
        }
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * The surface is only stored and no frames are written to it.
     */
    public synchronized void startCapture(Surface surface) {
        captureSurface = surface;
    }

    public synchronized void stopCapture() {
        captureSurface = null;
    }

    public void destroy() {
        stopPreview();
        synchronized (this) {
            frameCallback = null;
            previewSurface = null;
            captureSurface = null;
            ctrlBlock = null;
        }
    }

    public static int nativeI420ToJpeg(byte[] jpeg, byte[] i420, int w, int h, int quality) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int uOff = w * h, vOff = uOff + (w / 2) * (h / 2);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = (y / 2) * (w / 2) + x / 2;
                int lum = (i420[y * w + x] & 0xff) - 16, u = (i420[uOff + c] & 0xff) - 128, v = (i420[vOff + c] & 0xff) - 128;
                int r = clamp((298 * lum + 409 * v + 128) >> 8);
                int g = clamp((298 * lum - 100 * u - 208 * v + 128) >> 8);
                int b = clamp((298 * lum + 516 * u + 128) >> 8);
                image.setRGB(x, y, (r << 16) | (g << 8) | b);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality / 100f);
            writer.setOutput(ios);
            writer.write(null, new IIOImage(image, null, null), param);
        } catch (Exception e) {
            return -1;
        } finally {
            writer.dispose();
        }
        byte[] data = out.toByteArray();
        System.arraycopy(data, 0, jpeg, 0, data.length);
        return data.length;
    }

    private static int clamp(int c) {
        return c < 0 ? 0 : Math.min(c, 255);
    }
}

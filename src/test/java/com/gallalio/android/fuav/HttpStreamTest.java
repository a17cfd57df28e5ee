package com.gallalio.android.fuav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbDevice;
import android.os.AsyncTask;
import android.util.Base64;

import com.gallalio.android.fuav.HttpVideoView.GLHttpVideoSurface;
import com.gallalio.android.fuav.HttpVideoView.GLVideoRenderer;
import com.gallalio.android.stream.StreamThread;
import com.gallalio.android.stubs.MjpegCameraServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.ThreadPoolExecutor;

/** The Wi-Fi camera, with the app pointed at the MJPEG camera stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class HttpStreamTest {
    private MjpegCameraServer server;
    private AppHost host;
    private MainActivity activity;

    private void launch(String url) {
        host = new AppHost(url);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        activity = host.launch();
    }

    private void launchStreaming() throws Exception {
        server = new MjpegCameraServer(0);
        launch("http://127.0.0.1:" + server.getPort() + "/?action=stream");
        assertTrue(AppHost.waitFor(() -> host.statuses.contains(USBCameraService.STATUS_CAMERA_ATTACHED), 10000));
    }

    @After
    public void tearDown() {
        if (host != null) host.close();
        if (server != null) server.stop();
    }

    private static boolean streamThreadAlive() {
        // Looks through all live threads, so a stream thread left over from any owner counts.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof StreamThread);
    }

    // Live video: Basic auth goes out, status 15 shows the video view, whose renderer gets
    // the stream's 320x240 frames.
    @Test
    public void liveVideo() throws Exception {
        launchStreaming();
        // The request must carry Basic credentials for the camera, encoded without line breaks.
        assertTrue(server.getRequest().contains("Authorization: Basic " + Base64.encodeToString("openwrt:openwrt".getBytes(), Base64.NO_WRAP)));
        assertTrue(activity.dualVideoView.isShown());
        final GLVideoRenderer renderer = ((GLHttpVideoSurface) activity.findViewById(R.id.primaryvideosurface)).getRenderer();
        // Private renderer fields are read by reflection, so their names are part of this test.
        final Field w = GLVideoRenderer.class.getDeclaredField("texWidth"), h = GLVideoRenderer.class.getDeclaredField("texHeight");
        w.setAccessible(true);
        h.setAccessible(true);
        assertTrue(AppHost.waitFor(() -> {
            try {
                return w.getInt(renderer) == MjpegCameraServer.WIDTH && h.getInt(renderer) == MjpegCameraServer.HEIGHT;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }, 10000));
    }

    // No camera: one camera answering with a web page and one address where nothing
    // listens leave the stream off, without a crash.
    @Test
    public void noCameraLeavesStreamOff() throws Exception {
        server = new MjpegCameraServer(0, "text/html; charset=utf-8");
        // Binding and then closing yields a loopback port with no listener.
        final ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        // Two camera URLs separated by a comma and space. Both must fail for the stream to stay
        // off.
        launch("http://127.0.0.1:" + server.getPort() + "/?action=stream, http://127.0.0.1:" + closed.getLocalPort() + "/?action=stream");
        // Done once the server saw a request and no AsyncTask is still running, so probing has
        // finished.
        assertTrue(AppHost.waitFor(() -> !server.getRequest().isEmpty() && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0, 10000));
        AppHost.idle();
        assertFalse(host.statuses.contains(USBCameraService.STATUS_CAMERA_ATTACHED));
        assertFalse(host.service().isStreamRunning());
        assertFalse(streamThreadAlive());
    }

    // Snapshot: fabProcess writes FUAV/video/IPC_*.jpg from the next frame, at the
    // stream's size, and toasts its path.
    @Test
    public void snapshot() throws Exception {
        launchStreaming();
        activity.findViewById(R.id.fabProcess).performClick();
        assertTrue(AppHost.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith(".jpg"), 10000));
        // Takes the first match, so earlier IPC_ files in the directory would break the check.
        final File jpg = AppHost.videoFiles("IPC_")[0];
        assertEquals(jpg.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        final byte[] bytes = Files.readAllBytes(jpg.toPath());
        final Bitmap bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(MjpegCameraServer.WIDTH + "x" + MjpegCameraServer.HEIGHT, bm.getWidth() + "x" + bm.getHeight());
    }

    // Record toggle: fabDisable starts FUAV/video/TDVR_*.mp4 (status 0) and it grows with
    // the frames; again stops it (status 1) and toasts the path.
    @Test
    public void recordToggle() throws Exception {
        launchStreaming();
        activity.findViewById(R.id.fabDisable).performClick();
        assertTrue(AppHost.waitFor(() -> host.statuses.contains(USBCameraService.STATUS_RECORDING), 10000));
        final File mp4 = AppHost.videoFiles("TDVR_")[0];
        assertTrue(AppHost.waitFor(() -> mp4.length() > 0, 10000));
        final long first = mp4.length();
        // Growing a second time shows frames keep reaching the recorder.
        assertTrue(AppHost.waitFor(() -> mp4.length() > first, 10000));
        activity.findViewById(R.id.fabDisable).performClick();
        AppHost.idle();
        // Stopping leaves STATUS_IDLE as the latest status.
        assertEquals(USBCameraService.STATUS_IDLE, (int) host.statuses.get(host.statuses.size() - 1));
        assertEquals(mp4.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
    }

    // Stop: a USB camera's detach, and later the service's end, stop the stream and end its
    // thread without holding up the main thread.
    @Test
    public void stop() throws Exception {
        launchStreaming();
        final UsbDevice camera = host.attach(6380, 22608, "USB Camera");
        // Two attach statuses: one from the stream, one from the USB camera.
        assertTrue(AppHost.waitFor(() -> host.statuses.stream().filter(s -> s == USBCameraService.STATUS_CAMERA_ATTACHED).count() == 2, 10000));
        final long detachAt = System.currentTimeMillis();
        host.detach(camera);
        // The detach must return within 3 s, so stopping the stream cannot block on a long wait
        // for its thread.
        assertTrue(System.currentTimeMillis() - detachAt < 3000);
        assertFalse(host.service().isStreamRunning());
        assertFalse(streamThreadAlive());
        // The user leaves the app and comes back: the rebind starts the stream again.
        host.activityController.pause().stop().start().resume();
        // The rebind after coming back must start the stream again.
        assertTrue(AppHost.waitFor(() -> host.service().isStreamRunning(), 10000));
        final long closeAt = System.currentTimeMillis();
        host.close();
        host = null;
        // Closing the app must also return within 3 s and leave no stream thread.
        assertTrue(System.currentTimeMillis() - closeAt < 3000);
        assertFalse(streamThreadAlive());
    }
}

/*
 * Robolectric tests that drive the USB camera flow through AppHost: a test grants permissions,
 * launches MainActivity and attaches a USB device, then waits on the status list, toasts, files,
 * broadcasts and views that the service produces. Status waits look only at entries added after an
 * index recorded before the action, and toast waits compare against a count taken before it, so an
 * earlier event never satisfies a later wait. Preferences are committed before an attach so the
 * connect step sees them, and the host is closed after every test.
 */
package com.gallalio.android.fuav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.LayerDrawable;
import android.hardware.usb.UsbDevice;
import android.media.AudioFormat;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;

import com.gallalio.android.Encoder.MediaEncoder;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.UVCCamera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class UsbCameraTest {
    /**
     * Prefix of the service's control intent actions; tests append "snapshot" or "record" and
     * deliver the intent through startCommand.
     */
    static final String CONTROL = "_com.gallalio.android.usbcamera_USBCameraService_action_control_";
    final AppHost host = new AppHost();
    /**
     * The app's default preferences; commit() is used so a value is stored before the next attach
     * reads it.
     */
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
    MainActivity activity;
    /**
     * The device from the latest reattach, kept so a test can detach that same device later.
     */
    UsbDevice camera;

    @After
    public void close() {
        host.close();
    }

    private void launch() {
        // Permissions are granted before launch so the activity starts with them already held.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        activity = host.launch();
    }

    private void attachCamera() {
        launch();
        reattach();
    }

    private void reattach() {
        // The status count is taken before attaching, so a 15 reported by an earlier attach in the
        // same test cannot end this wait.
        final int from = host.statuses.size();
        camera = host.attach(6380, 22608, "USB Camera");
        awaitStatus(from, 15);
    }

    private void awaitStatus(int from, int status) {
        // Searches only statuses added since index from, polling for up to 10000 ms; for example,
        // from = 3 with statuses [15, 16, 0, 15] still succeeds on the final 15.
        assertTrue(AppHost.waitFor(() -> host.statuses.subList(from, host.statuses.size()).contains(status), 10000));
    }

    // Waits for the next toast and returns its text.
    private static String awaitToast(int count) {
        // count must be read before the action runs; otherwise an older toast would end the wait
        // at once.
        assertTrue(AppHost.waitFor(() -> ShadowToast.shownToastCount() > count, 10000));
        return ShadowToast.getTextOfLatestToast();
    }

    private int recordIcon() {
        final View button = activity.findViewById(R.id.cr_idle);
        // Layer 2 of the record button's LayerDrawable background holds the icon; the shadow
        // returns the resource id it was inflated from, which tests compare with R.drawable.idle
        // or R.drawable.recording.
        return shadowOf(((LayerDrawable) button.getBackground()).getDrawable(2)).getCreatedFromResId();
    }

    // Attach and preview (another device is ignored; a stored size the camera lacks falls back).
    @Test
    public void attachOpensCameraAndShowsPreview() throws Exception {
        // The service starts before the activity and is given an 800x600 preview, which the
        // attached camera must override with 640x480.
        final USBCameraService service = host.startService();
        service.previewWidth = 800;
        service.previewHeight = 600;
        launch();
        // A device with other vendor and product ids must produce no toast, no camera and no
        // status 15.
        host.attach(1234, 5678, "Other");
        assertEquals(0, ShadowToast.shownToastCount());
        assertNull(service.camera);
        assertFalse(host.statuses.contains(15));

        reattach();
        assertEquals("USB Camera", ShadowToast.getTextOfLatestToast());
        assertEquals(camera, service.getCamera().getDevice());
        assertEquals(640, service.getPreviewWidth());
        assertEquals(480, service.getPreviewHeight());
        // The preview surface is private in UVCCamera, so reflection confirms the camera draws
        // into the activity's own surface.
        final Field surface = UVCCamera.class.getDeclaredField("previewSurface");
        surface.setAccessible(true);
        assertNotNull(activity.previewSurface);
        assertEquals(activity.previewSurface, surface.get(service.getCamera()));
        assertTrue(activity.findViewById(R.id.fabDisable).isEnabled());
        assertTrue(activity.findViewById(R.id.fabProcess).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.textNoDevice).getVisibility());
        final Notification n = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0x54F);
        assertEquals("USB Camera", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    // Snapshot from fabProcess, the Enter key and the service intent.
    @Test
    public void snapshotWritesJpeg() throws Exception {
        attachCamera();
        // Each of the three triggers must produce its own toast and its own JPEG.
        final Runnable[] triggers = {
                () -> activity.findViewById(R.id.fabProcess).performClick(),
                () -> activity.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER)),
                () -> host.serviceController.withIntent(new Intent(CONTROL + "snapshot")).startCommand(0, 1)};
        for (Runnable trigger : triggers) {
            final int count = ShadowToast.shownToastCount();
            trigger.run();
            final String text = awaitToast(count);
            // The toast holds the path wrapped in one character at each end; substring(1, length -
            // 1) leaves only the path.
            final File file = new File(text.substring(1, text.length() - 1));
            assertEquals("Tower+", file.getParentFile().getName());
            assertTrue(file.getName().matches("IPC_.*\\.jpg"));
            // ImageIO decodes the file, so a truncated or empty JPEG fails here before the size
            // checks.
            final BufferedImage image = ImageIO.read(file);
            assertEquals(640, image.getWidth());
            assertEquals(480, image.getHeight());
        }
    }

    // Record toggle from auto_record_after_connected, fabDisable, key 4 and the service intent.
    @Test
    public void recordToggles() {
        prefs.edit().putBoolean("auto_record_after_connected", true).commit();
        attachCamera();
        // From index 0 this accepts a 0 anywhere since launch, which the
        // auto_record_after_connected preference must cause after the attach.
        awaitStatus(0, 0);
        assertEquals(R.drawable.idle, recordIcon());

        int from = host.statuses.size();
        final int count = ShadowToast.shownToastCount();
        activity.findViewById(R.id.fabDisable).performClick();
        awaitStatus(from, 1);
        assertEquals(R.drawable.recording, recordIcon());
        final String text = awaitToast(count);
        final File file = new File(text.substring(1, text.length() - 1));
        assertEquals("Tower+", file.getParentFile().getName());
        assertTrue(file.getName().matches("DVR_.*\\.mp4") && file.exists());
        boolean scanned = false;
        // The recording file must be announced with a media-scanner broadcast whose data is
        // exactly that file's Uri.
        for (Intent i : shadowOf(host.app).getBroadcastIntents())
            scanned |= Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()) && Uri.fromFile(file).equals(i.getData());
        assertTrue(scanned);

        from = host.statuses.size();
        // Key 4 toggles recording back to 0, and the record intent then toggles it to 1 again.
        activity.onKeyUp(KeyEvent.KEYCODE_4, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_4));
        awaitStatus(from, 0);
        from = host.statuses.size();
        host.serviceController.withIntent(new Intent(CONTROL + "record")).startCommand(0, 1);
        awaitStatus(from, 1);
        assertEquals(R.drawable.recording, recordIcon());
    }

    // An encoder whose file can't be opened gives back its started codec and is not prepared.
    @Test
    public void encoderReleasesCodecOnFailedFile() {
        final MediaEncoder encoder = new MediaEncoder();
        // released is a static counter shared by all tests, so only the increase over this
        // baseline is checked.
        final int released = ShadowSurfaceInputMediaCodec.released.get();
        // The missing directory keeps the output file from opening; prepare must return false
        // after releasing the codec it had started, raising the counter by exactly one.
        assertFalse(encoder.prepare(new File(host.app.getCacheDir(), "missing/DVR.mp4").getPath(), 640, 480));
        assertFalse(encoder.isPrepared());
        assertEquals(released + 1, ShadowSurfaceInputMediaCodec.released.get());
    }

    // UVC audio playback, on by default at a whole-kHz rate; off opens no audio device.
    @Test
    public void audioPlaysWhenOn() {
        // The listener runs on the playback thread while the test thread polls, hence a
        // copy-on-write list.
        final List<AudioFormat> played = new CopyOnWriteArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            // Only writes that carry samples count, so an empty write cannot pass the wait.
            if (data.length > 0) played.add(format);
        });
        attachCamera();
        assertTrue(AppHost.waitFor(() -> !played.isEmpty(), 10000));
        assertEquals(48000, played.get(0).getSampleRate());

        // The camera is detached before the preference changes, so the reattach connects with
        // playback off and must create neither the USB audio nor the AudioTrack.
        host.detach(camera);
        prefs.edit().putBoolean("uvc_audio_playback", false).commit();
        reattach();
        assertNull(host.service().usbAudio);
        assertNull(host.service().audioTrack);
    }

    // Detach releases the camera; with exit_after_disconnect the service stops.
    @Test
    public void detachReleasesCamera() {
        attachCamera();
        int from = host.statuses.size();
        final int count = ShadowToast.shownToastCount();
        host.detach(camera);
        awaitStatus(from, 16);
        assertNull(host.service().getCamera());
        // Taken before the detach, count makes this wait for the detach toast, which repeats the
        // device name.
        assertEquals("USB Camera", awaitToast(count));
        assertFalse(activity.findViewById(R.id.fabDisable).isEnabled());
        assertFalse(activity.findViewById(R.id.fabProcess).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textNoDevice).getVisibility());
        // Without exit_after_disconnect the service stays running after a detach.
        assertFalse(shadowOf(host.service()).isStoppedBySelf());

        prefs.edit().putBoolean("exit_after_disconnect", true).commit();
        reattach();
        host.detach(camera);
        assertTrue(AppHost.waitFor(() -> shadowOf(host.service()).isStoppedBySelf(), 10000));
    }

    // A camera model that lists only these sizes (the stand-in accepts only the sizes it lists).
    private static UVCCamera cameraWith(Size... sizes) {
        // Only the size list is overridden, so CameraConnectRunnable sees exactly the sizes given.
        return new UVCCamera() {
            @Override
            public List<Size> getSupportedSizeList() {
                return Arrays.asList(sizes);
            }
        };
    }

    // CameraConnectRunnable takes the camera's first size when it lacks 640x480, and drops
    // the camera with its error toast when no size works.
    @Test
    public void sizeFallback() {
        final USBCameraService service = host.startService();
        final UsbDeviceListener listener = new UsbDeviceListener(service);
        service.camera = cameraWith(new Size(1280, 720));
        // run() is called directly on the test thread, so its effects are in place when it
        // returns, though the status is still awaited.
        new CameraConnectRunnable(listener, null, prefs).run();
        assertNotNull(service.camera);
        assertEquals(1280, service.previewWidth);
        assertEquals(720, service.previewHeight);
        awaitStatus(0, 15);
        // The first camera is released so the second case starts without it.
        service.releaseCamera();

        final int from = host.statuses.size();
        // With no sizes at all, the runnable must drop the camera, show the error toast and report
        // no new 15.
        service.camera = cameraWith();
        new CameraConnectRunnable(listener, null, prefs).run();
        assertNull(service.camera);
        assertEquals("USB Camera Error", awaitToast(0));
        assertFalse(host.statuses.subList(from, host.statuses.size()).contains(15));
    }

    // handleFrame serves one queued snapshot per frame, from that frame.
    @Test
    public void oneSnapshotPerFrame() throws Exception {
        final USBCameraService service = host.startService();
        final JpegFileWriter first = new JpegFileWriter(service);
        // The 2 ms pause gives the two writers different creation times.
        Thread.sleep(2);
        final JpegFileWriter second = new JpegFileWriter(service);
        service.pendingSnapshots.offer(first);
        service.pendingSnapshots.offer(second);
        final byte[] frame = new byte[160 * 120 * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        // Traced with two writers queued: queued = 1 takes the first (1 left, buffer fully read),
        // 0 takes the second (0 left, fully read), -1 finds none and leaves all 28800 bytes of the
        // 160x120 frame unread.
        for (int queued = 1; queued >= -1; queued--) {
            final ByteBuffer buf = ByteBuffer.wrap(frame);
            USBCameraService.handleFrame(service, buf, 160, 120);
            assertEquals(Math.max(queued, 0), service.pendingSnapshots.size());
            assertEquals(queued >= 0 ? 0 : frame.length, buf.remaining());
        }
        for (JpegFileWriter writer : new JpegFileWriter[]{first, second})
            assertEquals(160, ImageIO.read(new File(writer.getFilePath())).getWidth());
        // Both writers' toasts are posted, so the main looper is idled before counting them.
        AppHost.idle();
        assertEquals(2, ShadowToast.shownToastCount());
    }
}

/*
 * Runs the whole app once under Robolectric and prints what happened instead of asserting
 * anything. It picks the source from a system property, starts a local MJPEG server for http,
 * launches MainActivity through AppHost and attaches a USB device for uvc or serial. It then
 * waits, presses the snapshot button and the record button twice with pauses, and prints visible
 * views, statuses, toasts, notifications, log lines and written files. Waits that time out just
 * carry on to the next step.
 */
package com.gallalio.android.fuav;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.view.View;

import com.gallalio.android.stubs.MjpegCameraServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/**
 * The start: Robolectric hosts the app. Run with
 * {@code mvn -B test -Dtest=AppRunner -Dsource=uvc|serial|http}; it launches MainActivity, attaches
 * the chosen stand-in source, lets the app run a few seconds and prints what the app did.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {
    @Test
    public void start() throws Exception {
        // Defaults to uvc; a value other than uvc, serial or http attaches nothing and uses the
        // default AppHost.
        final String source = System.getProperty("source", "uvc");
        MjpegCameraServer server = null;
        final AppHost host;
        if ("http".equals(source)) {
            // The camera URL uses whatever port getPort() reports.
            server = new MjpegCameraServer(0);
            host = new AppHost("http://127.0.0.1:" + server.getPort() + "/?action=stream");
        } else {
            host = new AppHost();
        }
        // Granted before launch so the activity finds them held at start-up.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        final MainActivity activity = host.launch();
        print("launched " + activity.getClass().getSimpleName() + ", source " + source);
        if ("uvc".equals(source)) host.attach(6380, 22608, "USB Camera");
        if ("serial".equals(source)) host.attach(4292, 60000, "Camera Board");
        // Up to 10 s for the camera-attached status; the result is ignored, so without a camera
        // the run goes on to the prints.
        AppHost.waitFor(() -> host.statuses.contains(USBCameraService.STATUS_CAMERA_ATTACHED), 10000);
        // A condition that is never true turns waitFor into a plain 2-second wait that still runs
        // the main looper.
        AppHost.waitFor(() -> false, 2000);
        print("views visible: " + visible(activity));
        if (host.service().getCamera() != null)
            print("camera preview display: " + ReflectionHelpers.getField(host.service().getCamera(), "previewSurface"));
        // Skipped for uvc; the private size fields are read by reflection.
        if (!"uvc".equals(source)) print("video size reaching the view: " + ReflectionHelpers.getField(activity.dualVideoView, "videoWidth") + "x"
                + ReflectionHelpers.getField(activity.dualVideoView, "videoHeight"));
        // The buttons HttpStreamTest uses: fabProcess takes a snapshot, and fabDisable pressed
        // twice starts and stops a recording.
        activity.findViewById(R.id.fabProcess).performClick();
        AppHost.waitFor(() -> false, 1500);
        activity.findViewById(R.id.fabDisable).performClick();
        AppHost.waitFor(() -> false, 2000);
        activity.findViewById(R.id.fabDisable).performClick();
        AppHost.waitFor(() -> false, 1000);
        print("statuses broadcast: " + host.statuses);
        print("toasts shown: " + ShadowToast.shownToastCount() + ", latest: " + ShadowToast.getTextOfLatestToast());
        for (Notification n : shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            print("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " - " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CameraBoard")) print("camera board log: " + item.msg);
        final File storage = Environment.getExternalStorageDirectory();
        // listFiles returns null for a missing directory, hence the check.
        for (String dir : new String[]{"Tower+", "FUAV/video"}) {
            final File[] files = new File(storage, dir).listFiles();
            if (files != null) for (File f : files) print("file written: " + dir + "/" + f.getName() + " (" + f.length() + " bytes)");
        }
        host.close();
        if (server != null) server.stop();
    }

    private static String visible(MainActivity activity) {
        final StringBuilder sb = new StringBuilder();
        // Names each listed view whose own visibility is VISIBLE, even inside a hidden parent.
        for (int id : new int[]{R.id.MainTextureView, R.id.dual_surface, R.id.video_view, R.id.textNoDevice, R.id.more_menu_btn, R.id.fabAbout})
            if (activity.findViewById(id).getVisibility() == View.VISIBLE) sb.append(activity.getResources().getResourceEntryName(id)).append(' ');
        return sb.toString().trim();
    }

    private static void print(String line) {
        // The [app] prefix picks these lines out of the build output.
        System.out.println("[app] " + line);
    }
}

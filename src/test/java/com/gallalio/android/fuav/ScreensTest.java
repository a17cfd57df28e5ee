/*
 * Robolectric tests that drive MainActivity's screens, its settings round trip, the floating
 * window, picture-in-picture and the service notification, each through an AppHost that tearDown
 * closes after every test. The gesture helpers build touchscreen MotionEvents and hand them to any
 * dispatchTouchEvent. They share the static clock time, which every gesture moves forward before
 * it starts. Dialog helpers read Robolectric's most recent AlertDialog, so each assertion concerns
 * the dialog shown last. ShadowPipActivity replaces Activity's picture-in-picture setter so that
 * tests can read back the aspect ratio the activity asked for.
 */
package com.gallalio.android.fuav;

import static org.junit.Assert.*;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.view.MotionEvent.*;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.usb.UsbDevice;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Rational;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.gallalio.android.FloatWindow.FloatingLayout;
import com.gallalio.android.stubs.MjpegCameraServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * Because ShadowPipActivity is registered for the whole class, every activity in these tests
 * stores its picture-in-picture parameters in the same static field.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreensTest.ShadowPipActivity.class)
public class ScreensTest {
    /**
     * floatingWindow replaces this with a host built on a stream URL; tearDown closes whichever
     * host the field holds at the end.
     */
    private AppHost host = new AppHost();
    /**
     * Shared gesture clock. It is only ever increased, by 1000 for each drag or pinch, and since
     * it is static it carries over between tests. floatingWindow reads it to time a second tap.
     */
    private static long time;

    @After
    public void tearDown() {
        host.close();
    }

    /** The system's side of picture-in-picture: keeps the parameters the activity sets. */
    @Implements(Activity.class)
    public static class ShadowPipActivity extends ShadowActivity {
        /**
         * Static, so it holds the last parameters set by any activity and is not reset between
         * tests; it is read after the main looper has been idled.
         */
        static PictureInPictureParams params;

        @Implementation
        protected void setPictureInPictureParams(PictureInPictureParams p) {
            params = p;
        }
    }

    /**
     * Builds one touchscreen event with a pointer for each (x, y) pair in xy, with pointer ids 0,
     * 1 and so on. An odd trailing value is ignored because n rounds down. Meta state, button
     * state, device id, edge flags and flags are 0, and both precisions are 1.
     */
    static MotionEvent event(long down, long t, int action, float... xy) {
        final int n = xy.length / 2;
        final PointerProperties[] pp = new PointerProperties[n];
        final PointerCoords[] pc = new PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new PointerProperties();
            pp[i].id = i;
            pc[i] = new PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
        }
        return obtain(down, t, action, n, pp, pc, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** One finger down, moved to each point in turn, then up; gestures are a second apart. */
    static void drag(Consumer<MotionEvent> to, float... xy) {
        // d is both the gesture's down time and the base of its event times. For drag(to, 100,
        // 100, 150, 130): DOWN at d at (100, 100), MOVE at d + 2 at (150, 130), UP at d + 4 at the
        // last point. A single pair gives a tap, DOWN then UP at the same point. xy needs at least
        // one pair, or xy[xy.length - 2] is out of range.
        final long d = time += 1000;
        for (int i = 0; i < xy.length; i += 2)
            to.accept(event(d, d + i, i == 0 ? ACTION_DOWN : ACTION_MOVE, xy[i], xy[i + 1]));
        to.accept(event(d, d + xy.length, ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]));
    }

    /** Two fingers on a line at (x, y) and (x + span, y); the second moves until the span is scaled by factor. */
    static void pinch(Consumer<MotionEvent> to, float x, float y, float span, float factor) {
        final long d = time += 1000;
        // Pointer index 1 is encoded into the action, so POINTER_DOWN and POINTER_UP refer to the
        // second finger.
        final int second = 1 << ACTION_POINTER_INDEX_SHIFT;
        to.accept(event(d, d, ACTION_DOWN, x, y));
        to.accept(event(d, d + 1, ACTION_POINTER_DOWN | second, x, y, x + span, y));
        // For pinch(to, 100, 100, 300, 1.5f) the second finger moves to 400, 475 and then 662.5.
        // The span goes 300, 375, 562.5, so the last move alone changes it by exactly factor
        // compared with the move before.
        to.accept(event(d, d + 2, ACTION_MOVE, x, y, x + span * 1.25f, y));
        to.accept(event(d, d + 3, ACTION_MOVE, x, y, x + span * 1.25f * factor, y));
        to.accept(event(d, d + 4, ACTION_POINTER_UP | second, x, y, x + span * 1.25f * factor, y));
        to.accept(event(d, d + 5, ACTION_UP, x, y));
    }

    static Class<?> started(Intent i) throws Exception {
        // Throws if the intent has no explicit component or the class cannot be loaded, and either
        // case fails the test.
        return Class.forName(i.getComponent().getClassName());
    }

    static int visibility(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    static AlertDialog dialog() {
        // Null when no AlertDialog has been shown yet, which the tests use to assert that none
        // appeared.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The dialog hands a button click to its listener through the main looper. */
    static void click(int button) {
        dialog().getButton(button).performClick();
        AppHost.idle();
    }

    static CharSequence message() {
        return shadowOf(dialog()).getMessage();
    }

    // Start. No-device state, permission request 200, refusal dialog (OK asks again, Cancel finishes), low storage.
    @Test
    public void start() {
        final String write = Manifest.permission.WRITE_EXTERNAL_STORAGE, phone = Manifest.permission.READ_PHONE_STATE;
        final MainActivity a = host.launch();
        assertEquals(VISIBLE, visibility(a, R.id.fabAbout));
        assertEquals(VISIBLE, visibility(a, R.id.textNoDevice));
        assertFalse(a.findViewById(R.id.fabDisable).isEnabled());
        assertFalse(a.findViewById(R.id.fabProcess).isEnabled());
        // Launching alone requests both permissions with request code 200, storage first.
        assertEquals(200, shadowOf(a).getLastRequestedPermission().requestCode);
        assertEquals(Arrays.asList(write, phone), Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions));
        final String noSpace = a.getString(R.string.no_space_left);
        // Phone state refused alone is tolerated; then the storage check: 4 GiB free passes, 4 MiB does not.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // ShadowStatFs counts 4096-byte blocks, so 1 << 20 available blocks make 4 GiB and 1024
        // make 4 MiB. The second registration for the same path replaces this one.
        ShadowStatFs.registerStats(SettingsActivity.storageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        // Grant results 0 and -1 are PERMISSION_GRANTED and PERMISSION_DENIED: storage is granted
        // and phone state is refused.
        a.onRequestPermissionsResult(200, new String[]{write, phone}, new int[]{0, -1});
        assertNull(dialog());
        ShadowStatFs.registerStats(SettingsActivity.storageDirectory(), 1024, 1024, 1024);
        a.onRequestPermissionsResult(200, new String[]{write, phone}, new int[]{0, -1});
        assertEquals(noSpace, message().toString());
        // Storage refused: the dialog's OK asks again for what is still missing.
        a.onRequestPermissionsResult(200, new String[]{write}, new int[]{-1});
        assertNotEquals(noSpace, message().toString());
        // Phone state is granted before OK, so the repeated request must list storage only.
        shadowOf(host.app).grantPermissions(phone);
        click(BUTTON_POSITIVE);
        assertEquals(Arrays.asList(write), Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions));
        // Cancel finishes (the unsigned build already finished in onCreate: that mark is cleared first).
        shadowOf(a).resetIsFinishing();
        a.onRequestPermissionsResult(200, new String[]{write}, new int[]{-1});
        click(BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
    }

    // Settings. fabSettings stops the service and opens R.xml.settings; changes apply on return (request 0).
    @Test
    public void settings() throws Exception {
        final MainActivity a = host.launch();
        // Cleared so that getNextStartedService below returns the restart after the result, not
        // the start made by launch.
        shadowOf(host.app).clearStartedServices();
        a.findViewById(R.id.fabSettings).performClick();
        assertEquals(USBCameraService.class, started(shadowOf(host.app).getNextStoppedService()));
        // The pending request's intent serves both to build SettingsActivity and as the key passed
        // to receiveResult.
        final ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(0, request.requestCode);
        final SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, request.intent).setup().get();
        final PreferenceFragment f = (PreferenceFragment) s.getFragmentManager().findFragmentById(android.R.id.content);
        ((CheckBoxPreference) f.findPreference("enable_cardboard_view")).setChecked(true);
        // CheckBoxPreference persists setChecked under its key in the default shared preferences,
        // which MainActivity reads when the result arrives.
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(GONE, visibility(a, R.id.MainTextureView));
        assertEquals(VISIBLE, visibility(a, R.id.dual_surface));
        assertEquals(VISIBLE, visibility(a, R.id.secondaryvideosurface));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
        assertEquals(USBCameraService.class, started(shadowOf(host.app).getNextStartedService()));
        // Cardboard off: normal view; ignoring rotation alone still asks for landscape, neither lets it follow the device.
        ((CheckBoxPreference) f.findPreference("enable_cardboard_view")).setChecked(false);
        ((CheckBoxPreference) f.findPreference("ignore_device_rotation")).setChecked(true);
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(VISIBLE, visibility(a, R.id.MainTextureView));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
        ((CheckBoxPreference) f.findPreference("ignore_device_rotation")).setChecked(false);
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.getRequestedOrientation());
    }

    // Cardboard. The USB camera previews into DualTextureView's surface; the stream views are split.
    @Test
    public void cardboard() {
        // Committed before launch so that the activity sees cardboard mode while it creates its
        // views.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("enable_cardboard_view", true).commit();
        final MainActivity a = host.launch();
        assertEquals(VISIBLE, visibility(a, R.id.secondaryvideosurface));
        host.attach(6380, 22608, "USB Camera");
        // Polls until the service has opened the camera and the camera's private previewSurface is
        // the same object as the cardboard view's surface (identity, not equality).
        assertTrue(AppHost.waitFor(() -> host.service().getCamera() != null
                && ReflectionHelpers.getField(host.service().getCamera(), "previewSurface") == a.cardboardView.getSurface(), 10000));
        assertEquals(GONE, visibility(a, R.id.MainTextureView));
        assertEquals(VISIBLE, visibility(a, R.id.dual_surface));
    }

    static FloatingLayout floating(Context app) {
        // Scans every view added through the shadowed WindowManager; null means no floating window
        // is open.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews())
            if (v instanceof FloatingLayout) return (FloatingLayout) v;
        return null;
    }

    // Floating window. Permission page; then the window on stop: bound, video, drag, pinch, hidden by the start, reopened where it was, double tap.
    @Test
    @Config(qualifiers = "w1280dp-h800dp")
    public void floatingWindow() throws Exception {
        // The server is created first so that its port can go into the stream URL of the
        // replacement host.
        final MjpegCameraServer server = new MjpegCameraServer(0);
        host = new AppHost("http://127.0.0.1:" + server.getPort() + "/?action=stream");
        MainActivity a = host.launch();
        // Without overlay permission, the button only opens the system permission page for this
        // package.
        a.findViewById(R.id.fabPermission).performClick();
        final Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, page.getAction());
        assertEquals("package:" + a.getPackageName(), page.getDataString());
        ShadowSettings.setCanDrawOverlays(true);
        // Cleared so that the next assertion sees only the finish caused by the second click.
        shadowOf(a).resetIsFinishing();
        a.findViewById(R.id.fabPermission).performClick();
        assertTrue(a.isFinishing());
        assertNull(floating(host.app));
        // Stopping the activity is what opens the floating window; before this, floating returns
        // null.
        host.activityController.pause().stop();
        final FloatingLayout f = floating(host.app);
        // Bound to the service, its receiver follows the running stream: close button hidden, video shown.
        assertTrue(AppHost.waitFor(() -> f.findViewById(R.id.button_close).getVisibility() == GONE, 10000));
        assertEquals(VISIBLE, f.findViewById(R.id.video_view).getVisibility());
        // The drag moves the window by (150 - 100, 130 - 100) = (50, 30), the asserted x and y.
        // The pinch's last step then multiplies the span by 1.5.
        drag(f::dispatchTouchEvent, 100, 100, 150, 130);
        pinch(f::dispatchTouchEvent, 100, 100, 300, 1.5f);
        WindowManager.LayoutParams p = (WindowManager.LayoutParams) f.getLayoutParams();
        assertEquals(Arrays.asList(50, 30, 960, 720), Arrays.asList(p.x, p.y, p.width, p.height));
        // The app's start hides it; the next window opens where and as large as the last one was.
        a = host.launch();
        assertNull(floating(host.app));
        shadowOf(a).resetIsFinishing();
        a.findViewById(R.id.fabPermission).performClick();
        host.activityController.pause().stop();
        final FloatingLayout g = floating(host.app);
        p = (WindowManager.LayoutParams) g.getLayoutParams();
        assertEquals(Arrays.asList(50, 30, 960, 720), Arrays.asList(p.x, p.y, p.width, p.height));
        // A double tap closes it and opens the app.
        shadowOf(host.app).clearNextStartedActivities();
        // A single-point drag is one tap at down time d = time. The next DOWN, at d + 100 and
        // before the clock moves on, forms the double tap, and the assertions right after show
        // that this DOWN alone closes the window.
        drag(g::dispatchTouchEvent, 10, 10);
        g.dispatchTouchEvent(event(time + 100, time + 100, ACTION_DOWN, 10, 10));
        assertNull(floating(host.app));
        assertEquals(MainActivity.class, started(shadowOf(host.app).getNextStartedActivity()));
        server.stop();
    }

    // Picture-in-picture. Leaving enters it; overlay hidden, video size sets the ratio; leaving it shows the overlay and brings the task back.
    @Test
    public void pictureInPicture() throws Exception {
        final MainActivity a = host.launch();
        // userLeaving delivers the user-leave hint, on which the activity enters
        // picture-in-picture.
        host.activityController.userLeaving();
        assertTrue(a.isInPictureInPictureMode());
        // The mode change is delivered by calling the method directly with an empty Configuration,
        // so that the overlay switch can be checked.
        a.onPictureInPictureModeChanged(true, new Configuration());
        assertEquals(GONE, visibility(a, R.id.ControlView));
        // The new video size reaches the PiP parameters only after the main looper runs, which is
        // why it is idled before ShadowPipActivity.params is read.
        a.dualVideoView.setVideoSize(320, 180);
        AppHost.idle();
        assertEquals(new Rational(320, 180), ShadowPipActivity.params.getAspectRatio());
        a.onPictureInPictureModeChanged(false, new Configuration());
        assertEquals(VISIBLE, visibility(a, R.id.ControlView));
        final Intent back = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class, started(back));
        // Leaving PiP must start MainActivity with FLAG_ACTIVITY_SINGLE_TOP set in its flags.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
    }

    // Main-screen controls. Taps, slider panel, back and exit dialog, about dialog, hide button, key shortcuts.
    @Test
    public void mainControls() {
        final MainActivity a = host.launch();
        // Taps toggle ControlView: a click on the content view hides it, a tap on MainTextureView
        // shows it, and a tap on video_view hides it again.
        a.findViewById(android.R.id.content).performClick();
        assertEquals(GONE, visibility(a, R.id.ControlView));
        drag(a.findViewById(R.id.MainTextureView)::dispatchTouchEvent, 50, 50);
        assertEquals(VISIBLE, visibility(a, R.id.ControlView));
        drag(a.findViewById(R.id.video_view)::dispatchTouchEvent, 50, 50);
        assertEquals(GONE, visibility(a, R.id.ControlView));
        a.findViewById(R.id.fabShowControls).performClick();
        assertEquals(VISIBLE, visibility(a, R.id.ControlTable));
        // The first back press only closes the open slider panel and shows no dialog; the second
        // one asks whether to exit.
        a.onBackPressed();
        assertEquals(GONE, visibility(a, R.id.ControlTable));
        assertNull(dialog());
        shadowOf(a).resetIsFinishing();
        a.onBackPressed();
        assertEquals(a.getString(R.string.alert_exit), message().toString());
        click(BUTTON_NEGATIVE);
        assertFalse(a.isFinishing());
        a.onBackPressed();
        click(BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        // About: pinned title and body, tethering (neutral) and Wi-Fi (negative) buttons.
        a.findViewById(R.id.fabAbout).performClick();
        assertEquals(a.getString(R.string.about_title), shadowOf(dialog()).getTitle().toString());
        assertEquals(a.getString(R.string.about_text), ((TextView) shadowOf(dialog()).getView()).getText().toString());
        // Cleared so that the tethering page is the next started activity read below.
        shadowOf(a).clearNextStartedActivities();
        click(BUTTON_NEUTRAL);
        assertEquals("com.android.settings.TetherSettings", shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.fabAbout).performClick();
        click(BUTTON_NEGATIVE);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        a.findViewById(R.id.ButtonHide).performClick();
        assertEquals(GONE, visibility(a, R.id.resolution));
        // Keys: Enter clicks fabProcess, 4 clicks fabDisable (which disables itself), others pass on.
        final List<Integer> clicked = new ArrayList<>();
        final View.OnClickListener record = v -> clicked.add(v.getId());
        // A global perform-click listener records the id of every clicked view, including clicks
        // made by the key handlers.
        ShadowView.addGlobalPerformClickListener(record);
        // Enables the controls first so that fabDisable accepts the click from key 4.
        MainActivity.updateControls(a, true);
        assertTrue(a.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER)));
        assertTrue(a.onKeyUp(KeyEvent.KEYCODE_4, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_4)));
        // Its return value is not asserted; the list check below confirms that it clicked nothing.
        a.onKeyUp(KeyEvent.KEYCODE_5, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_5));
        ShadowView.removeGlobalPerformClickListener(record);
        assertEquals(Arrays.asList(R.id.fabProcess, R.id.fabDisable), clicked);
        assertFalse(a.findViewById(R.id.fabDisable).isEnabled());
    }

    // Notification. Foreground with ic_stat_name; its text follows the camera; only statuses 0, 1, 15-17 renew it; a tap opens MainActivity.
    @Test
    public void notification() throws Exception {
        host.launch();
        final USBCameraService service = host.service();
        // The service is already in the foreground once the activity has launched.
        assertEquals(0x54F, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(R.drawable.ic_stat_name, shadowOf(service).getLastForegroundNotification().getSmallIcon().getResId());
        final NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        final UsbDevice camera = host.attach(6380, 22608, "USB Camera");
        // The notification text takes the attached camera's name and falls back to
        // notification_des after detach.
        assertTrue(AppHost.waitFor(() -> text(nm).equals("USB Camera"), 10000));
        host.detach(camera);
        assertTrue(AppHost.waitFor(() -> text(nm).equals(host.app.getString(R.string.notification_des)), 10000));
        // Only statuses 0, 1, 15, 16 and 17 renew it.
        for (int status : new int[]{18, 19, 0, 1, 15, 16, 17}) {
            // Cancelled first, so a notification present afterwards can only come from this
            // status. 18 and 19 run first and must leave it absent.
            nm.cancel(0x54F);
            USBCameraService.sendStatus(service, status);
            AppHost.idle();
            assertEquals(status < 18, shadowOf(nm).getNotification(0x54F) != null);
        }
        shadowOf(host.app).clearNextStartedActivities();
        // Sending the content intent records the activity start it carries.
        shadowOf(nm).getNotification(0x54F).contentIntent.send();
        assertEquals(MainActivity.class, started(shadowOf(host.app).getNextStartedActivity()));
    }

    static String text(NotificationManager nm) {
        final Notification n = shadowOf(nm).getNotification(0x54F);
        // Returning an empty string when the notification is absent lets the waitFor predicates
        // call equals without a null check. String.valueOf turns missing text into "null".
        return n == null ? "" : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}

/*
 * Robolectric tests of the serial link to the camera board. Attaching the board opens the link,
 * and video arrives through software or MediaCodec decoding. Controls, menus and buttons send AT
 * lines, which the tests read from the log under the tag CameraBoard. linked launches the app,
 * attaches the board and waits until the video view reports 640 pixels wide, so that later steps
 * can assume frames are flowing. board waits for a log line, menu picks a popup item, and drag
 * slides a SeekBar end to end with ScreensTest's gesture helper. Tests that need the app create
 * and close their own AppHost, and codec behaviour is set per test through ShadowMediaCodec.
 */
package com.gallalio.android.fuav;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Surface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import com.gallalio.android.Encoder.EncoderFrameListener;
import com.gallalio.android.Encoder.HardwareEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/** The serial link, with the camera-board stand-in attached as 4292/60000. */
@RunWith(RobolectricTestRunner.class)
public class SerialLinkTest {
    static int videoWidth(MainActivity a) {
        // Reads the private videoWidth field of dualVideoView; 640 or 320 shows the resolution of
        // the frames being decoded.
        return ReflectionHelpers.getField(a.dualVideoView, "videoWidth");
    }

    static MainActivity linked(AppHost host) {
        MainActivity a = host.launch();
        host.attach(4292, 60000, "board");
        // Waiting for the decoded width, rather than for attach alone, means the link is open and
        // frames have reached the view.
        assertTrue(AppHost.waitFor(() -> videoWidth(a) == 640, 10000));
        return a;
    }

    /** Waits until the board has logged the AT line. */
    static void board(String line) {
        // Matches the whole message exactly, so the order and spacing of the AT line's arguments
        // matter; the line also serves as the assertion message.
        assertTrue(line, AppHost.waitFor(() -> ShadowLog.getLogsForTag("CameraBoard").stream().anyMatch(l -> l.msg.equals(line)), 10000));
    }

    static void menu(MainActivity a, int item) {
        a.findViewById(R.id.more_menu_btn).performClick();
        // The more-menu button shows a PopupMenu. The item is clicked through its listener, and
        // the looper is then idled so that posted work runs.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        AppHost.idle();
    }

    /** Drags the bar's thumb from its start to its end. */
    static void drag(SeekBar bar) {
        // Drags from one pixel in from the left edge to the full width, at half the bar's height.
        final float y = bar.getHeight() / 2f;
        ScreensTest.drag(bar::dispatchTouchEvent, 1, y, bar.getWidth(), y);
        AppHost.idle();
    }

    // Attach -> openUartDevice -> polls -> soft decoder -> view gets 640x480; status 15 shows the serial buttons.
    @Test
    public void liveVideo() {
        AppHost host = new AppHost();
        MainActivity a = linked(host);
        // host.statuses collects every status the service sent, so 15 here only means it was sent
        // at some point.
        assertTrue(host.statuses.contains(15));
        for (int id : new int[] { R.id.more_menu_btn, R.id.uart_pip_btn, R.id.uart_rec_btn })
            assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
        assertTrue(a.findViewById(R.id.fabDisable).isEnabled());
        host.close();
    }

    // With hwc_enable: a video/avc MediaCodec decoder gets the stream's SPS/PPS and then its units.
    @Test
    public void liveVideoHardwarePath() throws Exception {
        List<Integer> units = new CopyOnWriteArrayList<>();
        List<Integer> csd = new CopyOnWriteArrayList<>();
        // Decoder with 16 input buffers of 65536 bytes each.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(65536, 16, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                // Byte 4 follows a four-byte start code, and & 0x1f takes the H.264 NAL unit type;
                // 5 is an IDR slice.
                if (in.remaining() > 4) units.add(in.get(in.position() + 4) & 0x1f);
            }

            @Override
            public void onConfigured(MediaFormat f, Surface s, MediaCrypto c, int flags) {
                // csd-0 and csd-1 are expected to carry an SPS (type 7) and a PPS (type 8), and
                // their types are recorded in that order.
                for (String key : new String[] { "csd-0", "csd-1" }) {
                    ByteBuffer b = f.getByteBuffer(key);
                    csd.add(b.get(b.position() + 4) & 0x1f);
                }
            }
        }));
        AppHost host = new AppHost();
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("hwc_enable", true).commit();
        host.launch();
        host.plugIn(4292, 60000, "board");
        // The codec's callbacks requeue empty input at once, so the main looper never runs dry: step it.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs one main-looper task at a time until an IDR unit (5) has been seen or 10 seconds
        // have passed.
        long end = System.currentTimeMillis() + 10000;
        while (!units.contains(5) && System.currentTimeMillis() < end) looper.runOneTask();
        assertEquals(Arrays.asList(7, 8), csd);
        // The first inputs are expected to be a PPS and then an IDR slice.
        assertEquals(Arrays.asList(8, 5), units.subList(0, 2));
        // The codec is released (on the link's executor) before the looper is idled again.
        Object controller = ReflectionHelpers.getField(host.service().getUartController(), "controller");
        host.service().stopAndReset();
        end = System.currentTimeMillis() + 10000;
        while (ReflectionHelpers.getField(controller, "hardwareDecoder") != null && System.currentTimeMillis() < end) Thread.sleep(10);
        host.close();
    }

    // Hardware path rules: a codec that fails to configure is released; SPS and PPS from two calls
    // that reuse one array still reach the next codec as csd-0 and csd-1.
    @Test
    public void hardwareDecoderSetup() {
        List<Integer> csd = new ArrayList<>();
        // An array so that the anonymous codec can read a flag the test flips later.
        boolean[] fail = { true };
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 16, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
            }

            @Override
            public void onConfigured(MediaFormat f, Surface s, MediaCrypto c, int flags) {
                // Configure fails for as long as fail[0] is true.
                if (fail[0]) throw new IllegalStateException("configure");
                for (String key : new String[] { "csd-0", "csd-1" })
                    csd.add(f.getByteBuffer(key).get(4) & 0x1f);
            }
        }));
        HardwareEncoder decoder = new HardwareEncoder();
        EncoderFrameListener listener = (buffer, w, h) -> { };
        decoder.setCallback(listener);
        // 0x67 & 0x1f is 7, an SPS; setting byte 4 to 0x68 turns the same array into a PPS (8).
        byte[] unit = { 0, 0, 0, 1, 0x67, 1, 2, 3 };
        decoder.decode(unit, unit.length);
        unit[4] = 0x68;
        // The second call is expected to configure, fail and release exactly one codec, measured
        // against this count.
        int released = ShadowSurfaceInputMediaCodec.released.get();
        decoder.decode(unit, unit.length);
        assertEquals(released + 1, ShadowSurfaceInputMediaCodec.released.get());
        fail[0] = false;
        // The third call must produce csd-0 of type 7 even though the shared array now holds 0x68,
        // so the SPS from the first call has to be kept apart from the caller's array.
        decoder.decode(unit, unit.length);
        assertEquals(Arrays.asList(7, 8), csd);
        decoder.stop();
    }

    // Sliders send AT+CSC with all four values, the auto box and exposure bar the exposure pair; restored on relaunch.
    @Test
    public void pictureControls() {
        AppHost host = new AppHost();
        MainActivity a = linked(host);
        a.findViewById(R.id.fabShowControls).performClick();
        AppHost.idle();
        drag(a.findViewById(R.id.SeekBarBrightness));
        // Dragging brightness to its end sends 100 for -l while the other three values stay at 50.
        board("AT+CSC -l100 -c50 -h50 -s50");
        a.findViewById(R.id.CheckBoxAutoExposure).performClick();
        // The auto-exposure box sends two lines, AE and then AEM, and each is checked in turn.
        board("AT+AE -o1 -i1 -h1 -r0");
        board("AT+AEM -a1 -b0 -c0 -d0 -e128 -f1024 -g1024 -h1024");
        drag(a.findViewById(R.id.SeekBarExposure));
        board("AT+AEM -a1 -b0 -c0 -d0 -e16384 -f1024 -g1024 -h1024");
        host.close();
        // A new host after close must restore the slider positions and the box state from what was
        // stored.
        MainActivity b = new AppHost().launch();
        assertEquals(100, ((SeekBar) b.findViewById(R.id.SeekBarBrightness)).getProgress());
        assertEquals(140, ((SeekBar) b.findViewById(R.id.SeekBarExposure)).getProgress());
        assertFalse(((CheckBox) b.findViewById(R.id.CheckBoxAutoExposure)).isChecked());
    }

    // fabRecord -> LED command, fabCharts -> input switch command.
    @Test
    public void ledAndInput() {
        AppHost host = new AppHost();
        MainActivity a = linked(host);
        // Each button sends a single AT line with -e1.
        a.findViewById(R.id.fabRecord).performClick();
        board("AT+LED -e1");
        a.findViewById(R.id.fabCharts).performClick();
        board("AT+SWITCH -e1");
        host.close();
    }

    // Serial menu: PiP overlay toggle, mirror, resolution dialog -> frames at 320x240.
    @Test
    public void serialMenu() {
        AppHost host = new AppHost();
        MainActivity a = linked(host);
        View overlay = a.findViewById(R.id.overlaycontainer);
        menu(a, R.id.uart_pip);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Pressing the more-menu button again hides the overlay that the PiP item showed.
        a.findViewById(R.id.more_menu_btn).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        menu(a, R.id.start_uart_rec);
        board("AT+VIDEO -x1 -y1");
        menu(a, R.id.uart_resolution);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // There are three resolution choices; item 0 sends the VIDEO line and switches frames to
        // 320 pixels wide.
        assertEquals(3, shadowOf(dialog).getAdapter().getCount());
        shadowOf(dialog).clickOnItem(0);
        board("AT+VIDEO -m0 -p1 -f15 -b300 -e1 -g8");
        assertTrue(AppHost.waitFor(() -> videoWidth(a) == 320, 10000));
        host.close();
    }

    // fabProcess -> IPC_*.jpg from the next frame; fabDisable -> TDVR_*.mp4 until the second toggle
    // (the resolution dialog's refusal while recording is checked here too).
    @Test
    public void snapshotAndRecording() throws Exception {
        // 640 * 480 * 3 / 2 = 460800 bytes, the size of one 640x480 YUV 4:2:0 frame per input
        // buffer; each input produces a single output byte.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(640 * 480 * 3 / 2, 16, (in, out) -> out.put((byte) 1)));
        AppHost host = new AppHost();
        MainActivity a = linked(host);
        a.findViewById(R.id.fabProcess).performClick();
        // Expects exactly one IPC_ file, whose path is also the text of the latest toast.
        assertTrue(AppHost.waitFor(() -> AppHost.videoFiles("IPC_").length == 1 && AppHost.videoFiles("IPC_")[0].getPath().equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(640, ImageIO.read(AppHost.videoFiles("IPC_")[0]).getWidth());
        View record = a.findViewById(R.id.fabDisable);
        record.performClick();
        // Recording counts as started once status 0 has been sent, the button is enabled again and
        // a TDVR_ file longer than 5 bytes exists.
        assertTrue(AppHost.waitFor(() -> host.statuses.contains(0) && record.isEnabled() && AppHost.videoFiles("TDVR_").length == 1 && AppHost.videoFiles("TDVR_")[0].length() > 5, 10000));
        // Saved so the test can show that the resolution item opens no new dialog while recording
        // and only produces the toast checked below.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        menu(a, R.id.uart_resolution);
        assertEquals("请先停止录像", ShadowToast.getTextOfLatestToast());
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        record.performClick();
        // Stopping ends uart recording with 1 as the last status sent, and the toast then names
        // the file.
        assertTrue(AppHost.waitFor(() -> !host.service().isUartRecording() && host.statuses.get(host.statuses.size() - 1) == 1, 10000));
        assertEquals(AppHost.videoFiles("TDVR_")[0].getPath(), ShadowToast.getTextOfLatestToast());
        host.close();
    }

    // Detach releases the link; _disconnect_uart_action releases it and asks for the USB camera again.
    @Test
    public void detachAndDisconnect() {
        AppHost host = new AppHost();
        MainActivity a = linked(host);
        // Statuses sent before the detach are skipped, so 16 must come from the detach itself.
        int n = host.statuses.size();
        host.detach(AppHost.device(4292, 60000, "board"));
        assertTrue(AppHost.waitFor(() -> !host.service().isUartReady() && host.statuses.subList(n, host.statuses.size()).contains(16)
                && a.findViewById(R.id.more_menu_btn).getVisibility() == View.GONE, 10000));
        host.attach(4292, 60000, "board");
        assertTrue(AppHost.waitFor(() -> host.service().isUartReady(), 10000));
        // A camera device with permission already granted is added before the broadcast, so the
        // service can open it after releasing the link.
        shadowOf((UsbManager) host.app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(AppHost.device(6380, 22608, "camera"), true);
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent("_disconnect_uart_action"));
        assertTrue(AppHost.waitFor(() -> !host.service().isUartReady() && host.service().getCamera() != null, 10000));
        host.close();
    }
}

package com.gallalio.android.fuav;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConfiguration;
import android.graphics.SurfaceTexture;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app under Robolectric: points the camera-URL setting at this
 * machine, creates and binds USBCameraService, launches MainActivity from its launcher intent,
 * attaches USB devices, lends its H.264 codec and runs the main looper while the app's own threads
 * work.
 */
public final class AppHost {
    /**
     * Name of the int extra in status broadcasts, whose action is the package name.
     */
    public static final String STATUS = "_com.gallalio.android.usbcamera_USBCameraService_brd_status";
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Integer> statuses = new CopyOnWriteArrayList<>();
    /**
     * One 1280x720 I420 frame, 1,382,400 bytes, used as both codec buffer sizes.
     */
    static final int MAX_FRAME = 1280 * 720 * 3 / 2;
    public ServiceController<USBCameraService> serviceController;
    public ActivityController<MainActivity> activityController;

    /** cameraUrl: where the stream looks for the Wi-Fi camera; always an address on 127.0.0.1. */
    public AppHost(String cameraUrl) {
        // The device's H.264 encoder: Robolectric's codec passes each frame through unchanged.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(MAX_FRAME, MAX_FRAME, (in, out) -> out.put(in)));
        // A new process each test: the local broadcast manager of the last test's application goes.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // commit() writes synchronously, so the URL is stored before the service or activity read
        // it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("camera_urls", cameraUrl).commit();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getIntExtra(STATUS, -1));
            }
        }, new IntentFilter(app.getPackageName()));
    }

    /** A port on 127.0.0.1 where nothing listens: the stream finds no camera. */
    public AppHost() {
        // Port 9 on the loopback address, where nothing is expected to listen.
        this("http://127.0.0.1:9/?action=stream");
    }

    public USBCameraService startService() {
        serviceController = Robolectric.buildService(USBCameraService.class).create();
        final USBCameraService service = serviceController.get();
        // Robolectric does not bind on its own; this makes the app's bindService get this
        // service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, USBCameraService.class),
                service.onBind(new Intent(app, USBCameraService.class)));
        return service;
    }

    public MainActivity launch() {
        // The service comes first so the activity's bind finds it.
        if (serviceController == null) startService();
        final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        activityController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // The renderer's part, which Robolectric lacks: MainTextureView gets its SurfaceTexture.
        activityController.get().normalView.setSurfaceTexture(new SurfaceTexture(false));
        // Runs the work that setup and the new surface posted to the main looper.
        idle();
        return activityController.get();
    }

    public USBCameraService service() {
        return serviceController.get();
    }

    public static UsbDevice device(int vendorId, int productId, String name) {
        // The path number follows productId % 7, so 22608 gives 007 and 60000 gives 005, keeping
        // the two devices apart.
        return new UsbDevice.Builder("/dev/bus/usb/001/00" + (productId % 7 + 2), vendorId, productId, 239, 2, 1, "maker", name, "1.0",
                new UsbConfiguration[0], "0001", false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    /** Plugs the device in as Android does: the USB manager lists it and the attach broadcast goes out. */
    public UsbDevice attach(int vendorId, int productId, String name) {
        final UsbDevice device = plugIn(vendorId, productId, name);
        idle();
        return device;
    }

    /** The same, leaving the main looper to the caller. */
    public UsbDevice plugIn(int vendorId, int productId, String name) {
        final UsbDevice device = device(vendorId, productId, name);
        // Listed, with permission granted, before the broadcast, so the app's lookup of the device
        // succeeds.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        return device;
    }

    public void detach(UsbDevice device) {
        // Removed from the USB manager before the detach broadcast goes out.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        idle();
    }

    /** The files in FUAV/video, where the serial and stream paths write, whose names start with prefix. */
    public static File[] videoFiles(String prefix) {
        final File[] files = new File(Environment.getExternalStorageDirectory(), "FUAV/video").listFiles((d, n) -> n.startsWith(prefix));
        // listFiles gives null when the directory doesn't exist yet.
        return files == null ? new File[0] : files;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        final long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // Idles before each check so main-thread work posted by the app's threads runs. It
            // polls every 20 ms.
            idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Ends the activity and the service, as Android does when the app closes. */
    public void close() {
        // The activity ends before the service, so its unbind comes before the service is
        // destroyed.
        if (activityController != null) activityController.pause().stop().destroy();
        if (serviceController != null) serviceController.destroy();
        idle();
    }
}

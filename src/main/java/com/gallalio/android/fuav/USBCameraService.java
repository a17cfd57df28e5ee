/*
 * Runs as a foreground service that owns three video sources: a USB camera opened through
 * USBMonitor and recorded by a MediaEncoder, an HTTP stream in StreamController, and a serial
 * camera board in VideoRecorder. State reaches the UI as integer status codes posted to the main
 * thread, and refreshStatus replays the current state when a client binds. Recording picks one
 * source, in the order stream, serial link, camera, while snapshots go to every active source.
 * Camera snapshots are queued as JpegFileWriter objects and written from later preview frames in
 * handleFrame. onCreate creates the handler and both controllers, so most methods must not run
 * before it.
 */
package com.gallalio.android.fuav;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioTrack;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Surface;
import android.widget.Toast;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.serenegiant.usb.DeviceFilter;
import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.USBMonitor;
import com.serenegiant.usb.UVCCamera;
import com.gallalio.android.USBAudio.IAudioCallback;
import com.gallalio.android.Encoder.MediaEncoder;
import com.gallalio.android.USBAudio.USBAudio;
import com.gallalio.android.c.SerialVideoController;
import com.gallalio.android.c.VideoRecorder;
import com.gallalio.android.fuav.HttpVideoView.DualVideoView;
import com.gallalio.android.stream.StreamCallback;
import com.gallalio.android.stream.StreamController;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class USBCameraService extends Service implements StreamCallback {
    USBMonitor usbMonitor;
    UsbDevice currentDevice;
    AudioTrack audioTrack;
    byte[] audioBuffer;
    UVCCamera camera;
    USBAudio usbAudio;
    List<Size> supportedSizes;
    StreamController streamController;
    /**
     * The preview size used for recording and for the UI's aspect ratio; resetCameraState restores
     * 640x480 and resetCameraSettings may swap in a size the camera lists.
     */
    int previewWidth = 640, previewHeight = 480;
    final MediaEncoder encoder = new MediaEncoder();
    volatile boolean running = true;

    /**
     * Status codes sent to the UI; all are distinct and none is -1, which the receiver treats as
     * no status.
     */
    public static final int STATUS_IDLE = 1;
    public static final int STATUS_RECORDING = 0;
    public static final int STATUS_CAMERA_ATTACHED = 15;
    public static final int STATUS_CAMERA_DETACHED = 16;
    public static final int STATUS_PREVIEW_ATTACHED = 17;
    public static final int STATUS_PREVIEW_DETACHED = 18;
    public static final int STATUS_ASK_PREVIEW = 19;

    private int retryCount = 0, retryLimit = 0;
    private Handler mainHandler;

    /**
     * Before onCreate sets mainHandler, posted runnables, status updates included, are dropped.
     */
    private void postToMain(Runnable runnable) {
        if (mainHandler == null)
            return;
        mainHandler.post(runnable);
    }

    static void sendStatus(USBCameraService service, int status) {
        service.postStatus(status);
    }

    static void runOnMain(USBCameraService service, Runnable runnable) {
        service.postToMain(runnable);
    }

    // Handles a preview frame: keeps the encoder fed and saves one pending snapshot if requested
    static void handleFrame(USBCameraService service, ByteBuffer frame, int width, int height) {
        // While recording, each frame also drains the encoder.
        if (service.encoder.isPrepared())
            service.encoder.drain();

        // One queued request is served per frame, so three snapshot taps are saved from three
        // successive frames.
        if (service.pendingSnapshots.size() > 0) {
            // Copying the remaining bytes moves the buffer's position to its limit.
            final byte[] data = new byte[frame.remaining()];
            frame.get(data);
            synchronized (service.pendingSnapshots) {
                // The writer is removed whether or not writing succeeds; only a written file is
                // scanned into the media store and announced by a toast on the main thread.
                final JpegFileWriter writer = service.pendingSnapshots.remove();
                if (writer.writeJpegFrame(data, width, height)) {
                    final String filename = writer.getFilePath();
                    scanMediaFile(service, filename);
                    runOnMain(service, new ToastNoticeRunnable(service, filename));
                }
            }
        }
    }

    static boolean isSizeSupported(USBCameraService service, int width, int height) {
        // With no open camera or no size list this returns false, even for a size the camera would
        // accept.
        if (service.supportedSizes != null && service.camera != null) {
            for (Size size : service.supportedSizes) {
                if (size.width == width && size.height == height)
                    return true;
            }
        }
        return false;
    }

    static boolean isCurrentDevice(USBCameraService service, UsbDevice device) {
        // With a camera open the device is compared with the camera's own device, otherwise with
        // currentDevice, which openUartDevice sets; a null device never matches.
        if (device != null)
            return device.equals(service.camera != null ? service.camera.getDevice() : service.currentDevice);
        return false;
    }

    /**
     * The USB camera and the serial camera board are recognised only by these two exact
     * vendor/product id pairs.
     */
    static boolean isUsbCameraDevice(UsbDevice device) {
        return isUvcCameraDevice(device) || isSerialCameraDevice(device);
    }

    static boolean isUvcCameraDevice(UsbDevice device) {
        if (device == null) return false;

        return (device.getVendorId() == 6380 && device.getProductId() == 22608);
    }
    static boolean isSerialCameraDevice(UsbDevice device) {
        if (device == null) return false;

        return (device.getVendorId() == 4292 && device.getProductId() == 60000);
    }

    /**
     * Created in onCreate; many methods use it without a null check.
     */
    private VideoRecorder uartController;

    private final IBinder binder = new ServiceBinder(this);

    /**
     * FIFO of snapshot requests, filled by takeSnapshot and drained by handleFrame, both locking
     * on the list itself.
     */
    final LinkedList<JpegFileWriter> pendingSnapshots = new LinkedList<>();
    /**
     * Camera recordings are written under this folder on external storage, which onCreate creates
     * if missing.
     */
    final String recordDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Tower+/";
    private volatile boolean destroyed = false;

    /**
     * Each status is sent by a StatusBroadcaster on the main thread, so statuses arrive in the
     * order they were posted.
     */
    private void postStatus(final int status) {
        postToMain(new StatusBroadcaster(this, status));
    }

    private static void scanMediaFile(final Context context, final String filename) {
        // Both the broadcast and MediaScannerConnection ask the media store to index the file so
        // it appears in galleries.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.fromFile(new File(filename))));
        MediaScannerConnection.scanFile(context, new String[]{ filename }, null, null);
    }

    private BroadcastReceiver uartDisconnectReceiver = new DisconnectActionReceiver(USBCameraService.this);


    /**
     * If opening or configuring the driver throws, the driver is closed, currentDevice is left
     * unchanged and no attached status is sent.
     */
    final synchronized void openUartDevice(UsbDevice device) {
        final UsbManager manager = (UsbManager) getSystemService(USB_SERVICE);
        final UsbSerialDriver driver = UsbSerialProber.openUsbDevice(manager, device);
        try {

            driver.open();
            // 4,000,000 baud, 8 data bits, 1 stop bit, no parity.
            driver.setParameters(4000000, 8, 1, UsbSerialDriver.PARITY_NONE);

            final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(USBCameraService.this);
            // The hwc_enable preference, false when unset, is passed to SerialVideoController
            // along with the open driver.
            uartController.start(new SerialVideoController(driver, sharedPreferences.getBoolean("hwc_enable", false)));

            // currentDevice and the attached status are set only once start returns without
            // throwing.
            currentDevice = device;
            postStatus(STATUS_CAMERA_ATTACHED);
        } catch (Exception e) {
            e.printStackTrace();
            try { driver.close(); } catch (Exception ignored) { }
            return;
        }
    }

    private boolean isRecordingActive() {
        // True when any source records: the camera encoder, the HTTP stream or the serial link.
        return encoder.isPrepared() || streamController.isRecording() || uartController.isRecording();
    }

    private Timer recordTimer;

    private void resetRecordTimer() {
        cancelTimer();
        elapsedSeconds = 0;
    }
    private void cancelTimer() {
        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer.purge();
            recordTimer = null;
        }
        elapsedSeconds = 0;
    }
    private void stopRecording() {
        cancelTimer();
        // Idle is posted before anything stops, so the UI switches even if a later step throws.
        postStatus(STATUS_IDLE);

        if (streamController != null)
            streamController.stopRecording();
        uartController.stopRecording();

        // With the encoder not prepared, stopping the stream and serial recordings is all there is
        // to do.
        if (!encoder.isPrepared())
            return;

        final String filename = encoder.getOutputPath();
        // Capture into the encoder's input surface stops before the encoder is released.
        if (camera != null) {
            camera.stopCapture();
        }

        try {
            encoder.release();
            scanMediaFile(USBCameraService.this, filename);

            postToMain(new ToastMessageRunnable(USBCameraService.this, filename));
        }catch (Exception e) {
            // If release fails, the partly written file is deleted and an error toast is shown.
            try {
                new File(filename).delete();
            } catch (Exception e2) {}
            Toast.makeText(USBCameraService.this, "Error occurred during recording!", Toast.LENGTH_LONG).show();
        }
    }

    final void updateNotification() {
        // After onDestroy the notification is no longer posted.
        if (destroyed)
            return;

        final String ticker = getString(R.string.app_name);
        final String text = getString(R.string.notification_des);
        UsbDevice device = null;
        if (camera != null) {
            device = camera.getDevice();
        }
        // Shows the camera's product name from Lollipop on, its device name before that, and the
        // stock description when no camera is open.
        final String detail = device != null
                ? (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? device.getProductName() : device.getDeviceName())
                : text;

        final Notification n = buildNotification(ticker, detail);
        final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The same id as startForeground, so this replaces the foreground notification instead of
        // adding one.
        manager.notify(0x54F, n);
    }

    private int elapsedSeconds = 0;

    @TargetApi(Build.VERSION_CODES.O)
    private NotificationChannel createNotificationChannel(String channelID)
    {
        NotificationChannel channel = new NotificationChannel(channelID,
                getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
        channel.enableLights(false);
        channel.enableVibration(false);
        // Built with default importance, then lowered to low, with lights and vibration off.
        channel.setImportance(NotificationManager.IMPORTANCE_LOW);
        return channel;
    }

    private Notification buildNotification(final String ticker, final String text) {
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClass(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        String id = "usb_camera_default_id";

        // Channels exist from Android O on; creating a channel again with an existing id is
        // allowed, so every build does it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = createNotificationChannel(id);

            NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Returns null when the notification manager is unavailable.
            if (service == null) return null;

            service.createNotificationChannel(channel);
        }

        Notification n = new NotificationCompat.Builder(this, id).setAutoCancel(true)
                .setContentTitle(ticker).setContentText(text).setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setWhen(System.currentTimeMillis())
                .setOngoing(true).build();
        // Assigning flags replaces what the builder set, auto-cancel included, so the final flags
        // are exactly ongoing, no-clear and foreground-service.
        n.flags = Notification.FLAG_ONGOING_EVENT;
        n.flags |= Notification.FLAG_NO_CLEAR;
        n.flags |= Notification.FLAG_FOREGROUND_SERVICE;

        return n;
    }

    /**
     * Stream errors and new stream frames both just refresh the notification.
     */
    @Override
    public final void onError() {
        updateNotification();
    }

    public final void attachPreview(DualVideoView preview) {
        // The stream and the serial controller draw into the same dual view.
        streamController.setView(preview);
        uartController.setView(preview);
    }

    @Override
    public final void onFrameReady() {
        updateNotification();
    }

    public final void refreshStatus() {
        // Posted in this order, so the UI gets the recording state, then the camera state, then
        // the request for a preview view.
        postStatus(isRecordingActive() ? STATUS_RECORDING : STATUS_IDLE);
        postStatus((camera != null) ? STATUS_CAMERA_ATTACHED : STATUS_CAMERA_DETACHED);
        postStatus(STATUS_ASK_PREVIEW);

        // Restarts streaming only when the HTTP stream is not already running.
        if (!isStreamRunning()) {
            streamController.stop();
            streamController.startStreaming();
        }
    }

    public final synchronized void detachPreview() {
        // Runs on unbind, so no source keeps drawing into views of the activity that left.
        if (camera != null)
            camera.setPreviewDisplay((Surface) null);
        if (streamController != null)
            streamController.setView(null);
        if (uartController != null)
            uartController.setView(null);
    }

    public final boolean isStreamRunning() {
        return streamController != null && streamController.isRunning();
    }
    public final boolean isUartRecording() {
        return uartController != null && uartController.isRecording();
    }

    /**
     * Priority order: HTTP stream, then serial link, then the USB camera with the software
     * encoder. If already recording, it reports the state again and returns true.
     */
    public final boolean startRecording() {
        if (streamController.isRunning()) {
            if (streamController.isRecording()) {
                postStatus(STATUS_RECORDING);
                return true;
            } else {
                // If the source cannot start recording, false is returned and no status is posted.
                if (!streamController.startRecording())
                    return false;
            }
        } else if (uartController.isRunning()) {
            if (uartController.isRecording()) {
                postStatus(STATUS_RECORDING);
                return true;
            } else {
                if (!uartController.startVideoRecording())
                    return false;
            }
        }  else {
            if (encoder.isPrepared()) {
                postStatus(STATUS_RECORDING);
                return true;
            }

            if (camera == null) {
                postStatus(STATUS_IDLE);
                return false;
            }

            // Camera recordings are named DVR_ plus a local timestamp; SSSS pads the milliseconds
            // to four digits.
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd.HH.mm.ss.SSSS", Locale.US);
            final String filename = "DVR_" + sdf.format(new Date()) + ".mp4";
            final String filePath = recordDir + "/" + filename;
            // Capture starts only if prepare succeeds; a failed prepare leaves the encoder
            // unprepared, and the check below returns false.
            if (encoder.prepare(filePath, previewWidth, previewHeight))
                camera.startCapture(encoder.getInputSurface());

            if (!encoder.isPrepared()) return false;
        }

        // Each new recording, from any source, zeroes the elapsed count before recording is
        // reported.
        resetRecordTimer();
        postStatus(STATUS_RECORDING);
        return true;
    }

    public final boolean isUartReady() {
        // Ready means the serial controller is running.
        return uartController.isRunning();
    }

    public final synchronized void stopAndReset() {
        // Stops recording and releases the serial link but leaves the USB camera and audio open,
        // unlike releaseCamera.
        stopRecording();
        uartController.release();
        currentDevice = null;
    }

    public final synchronized void releaseCamera() {
        if (camera != null) {
            try {
                camera.stopPreview();
                camera.destroy();
            } catch (Exception e) {
            } finally {
                // Cleared in finally, so a camera whose stop or destroy throws is still dropped.
                camera = null;
            }
        }

        if (usbAudio != null) {
            usbAudio.close();
            usbAudio = null;
        }

        if (audioTrack != null) {
            try {
                audioTrack.stop();
            } catch (Exception e) {
            } finally {
                // The track is released even when stop throws.
                audioTrack.release();
                audioTrack = null;
            }
        }

        // Ends with the same steps as stopAndReset and then reports the camera as detached.
        stopRecording();
        uartController.release();
        currentDevice = null;
        postStatus(STATUS_CAMERA_DETACHED);
    }

    /**
     * Asks permission for the first camera in the monitor's list; onConnect opens it once granted.
     */
    public final void connectCamera() {
        final List<UsbDevice> devices = usbMonitor.getDeviceList();
        if (!devices.isEmpty())
            usbMonitor.requestPermission(devices.get(0));
    }

    // Back to the 640x480 default preview size.
    final void resetCameraState() {
        previewWidth = 640;
        previewHeight = 480;
    }

    // Where the open camera lacks the current size, takes the first size it lists.
    final void resetCameraSettings() {
        // Example: if 640x480 is not listed and 1280x720 is listed first, the preview becomes
        // 1280x720; with no camera open isSizeSupported is false, so the first listed size is
        // taken too.
        if (!isSizeSupported(this, previewWidth, previewHeight) && supportedSizes != null && !supportedSizes.isEmpty()) {
            final Size size = supportedSizes.get(0);
            previewWidth = size.width;
            previewHeight = size.height;
        }
    }

    public final VideoRecorder getUartController() {
        return uartController;
    }

    public final UVCCamera getCamera() {
        return camera;
    }

    public final USBMonitor getUsbMonitor() {
        return usbMonitor;
    }

    public final int getPreviewWidth() {
        return previewWidth;
    }

    public final int getPreviewHeight() {
        return previewHeight;
    }

    /**
     * With an unbounded queue a ThreadPoolExecutor does not grow past its core size, so tasks run
     * one at a time on one thread.
     */
    final static ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 4,
            10L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    private final USBMonitor.OnDeviceConnectListener connectListener
            = new UsbDeviceListener(USBCameraService.this);

    final IAudioCallback audioCallback = new AudioDataCallback(USBCameraService.this);
    final IFrameCallback frameCallback = new FrameDataCallback(USBCameraService.this);

    @Override
    public IBinder onBind(Intent intent) {
        // A newly bound client has the current state replayed before it gets the binder.
        refreshStatus();
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        final File f = new File(recordDir);
        if (!f.exists())
            f.mkdirs();

        // Made before the monitor and controllers exist, so statuses posted from here on reach the
        // main thread.
        mainHandler = new Handler(Looper.getMainLooper());
        usbMonitor = new USBMonitor(this, connectListener);

        final List<DeviceFilter> filters = DeviceFilter.getDeviceFilters(this, R.xml.device_filter);
        usbMonitor.setDeviceFilter(filters);
        usbMonitor.register();

        streamController = new StreamController(this);
        streamController.setCallback(this);
        streamController.startStreaming();

        uartController = new VideoRecorder(this);

        // Requests to disconnect the serial link arrive as local broadcasts with this action.
        LocalBroadcastManager.getInstance(this).registerReceiver(uartDisconnectReceiver, new IntentFilter("_disconnect_uart_action"));

        final Notification notification = buildNotification(getString(R.string.app_name), getString(R.string.notification_des));
        // Using id 0x54F lets updateNotification later replace this notification.
        startForeground(0x54F, notification);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Set first so that any updateNotification call during teardown returns without posting.
        destroyed = true;

        LocalBroadcastManager.getInstance(this).unregisterReceiver(uartDisconnectReceiver);
        releaseCamera();
        if (usbMonitor != null) {
            usbMonitor.destroy();
            usbMonitor = null;
        }

        if (streamController != null)
            streamController.stop();

        if (uartController != null)
            uartController.stop();

        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY a restarted service may get a null intent, which is ignored here.
        if (intent != null) {
            final String action = intent.getAction();
            if ("_com.gallalio.android.usbcamera_USBCameraService_action_control_record".equals(action)) {
                toggleRecord();
            } else if ("_com.gallalio.android.usbcamera_USBCameraService_action_control_snapshot".equals(action)) {
                takeSnapshot();
            }
        }
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        detachPreview();
        return super.onUnbind(intent);
    }

    public final void toggleRecord() {
        if (isRecordingActive()) {
            stopRecording();
        } else {
            startRecording();
        }
    }

    public final synchronized void takeSnapshot() {
        // Every active source takes a snapshot; the camera's is only queued and is saved by
        // handleFrame from a later frame.
        if (streamController != null) {
            if (streamController.isRunning())
                streamController.takeSnapshot();
        }

        if (uartController.isRunning()) {
            uartController.takeSnapshot();
        }

        if (camera == null) {
            return;
        }

        synchronized (pendingSnapshots) {
            pendingSnapshots.offer(new JpegFileWriter(this));
        }
    }
}

/*
 * Drives a live MJPEG camera feed. startStreaming launches one HttpConnectTask per configured URL,
 * the first usable reply reaches startStream, and a StreamThread then reads frames and feeds them
 * to onFrame. onFrame shares each frame with the attached view, the recorder and any pending
 * snapshot. The start, stop, recording and snapshot methods synchronize on the controller, while
 * the view reference has its own viewLock because onFrame runs on the reader thread. stop cancels
 * the tasks, closes the stream, joins the thread, then drops a pending snapshot and ends
 * recording.
 */
package com.gallalio.android.stream;

import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.gallalio.android.fuav.USBCameraService;
import com.gallalio.android.fuav.HttpVideoView.DualVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class StreamController implements FrameListener {
    // Used when the comma-separated "camera_urls" setting is empty.
    private static final String[] cameraUrls = {"http://192.168.42.40:8080?action=stream", "http://192.168.100.1:8080?action=stream"};
    final Context context;
    StreamCallback callback;
    WeakReference<DualVideoView> viewRef;
    int frameWidth = 0, frameHeight = 0;
    MjpegInputStream stream = null;
    /**
     * Volatile because the reader thread polls it while stop clears it from another thread.
     */
    volatile boolean running = false;
            /**
             * Set by startStream and cleared by stop after the join; the reader loop also exits
             * once it is null.
             */
            StreamThread streamThread;
    final EventHandler handler = new EventHandler(this);
    private final Mp4Recorder recorder = new Mp4Recorder();
    /**
     * Non-null means a snapshot is pending; the next onFrame writes into it and clears it.
     */
    private volatile OutputStream snapshotStream = null;
    String savedPath = "";
    private String fileName = "";
    /**
     * Replaced in startStreaming by one task per URL; stop cancels whatever is stored here.
     */
    private HttpConnectTask[] tasks = new HttpConnectTask[cameraUrls.length];
    final Object viewLock = new Object();

    public StreamController(Context context) {
        this.context = context;
    }

    /**
     * Called from HttpConnectTask.onPostExecute with the winning stream; a null argument clears
     * the stored stream and starts nothing.
     */
    synchronized void startStream(MjpegInputStream stream) {
        this.stream = stream;
        if (this.stream == null) {
            return;
        }
        this.stream.setListener(this);
        running = true;
        streamThread = new StreamThread(this);
        streamThread.start();
        // Sends a local broadcast, using the package name as the action, reporting that a camera
        // is attached.
        Intent intent = new Intent();
        intent.setAction(context.getPackageName());
        intent.putExtra("_com.gallalio.android.usbcamera_USBCameraService_brd_status", USBCameraService.STATUS_CAMERA_ATTACHED);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public final void setCallback(StreamCallback callback) {
        this.callback = callback;
    }

    public final void setView(DualVideoView view) {
        synchronized (viewLock) {
            if (view == null) {
                viewRef = null;
            } else {
                viewRef = new WeakReference<>(view);
                // A view attached mid-stream gets the current size at once instead of waiting for
                // the next frame.
                if(frameWidth * frameHeight > 0) view.setVideoSize(frameWidth, frameHeight);
            }
        }
    }

    /**
     * Runs on the stream thread for each decoded frame. data is the array MjpegInputStream reuses,
     * and every consumer here is called before the next read refills it.
     */
    public final void onFrame(byte[] data, int width, int height) {
        frameWidth = width;
        frameHeight = height;
        synchronized (viewLock) {
            if (viewRef != null) {
                DualVideoView view = viewRef.get();
                if (view != null) {
                    view.pushFrame(data, width, height);
                }
            }
        }
        if (recorder.isRecording()) {
            recorder.encodeFrame(data, width, height);
        }
        if (snapshotStream != null) {
            try {
                // YuvImage compresses NV21, so the frame is converted first; the size is
                // width*height*3/2, which is 460800 bytes for 640x480.
                byte[] nv21 = new byte[width * height * 3 / 2];
                Mp4Recorder.i420ToNv21(data, nv21, width, height);
                final YuvImage image = new YuvImage(nv21, ImageFormat.NV21, width, height, null);
                // Quality 90; the file is closed right after, so each request yields one JPEG.
                image.compressToJpeg(new Rect(0, 0, width, height), 90, snapshotStream);
                snapshotStream.flush();
                snapshotStream.close();
                // The scan and toast are handed off only after the file is closed, so they see the
                // finished JPEG.
                com.serenegiant.utils.f.a(new MediaScanRunnable(this));
            } catch (Exception ex) {
                ex.printStackTrace();
                try { snapshotStream.close(); } catch (Exception ignored) { }
            } finally {
                // Cleared even on failure so a later takeSnapshot can open a new file.
                snapshotStream = null;
            }
        }
    }

    /**
     * Returns false when no stream runs, true if already recording, and otherwise what
     * recorder.start reports. The size comes from the last frame and is 0x0 before the first frame
     * of the first stream.
     */
    public final synchronized boolean startRecording() {
        if (!isRunning()) return false;
        if (recorder.isRecording()) return true;
        // The dots in the time part keep the file name free of colons.
        final String timestamp = new SimpleDateFormat("yyyy-MM-dd.HH.mm.ss", Locale.US).format(new Date());
        final String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/FUAV/video";
        final File dir = new File(path);
        if (!dir.exists()) dir.mkdirs();
        final String filename = path + "/TDVR_" + timestamp + ".mp4";
        return recorder.start(filename, frameWidth, frameHeight);
    }
    public final boolean isRecording() {
        return recorder.isRecording();
    }
    /**
     * Returns at once when not recording; otherwise it stops the recorder, asks the media scanner
     * to index the file and shows its path.
     */
    public final synchronized void stopRecording() {
        if (!recorder.isRecording()) {
            return;
        }
        recorder.stop();

        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(recorder.getOutputPath()))));
        MediaScannerConnection.scanFile(context, new String[]{recorder.getOutputPath()}, null, null);
        Toast.makeText(context, recorder.getOutputPath(), Toast.LENGTH_LONG).show();
    }

    /**
     * Only opens the file; the JPEG is written by the next call to onFrame. If the open fails, no
     * snapshot is taken. A snapshot still waiting for its frame is kept, and a second request adds
     * none.
     */
    public final synchronized void takeSnapshot() {
        if (!isRunning() || snapshotStream != null) return;
        final String timestamp = new SimpleDateFormat("yyyy-MM-dd.HH.mm.ss", Locale.US).format(new Date());
        fileName = "IPC_" + timestamp + ".jpg";
        savedPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/FUAV/video/" + fileName;
        new File(savedPath).getParentFile().mkdirs();
        try {
            snapshotStream = new FileOutputStream(savedPath);
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

	/**
	 * Resets any attached view, then reads the comma-separated camera_urls preference and starts
	 * each task on the shared thread pool, so all cameras are tried in parallel.
	 */
	public final synchronized void startStreaming() {
        synchronized (viewLock) {
            if (viewRef != null) {
                DualVideoView view = viewRef.get();
                if (view != null) {
                    view.reset();
                }
            }
        }
		final String setting = PreferenceManager.getDefaultSharedPreferences(context).getString("camera_urls", "").trim();
		// Spaces around commas are dropped: "a , b" splits into a and b.
		final String[] urls = setting.isEmpty() ? cameraUrls : setting.split("\\s*,\\s*");
		tasks = new HttpConnectTask[urls.length];
		for(int i = 0; i < tasks.length; i ++) {
			tasks[i] = new HttpConnectTask(this);
			// Each task gets url, username and password, the order connect reads them in.
			tasks[i].executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{urls[i], "openwrt", "openwrt"});
		}
	}

	public final synchronized boolean isRunning() {
		return running;
	}
    /**
     * Joins the reader thread, so it blocks until the read loop ends. It must not run on that
     * thread, which is why StreamThread posts it through StopRunnable.
     */
    public final synchronized void stop() {
        // Cleared first so the reader drops frames and treats the coming close as a normal end
        // rather than an error.
        running = false;
        for(int i = 0; i < tasks.length; i ++) {
			if(tasks[i] != null) {
				tasks[i].cancel(true);
				tasks[i] = null;
			}
		}
        if(stream != null) {
            try {
                // The listener is removed and the stream closed before the join, so a pending read
                // can end with an exception instead of waiting for data.
                stream.setListener(null);
                stream.close();
            }catch (Exception ex) {

            }
        }
        if (streamThread != null) {
            streamThread.interrupt();
            try {
                streamThread.join();
            } catch (InterruptedException ignored) {
            }
            streamThread = null;
        }
        // A snapshot still waiting for a frame is closed with the stream.
        if (snapshotStream != null) {
            try { snapshotStream.close(); } catch (Exception ignored) { }
            snapshotStream = null;
        }
        // A no-op when nothing is being recorded.
        stopRecording();
        stream = null;
    }
}

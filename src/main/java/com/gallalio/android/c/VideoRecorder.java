/*
 * Connects a SerialVideoController to the display and to MP4 and JPEG output. start registers this
 * object as the frame listener and launches a reader thread that drives readFrames and a render
 * thread that drains frameQueue. onFrame tracks the frame size, writes any pending snapshot,
 * queues a copy of the frame and reports the frame rate once a second. release stops the
 * controller and both threads in order and closes any pending output.
 */
package com.gallalio.android.c;

import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.gallalio.android.fuav.USBCameraService;
import com.gallalio.android.fuav.HttpVideoView.DualVideoView;
import com.gallalio.android.stream.Mp4Recorder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;

public final class VideoRecorder implements FrameCallback {
	/**
	 * Guarded by lock, which also covers the view calls made through it.
	 */
	WeakReference<DualVideoView> viewRef;
	Mp4Recorder recorder;
	/**
	 * Size of the last decoded frame; 0 after start until the first frame arrives.
	 */
	int width = 0;
	int height = 0;
	FrameReaderThread readerThread;
	FrameRenderThread renderThread;
	SerialVideoController controller = null;
	final Context context;
	FrameSink sink;
	/**
	 * Volatile because the reader and render threads read it while start and release change it.
	 */
	volatile boolean running = false;
	final Object lock = new Object();
	/**
	 * Non-null while a snapshot waits for its frame; set by takeSnapshot and cleared by onFrame or
	 * release.
	 */
	private volatile OutputStream fileStream = null;
	String savePath = "";
	/**
	 * FIFO from onFrame to the render thread; its own monitor guards it and carries the wait and
	 * notify.
	 */
	final Queue<Frame> frameQueue;
	final MessageHandler handler;

	public VideoRecorder(Context context) {
		this.handler = new MessageHandler(this);
		this.frameQueue = new LinkedList<>();
		this.recorder = new Mp4Recorder();
		this.context = context;
	}

	public final synchronized void stop() {
		release();
	}

	public final void setColorParams(int lum, int con, int hue, int sat) {
		if (controller != null) {
			controller.setCscParams(lum, con, hue, sat);
		}
	}

	public final void setAutoExposure(int level, boolean enable) {
		if (controller != null) {
			controller.setExposure(level, enable);
		}
	}

	public final void setVideoSize(VideoSize size) {
		if (controller != null) {
			controller.setResolution(size);
		}
	}

	/**
	 * Sets running before starting the threads, since both loops exit at once while it is false.
	 * Threads start and the attached status is broadcast locally only for a non-null controller.
	 */
	public final synchronized void start(SerialVideoController controller) {
		width = 0;
		height = 0;

		synchronized (lock) {
			if (viewRef != null) {
				DualVideoView view = viewRef.get();
				if (view != null) {
					view.reset();
				}
			}
		}
		this.controller = controller;
		if (this.controller != null) {
			this.controller.setFrameListener(this);
			running = true;
			readerThread = new FrameReaderThread(this);
			readerThread.start();
			renderThread = new FrameRenderThread(this);
			renderThread.start();
			Intent intent = new Intent();
			intent.setAction(context.getPackageName());
			intent.putExtra("_com.gallalio.android.usbcamera_USBCameraService_brd_status", USBCameraService.STATUS_CAMERA_ATTACHED);
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
	}

	/**
	 * Applies an already known frame size to the new view at once, because onFrame resizes the
	 * view only when the size changes.
	 */
	public final void setView(DualVideoView view) {
		synchronized (lock) {
			if (view == null) {
				viewRef = null;
			} else {
				viewRef = new WeakReference<>(view);
				if (width * height > 0) {
					view.setVideoSize(width, height);
				}
			}
		}
	}

	@Override
	public final void onFrame(byte[] buffer, int width, int height, boolean hw) {
		// After start resets the size to 0, the first nonzero frame always takes this branch.
		if (this.width != width || this.height != height) {
			this.width = width;
			this.height = height;
			synchronized (lock) {
				if (viewRef != null) {
					DualVideoView view = viewRef.get();
					if (view != null) {
						view.setVideoSize(this.width, this.height);
					}
				}
			}
		}
		// a pending snapshot is written from the next decoded frame
		if (this.fileStream != null) {
			try {
				// YuvImage accepts only NV21 or YUY2, so the frame is converted before compressing
				// at quality 90.
				byte[] nv21 = new byte[width * height * 3 / 2];
				Mp4Recorder.i420ToNv21(buffer, nv21, width, height);
				YuvImage image = new YuvImage(nv21, ImageFormat.NV21, width, height, null);
				image.compressToJpeg(new Rect(0, 0, width, height), 90, fileStream);
				fileStream.flush();
				fileStream.close();
				com.serenegiant.utils.f.a(new MediaScanTask(this));
			} catch (Exception e) {
				e.printStackTrace();
				try { fileStream.close(); } catch (Exception ignored) { }
			} finally {
				// Cleared on both paths so the next takeSnapshot can open a new file.
				fileStream = null;
			}
		}
		Frame frame = new Frame(this);
		// The queued frame gets its own copy of the caller's buffer.
		frame.data = Arrays.copyOf(buffer, buffer.length);
		frame.width = width;
		frame.height = height;
		synchronized (this.frameQueue) {
			this.frameQueue.offer(frame);
			// Wakes the render thread if it is waiting on this queue.
			this.frameQueue.notify();
		}
		frameCount++;
		// Example: 15 frames counted when a second has passed send "15FPS H.264 Soft" as what 1,
		// then the count and timer restart.
		if (System.currentTimeMillis() - lastFpsTime >= 1000) {
			Message msg = new Message();
			msg.obj = String.format(hw ? "%dFPS H.264 HW" : "%dFPS H.264 Soft", frameCount);
			msg.arg1 = width;
			msg.arg2 = height;
			msg.what = 1;
			handler.sendMessage(msg);
			frameCount = 0;
			lastFpsTime = System.currentTimeMillis();
		}
	}

	public final void toggleLed() {
		if (controller != null) {
			controller.toggleLed();
		}
	}

	public final void switchInput() {
		if (controller != null) {
			controller.switchInput();
		}
	}

	public final void toggleMirror() {
		if (controller != null) {
			controller.toggleMirror();
		}
	}

	/**
	 * Only opens the file; the JPEG is written by onFrame from the next frame. A snapshot still
	 * waiting for its frame is kept, and a second request adds none.
	 */
	public final synchronized void takeSnapshot() {
		if (!running || fileStream != null)
			return;

		// Names the file IPC_ plus the timestamp and .jpg, in FUAV/video on external storage.
		String timestamp = new SimpleDateFormat("yyyy-MM-dd.HH.mm.ss", Locale.US).format(new Date());
		String fileName = "IPC_" + timestamp + ".jpg";
		String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/FUAV/video/";
		File file = new File(filePath);
		if (!file.exists()) {
			file.mkdirs();
		}
		savePath = filePath + fileName;
		try {
			// If opening fails, fileStream stays null, so no snapshot is pending and a new request
			// can try again.
			fileStream = new FileOutputStream(savePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Set by the reader thread at startup and reset by onFrame each second.
	 */
	long lastFpsTime;
	private int frameCount = 0;

	/**
	 * Returns true if already recording; otherwise it starts the recorder on a TDVR_ timestamped
	 * .mp4 file in FUAV/video at the last decoded frame size and returns the result of that start.
	 */
	public final boolean startVideoRecording() {
		if (!running)
			return false;

		if (recorder.isRecording()) {
			return true;
		}
		String timestamp = new SimpleDateFormat("yyyy-MM-dd.HH.mm.ss", Locale.US).format(new Date());
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/FUAV/video";
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		path = path + "/TDVR_";
		String filePath = path + timestamp;
		filePath += ".mp4";
		return recorder.start(filePath, width, height);
	}

	public final boolean isRecording() {
		return recorder.isRecording();
	}

	/**
	 * Does nothing when not recording; otherwise stops the recorder, has the media scanner index
	 * the file and shows its path.
	 */
	public final synchronized void stopRecording() {
		if (!recorder.isRecording())
			return;

		recorder.stop();
		//noinspection deprecation
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(recorder.getOutputPath()))));
		MediaScannerConnection.scanFile(context, new String[] { recorder.getOutputPath() }, null, null);
		Toast.makeText(context, recorder.getOutputPath(), Toast.LENGTH_LONG).show();
	}

	public final boolean isRunning() {
		return running;
	}

	/**
	 * Clears running first so both loops stop. It then detaches and closes the controller so
	 * readFrames returns and no more frames are queued. Each thread is then interrupted and
	 * joined, which blocks the caller until that thread ends.
	 */
	public final synchronized void release() {
		running = false;

		if (controller != null) {
			try {
				controller.setFrameListener(null);
				controller.close();
				controller = null;
			} catch (Exception e) {
			}
		}

		if (readerThread != null) {
			readerThread.interrupt();
			try {
				readerThread.join();
			} catch (InterruptedException ignored) {
			}
			readerThread = null;
		}

		if (renderThread != null) {
			renderThread.interrupt();
			// wake the render thread if it is waiting for a frame
			synchronized (this.frameQueue) {
				this.frameQueue.notify();
			}
			try {
				renderThread.join();
			} catch (InterruptedException ignored) {
			}
			renderThread = null;
		}

		// Frames not yet rendered are dropped.
		frameQueue.clear();
		// A snapshot still waiting for a frame is closed with the link.
		if (fileStream != null) {
			try { fileStream.close(); } catch (Exception ignored) { }
			fileStream = null;
		}
		// Finishes any recording in progress.
		stopRecording();
		controller = null;
	}
}

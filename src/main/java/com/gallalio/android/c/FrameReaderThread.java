/*
 * Calls the controller's readFrames at urgent-audio priority for as long as the recorder is
 * running and still references this thread. When readFrames throws while running, it sends the
 * exception message and the frame size to the handler as what 0. It then clears running, which
 * ends both this loop and the render loop.
 */
package com.gallalio.android.c;

import android.os.Message;
import android.util.Log;

final class FrameReaderThread extends Thread {
	final VideoRecorder owner;

	FrameReaderThread(VideoRecorder target) {
		super();
		this.owner = target;
	}

	@Override
	public final void run() {
		owner.lastFpsTime = System.currentTimeMillis();
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		while (owner.readerThread != null && !this.isInterrupted() && this.owner.running) {
			try {
				this.owner.controller.readFrames();
			} catch (Exception e) {
				e.printStackTrace();
				if (this.owner.running) {
					Message msg = new Message();
					msg.obj = e.getMessage();
					msg.arg1 = this.owner.width;
					msg.arg2 = this.owner.height;
					msg.what = 0;
					this.owner.handler.sendMessage(msg);
				}
				this.owner.running = false;
			}
		}
		Log.i("Thread", "Exit!!!");
	}
}

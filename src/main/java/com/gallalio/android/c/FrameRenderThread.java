/*
 * Takes frames from the recorder's queue, waiting on the queue's monitor while it is empty. Each
 * frame goes to the view and, while recording, to the MP4 recorder. The thread then sleeps off the
 * rest of a frame interval chosen by queue depth. It stops on interrupt, when running clears, or
 * when release clears its field.
 */
package com.gallalio.android.c;

import com.gallalio.android.fuav.HttpVideoView.DualVideoView;

final class FrameRenderThread extends Thread {
	final VideoRecorder owner;

	FrameRenderThread(VideoRecorder target) {
		super();
		this.owner = target;
	}

	@Override
	public final void run() {
		try {
			while (owner.renderThread != null && !this.isInterrupted() && this.owner.running) {
				long start = System.currentTimeMillis();
				Frame frame = null;
				synchronized (this.owner.frameQueue) {
					while (this.owner.frameQueue.size() == 0) {
						this.owner.frameQueue.wait();
						// Rechecked after each wake because release notifies the queue to end this
						// wait.
						if (this.isInterrupted() || !this.owner.running) {
							return;
						}
					}
					frame = this.owner.frameQueue.poll();
				}
				if (frame != null) {
					synchronized (this.owner.lock) {
						if (this.owner.viewRef != null) {
							DualVideoView view = this.owner.viewRef.get();
							if (view != null) {
								view.pushFrame(frame.data, frame.width, frame.height);
							}
						}
					}
					if (this.owner.recorder.isRecording()) {
						this.owner.recorder.encodeFrame(frame.data, frame.width, frame.height);
					}
				}
				// render faster when frames pile up, slower when the queue runs dry
				int frames = this.owner.frameQueue.size();
				// Example: 5 queued frames give 35 fps, a 28 ms interval; 2 give 15 fps, 66 ms;
				// exactly 3 give 25 fps, 40 ms, minus the time this pass already took.
				int fps = frames > 3 ? 35 : frames < 3 ? 15 : 25;
				int delay = 1000 / fps - (int) (System.currentTimeMillis() - start);
				if (delay > 0)
					Thread.sleep(delay);
			}
		} catch (InterruptedException ignored) {
		}
	}
}

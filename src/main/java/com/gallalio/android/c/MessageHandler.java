/*
 * Receives recorder status messages, what 0 for read errors and 1 for frame-rate reports, and
 * holds the recorder weakly so the handler does not keep it reachable.
 */
package com.gallalio.android.c;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

final class MessageHandler extends Handler {
	private final WeakReference<VideoRecorder> owner;

	MessageHandler(VideoRecorder recorder) {
		owner = new WeakReference<>(recorder);
	}

	@Override
	public final void handleMessage(Message msg) {
		final VideoRecorder recorder = owner.get();
		if (recorder != null && recorder.sink != null) {
			switch (msg.what) {
				case 0:
					break;

				case 1:
					break;
			}
		}
	}
}

/*
 * Holds one decoded frame's copied bytes and size, queued by onFrame for the render thread.
 */
package com.gallalio.android.c;

final class Frame {
	final VideoRecorder target;
	byte[] data;
	int width;
	int height;

	Frame(VideoRecorder target) {
		this.target = target;
	}
}

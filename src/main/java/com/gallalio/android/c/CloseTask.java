/*
 * Runs on the controller's single-thread executor after any queued decode work, stopping the
 * hardware decoder and releasing the software decoder, then clearing both fields.
 */
package com.gallalio.android.c;

final class CloseTask implements Runnable {
	final SerialVideoController owner;

	CloseTask(SerialVideoController target) {
		this.owner = target;
	}

	@Override
	public final void run() {
		if (this.owner.hardwareDecoder != null) {
			this.owner.hardwareDecoder.stop();
		}
		this.owner.hardwareDecoder = null;

		if (this.owner.decoder != null)
			this.owner.decoder.release();

		this.owner.decoder = null;
	}
}

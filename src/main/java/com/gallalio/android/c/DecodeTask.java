/*
 * Drains the controller's ring buffer in 2048-byte chunks and appends them to a pending stream. It
 * splits that stream at the controller's start code and passes each complete unit to dispatch on
 * the executor thread. Bytes from the last start code onward stay pending, so a unit split across
 * reads is joined on a later round.
 */
package com.gallalio.android.c;

import java.util.Arrays;

final class DecodeTask implements Runnable {
	final SerialVideoController owner;
	private final byte[] buffer;
	private final GrowableByteStream pending;

	DecodeTask(SerialVideoController target) {
		this.owner = target;
		this.buffer = new byte[2048];
		this.pending = new GrowableByteStream();
	}

	@Override
	public final void run() {
		// Loops only while more than one full chunk is buffered, so a partial chunk waits for the
		// next run.
		while (owner.ringBuffer.size() > this.buffer.length) {
			int len = owner.ringBuffer.read(this.buffer, this.buffer.length);
			if (len <= 4)
				return;

			try {
				this.pending.write(this.buffer, 0, len);
				byte[] buf = this.pending.buffer();
				int tailLen = this.pending.count();
				// hand every complete unit between two start codes to the decoder
				int idx = SerialVideoController.indexOf(buf, tailLen, 0, owner.startCode);
				while (idx != -1) {
					int next = SerialVideoController.indexOf(buf, tailLen, idx + owner.startCode.length, owner.startCode);
					if (next != -1) {
						// A unit spans from its start code up to, but not including, the next one,
						// so every unit begins with the start code.
						byte[] data = Arrays.copyOfRange(buf, idx, next);
						owner.dispatch(data, data.length);
					}
					idx = next;
				}
				// keep the data from the last start code for the next round
				idx = -1;
				// Scans backwards from tailLen minus the code length minus one, so comparing up to
				// start + 3 stays inside the pending bytes.
				for (int start = tailLen - owner.startCode.length - 1; start >= 0; start--) {
					if (buf[start] == owner.startCode[0]) {
						int i = 1;
						for (; i < owner.startCode.length; i++) {
							if (buf[start + i] != owner.startCode[i])
								break;
						}
						if (i == owner.startCode.length) {
							idx = start;
							break;
						}
					}
				}
				byte[] rest = pending.toByteArray();
				pending.reset();
				pending.write(rest, idx, rest.length - idx);

			} catch (Exception ignored) {

			}
		}

	}
}

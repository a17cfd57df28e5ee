/*
 * Fixed-capacity circular byte buffer, shared by the serial reader and the decode task; every
 * method is synchronized. Reads and writes copy at most len bytes, wrap to index 0 at the end of
 * storage, and return how many bytes moved. A write into a full buffer stores nothing rather than
 * overwrite.
 */
package com.gallalio.android.c;

public final class RingBuffer {
	private final byte[] data;
	private final int capacity;
	private int readPos, writePos, size;

	public RingBuffer() {
		this(8192);
	}

	public RingBuffer(int capacity) {
		this.capacity = capacity;
		this.data = new byte[this.capacity];
	}

	public final synchronized int size() {
		return size;
	}

	public final synchronized int read(byte[] buffer, int len) {
		if (size == 0)
			return 0;

		// First copies the contiguous run up to the write position or the array end. Example:
		// capacity 8, readPos 6, writePos 2, size 4 and len 3 copies 2 bytes, wraps, then copies 1
		// more and leaves readPos at 1.
		int copyable = Math.min((readPos < writePos ? writePos : capacity) - readPos, len);
		System.arraycopy(data, readPos, buffer, 0, copyable);
		readPos += copyable;

		// wrap around to the start of the storage
		if (readPos == capacity) {
			int copyable2 = Math.min(len - copyable, writePos);
			if (copyable2 > 0) {
				System.arraycopy(data, 0, buffer, copyable, copyable2);
				readPos = copyable2;
				copyable += copyable2;

			} else {
				readPos = 0;
			}
		}

		size -= copyable;
		return copyable;
	}

	public final synchronized int write(byte[] buffer, int len) {
		if (size == capacity)
			return 0;

		// Mirrors read: fills up to readPos or the array end, then wraps into the free space
		// before readPos.
		int copyable = Math.min((writePos < readPos ? readPos : capacity) - writePos, len);
		System.arraycopy(buffer, 0, data, writePos, copyable);
		writePos += copyable;

		// wrap around to the start of the storage
		if (writePos == capacity) {
			int copyable2 = Math.min(len - copyable, readPos);
			if (copyable2 > 0) {
				System.arraycopy(buffer, copyable, data, 0, copyable2);
				writePos = copyable2;
				copyable += copyable2;

			} else {
				writePos = 0;
			}
		}

		size += copyable;
		return copyable;
	}
}

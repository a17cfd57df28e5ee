/*
 * Byte output stream over a growable array, exposing the live array and count so callers can scan
 * written bytes without copying. Each write grows the array to at least double its length when
 * needed. reset keeps the array and only zeroes the count.
 */
package com.gallalio.android.c;

import java.io.OutputStream;
import java.util.Arrays;

public final class GrowableByteStream extends OutputStream {
	protected int count;
	protected byte[] buf;

	public GrowableByteStream() {
		this(32);
	}

	public GrowableByteStream(int size) {
		if (size < 0) {
			throw new IllegalArgumentException("Negative initial size: "
					+ size);
		}
		buf = new byte[size];
	}

	/**
	 * Returns the internal array itself; only the first count bytes are valid, and a later write
	 * may replace it.
	 */
	public final byte[] buffer() {
		return buf;
	}

	public final int count() {
		return count;
	}

	public final synchronized void reset() {
		count = 0;
	}

	@Override
	public final void close() {
	}

	public final synchronized byte[] toByteArray() {
		return Arrays.copyOf(buf, count);
	}

	@Override
	public final synchronized String toString() {
		return new String(buf, 0, count);
	}

	@Override
	public final synchronized void write(int b) {
		int newcount = count + 1;
		if (newcount > buf.length) {
			int max = Math.max(buf.length << 1, newcount);
			buf = Arrays.copyOf(buf, max);
		}
		buf[count] = (byte) b;
		count = newcount;
	}

	@Override
	public final synchronized void write(byte b[], int off, int len) {
		if ((off < 0) || (off > b.length) || (len < 0) || (off + len) > b.length || (off + len) < 0) {
			throw new IndexOutOfBoundsException();
		}
		if (len == 0) {
			return;
		}
		int newcount = count + len;
		if (newcount > buf.length) {
			// Example: a 32-byte array holding 30 bytes takes a 10-byte write by growing to
			// max(64, 40) = 64.
			int max = Math.max(buf.length << 1, newcount);
			buf = Arrays.copyOf(buf, max);
		}
		System.arraycopy(b, off, buf, count, len);
		count = newcount;
	}
}

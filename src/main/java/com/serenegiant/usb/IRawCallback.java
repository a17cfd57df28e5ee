/*
 * Callback interface receiving a data buffer with a time in microseconds.
 */
package com.serenegiant.usb;

import java.nio.ByteBuffer;

public interface IRawCallback {
	public abstract void onRaw(ByteBuffer byteBuffer, long timeUs);
}

/*
 * Receives decoded frames with their size; hw tells whether the hardware decoder produced them.
 */
package com.gallalio.android.c;

public interface FrameCallback {
	void onFrame(byte[] buffer, int width, int height, boolean hw);
}

/*
 * Holds a copied input chunk and its presentation time in microseconds, queued by decode.
 */
package com.gallalio.android.Encoder;

final class InputFrame {
	long timestampUs;
	byte[] data;
}

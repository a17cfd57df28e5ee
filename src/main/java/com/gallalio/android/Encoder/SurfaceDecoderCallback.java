package com.gallalio.android.Encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.support.annotation.NonNull;

import java.nio.ByteBuffer;

/**
 * Asynchronous callbacks for surface output. Frames are rendered to the surface, and the listener
 * receives only the size.
 */
final class SurfaceDecoderCallback extends MediaCodec.Callback {
	final HardwareEncoder decoder;

	SurfaceDecoderCallback(HardwareEncoder decoder) {
		this.decoder = decoder;
	}

	@Override
	public final void onInputBufferAvailable(@NonNull MediaCodec codec, int index) {
		try {
			InputFrame frame;
			synchronized (decoder.inputQueue){
				frame = decoder.inputQueue.poll();
			}
			if (frame != null) {
				final int dataLen = frame.data.length;
				ByteBuffer buffer = codec.getInputBuffer(index);
				if (buffer != null) buffer.put(frame.data, 0, dataLen);
				codec.queueInputBuffer(index, 0, dataLen, frame.timestampUs, 0);
			} else {
				// With an empty queue, the index is returned with a zero-length buffer at time 0.
				codec.queueInputBuffer(index, 0, 0, 0L, 0);
			}
		} catch (Exception e) {}
	}

	@Override
	public final void onOutputBufferAvailable(@NonNull MediaCodec codec, int index, @NonNull MediaCodec.BufferInfo info) {
		// Rendered to the surface before notifying. The listener receives null and the last known
		// cropped size.
		codec.releaseOutputBuffer(index, true);
		if (decoder.callbackRef != null && decoder.callbackRef.get() != null) {
			decoder.callbackRef.get()
					.onFrame(null, decoder.width, decoder.height);
		}
	}

	@Override
	public final void onOutputFormatChanged(@NonNull MediaCodec codec, @NonNull MediaFormat format) {
		// Width and height feed later onFrame calls. Crop bounds are inclusive.
		decoder.format = format;
		int colorFormat = decoder.format.getInteger(MediaFormat.KEY_COLOR_FORMAT);
		decoder.nv12Output = HardwareEncoder.isSemiPlanar(colorFormat);
		decoder.width = decoder.format.getInteger(MediaFormat.KEY_WIDTH);
		decoder.height = decoder.format.getInteger(MediaFormat.KEY_HEIGHT);
		if (decoder.format.containsKey("crop-left") && decoder.format.containsKey("crop-right")) {
			decoder.width = decoder.format.getInteger("crop-right") + 1 - decoder.format.getInteger("crop-left");
		}
		if (decoder.format.containsKey("crop-top") && decoder.format.containsKey("crop-bottom")) {
			decoder.height = decoder.format.getInteger("crop-bottom") + 1 - decoder.format.getInteger("crop-top");
		}
	}

	@Override
	public final void onError(@NonNull MediaCodec codec, @NonNull MediaCodec.CodecException e) {}
}

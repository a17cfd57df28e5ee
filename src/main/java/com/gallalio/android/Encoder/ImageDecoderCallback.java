/*
 * Runs HardwareEncoder's codec in asynchronous mode when decoding to byte buffers. It feeds chunks
 * from the shared inputQueue, converts each output Image to I420 in the decoder's shared
 * outputBuffer, passes that buffer to the listener, and records size and layout on format changes.
 */
package com.gallalio.android.Encoder;

import android.graphics.Rect;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.support.annotation.NonNull;

import java.nio.ByteBuffer;

final class ImageDecoderCallback extends MediaCodec.Callback {
	final HardwareEncoder decoder;

	ImageDecoderCallback(HardwareEncoder decoder) {
		this.decoder = decoder;
	}

	/**
	 * When no chunk is queued, a zero-length buffer is queued, handing the index back to the codec
	 * instead of keeping it; exceptions are swallowed.
	 */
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
				codec.queueInputBuffer(index, 0, 0, 0L, 0);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Converts the Image's crop area, reallocating decoder.outputBuffer only when the size
	 * changes, then releases the index without rendering.
	 */
	@Override
	public final void onOutputBufferAvailable(@NonNull MediaCodec codec, int index, @NonNull MediaCodec.BufferInfo info) {
		try {
			Image image = codec.getOutputImage(index);
			if (image != null) {
				Rect cropRect = image.getCropRect();
				int cropWidth = cropRect.width();
				int cropHeight = cropRect.height();

				if (decoder.outputBuffer == null || decoder.outputBuffer.length != cropWidth * cropHeight * 3 / 2) {
					decoder.outputBuffer = new byte[cropWidth * cropHeight * 3 / 2];
				}

				HardwareEncoder.convertImageToI420(image, decoder.outputBuffer);

				if (decoder.callbackRef != null && decoder.callbackRef.get() != null) {
					decoder.callbackRef.get()
							.onFrame(decoder.outputBuffer, cropWidth, cropHeight);
				}
			}

			codec.releaseOutputBuffer(index, false);
		} catch (Exception e) {}
	}

	/**
	 * Uses the same size rule as the sync path: crop bounds are inclusive, so crop-top 0 and
	 * crop-bottom 1079 give a height of 1080.
	 */
	@Override
	public final void onOutputFormatChanged(@NonNull MediaCodec codec, @NonNull MediaFormat format) {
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

/*
 * Records H.264 video into an MP4 file: the caller renders frames onto the encoder's input
 * surface, and codec output is copied into a MediaMuxer track. prepare sets up codec, surface and
 * muxer; drain should be called repeatedly to move ready output into the file; release sends end
 * of stream, drains the rest and closes everything. The track is added and the muxer started only
 * when the codec reports its output format, so no sample is written before that.
 */
package com.gallalio.android.Encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.view.Surface;

import java.nio.ByteBuffer;

final public class MediaEncoder {

	private MediaCodec codec;
	private Surface inputSurface;
	private MediaMuxer muxer;
	private MediaCodec.BufferInfo bufferInfo;
	private int trackIndex = -1;
	private boolean muxerStarted = false;
	private String outputPath;

	/**
	 * Without endOfStream it returns as soon as no output is ready. With it, it signals end of
	 * input and keeps polling every millisecond until the end-of-stream buffer arrives. Exceptions
	 * end the drain silently.
	 */
	private void drainEncoder(boolean endOfStream) {
		if (muxer == null || codec == null) return;
		if (endOfStream) {
			codec.signalEndOfInputStream();
		}

		try {

			while (true) {
				ByteBuffer[] encoderOutputBuffers = codec.getOutputBuffers();
				while (true) {
					int encoderStatus = codec.dequeueOutputBuffer(bufferInfo, 1000);
					if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
						if (!endOfStream) {
							return;
						}
					} else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
						// A new buffer array must be fetched, so the outer loop restarts.
						break;
					} else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
						if (muxerStarted) {
							throw new RuntimeException("format changed twice");
						}
						MediaFormat newFormat = codec.getOutputFormat();
						// The output format carries the codec config, so the track is added and
						// the muxer started here, before any sample is written.
						trackIndex = muxer.addTrack(newFormat);
						muxer.start();
						lastPtsUs = 0;
						muxerStarted = true;
					} else if (encoderStatus >= 0) {
						ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
						if (encodedData == null) {
							throw new RuntimeException("encoderOutputBuffer " + encoderStatus +
									" was null");
						}

						if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
							// The codec config data was pulled out and fed to the muxer when we got
							// the INFO_OUTPUT_FORMAT_CHANGED status. Ignore it.
							bufferInfo.size = 0;
						}

						if (bufferInfo.size != 0) {
							if (!muxerStarted) {
								throw new RuntimeException("muxer hasn't started");
							}

							encodedData.position(bufferInfo.offset);
							encodedData.limit(bufferInfo.offset + bufferInfo.size);

							if (bufferInfo.presentationTimeUs < lastPtsUs) {
								// keep timestamps from going backwards
								bufferInfo.presentationTimeUs = (lastPtsUs += 100000);
							}

							// A late sample is moved 100000 microseconds past the last one: last
							// 2000000 and incoming 1900000 give 2100000, which becomes the new
							// last value.
							lastPtsUs = bufferInfo.presentationTimeUs;

							if (bufferInfo.presentationTimeUs < 0) {
								bufferInfo.presentationTimeUs = 0;
							}

							muxer.writeSampleData(trackIndex, encodedData, bufferInfo);
						}

						// Every dequeued buffer is returned, even when nothing was written from
						// it.
						codec.releaseOutputBuffer(encoderStatus, false);

						if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
							return;
						}
					}
				}
			}

		} catch (Exception e) {}
	}

	public final String getOutputPath() {
		return outputPath;
	}

	private long lastPtsUs = 0;

	/**
	 * Bit rate is width * height * 6 bits per second, so 1280 x 720 gives 5529600, with one key
	 * frame per second. The input surface has to be created after configure and before start.
	 * Returns false, with the codec and surface released, if any step throws.
	 */
	public final synchronized boolean prepare(String path, int width, int height) {
		muxerStarted = false;
		try {
			bufferInfo = new MediaCodec.BufferInfo();
			MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
			format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
			format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 6);
			format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
			format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
			codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
			codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			inputSurface = codec.createInputSurface();
			codec.start();
			outputPath = path;
			muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
			return true;
		} catch (Exception e) {
			// A codec already started gives up its hardware and input surface.
			if (codec != null) codec.release();
			if (inputSurface != null) inputSurface.release();
			muxer = null;
			inputSurface = null;
			codec = null;
			return false;
		}
	}

	public final Surface getInputSurface() {
		return inputSurface;
	}

	/**
	 * The remaining output is drained before the codec stops, and the muxer is released even if
	 * its stop throws.
	 */
	public final synchronized void release() {
		drainEncoder(true);
		if (codec != null) {
			codec.stop();
			codec.release();
			codec = null;
		}

		if (inputSurface != null) {
			inputSurface.release();
			inputSurface = null;
		}

		if (muxer != null) {
			try {
				muxer.stop();
			} finally {
				muxer.release();
				muxer = null;
			}
		}

		muxerStarted = false;
	}

	public final synchronized void drain() {
		drainEncoder(false);
	}

	/**
	 * True only between a successful prepare and release, because the muxer is created last in
	 * prepare.
	 */
	public final boolean isPrepared() {
		return (muxer != null);
	}
}

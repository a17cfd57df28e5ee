/*
 * Decodes an H.264 Annex B byte stream with Android MediaCodec and hands each decoded frame to a
 * listener held by weak reference. setCallback must run first, because decode ignores input until
 * started is true. decode then scans incoming data for SPS and PPS units, keeps copies, and builds
 * the codec with them as csd-0 and csd-1 only once both are found. From API 21 chunks go into
 * inputQueue, and the callback objects feed and drain the codec asynchronously; below that, decode
 * pushes input and pulls output itself. Output is converted to I420 by native helpers in Decoder,
 * and stop releases everything so the next stream starts with a fresh SPS and PPS search.
 */
package com.gallalio.android.Encoder;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.gallalio.android.OpenH264.Decoder;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

final public class HardwareEncoder  {

	/**
	 * Weak, so this object does not keep the listener alive; every delivery checks get() for null
	 * first.
	 */
	WeakReference<EncoderFrameListener> callbackRef;
	private MediaCodec codec;
	private Surface surface;
	/**
	 * Last configured or reported format. The sync output path reads its uncropped KEY_WIDTH and
	 * KEY_HEIGHT as the plane size for conversion.
	 */
	MediaFormat format;
	/**
	 * I420 frame reused across outputs and also written by the callback classes. Listeners get
	 * this same array every time, so they must copy any data they keep.
	 */
	byte[] outputBuffer;
	/**
	 * Copies of the first SPS and PPS units found, each including its leading start code. They are
	 * null until found, and again after setCallback or stop.
	 */
	private ByteBuffer spsBuffer, ppsBuffer;
	/**
	 * Wall-clock base for presentation times; 0 means the next chunk is the first and gets
	 * timestamp 0.
	 */
	private long startTimeNs;

	/**
	 * Copies the crop rectangle of a YUV 420 Image into output as I420 through native code,
	 * passing each plane's row and pixel strides and the crop offsets. output must hold at least
	 * cropWidth * cropHeight * 3 / 2 bytes.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	static void convertImageToI420(Image image, byte[] output) {
		Rect cropRect = image.getCropRect();
		int frameWidth = image.getWidth();
		int frameHeight = image.getHeight();
		Image.Plane[] planes = image.getPlanes();

		int srcYRowStride = planes[0].getRowStride();
		int srcUVRowStride = planes[1].getRowStride();
		int srcVRowStride = planes[2].getRowStride();
		int srcYPixelStride = planes[0].getPixelStride();
		int srcUVPixelStride = planes[1].getPixelStride();
		int srcVPixelStride = planes[2].getPixelStride();

		Decoder.nativeImageToI420(
				output,
				cropRect.width(), cropRect.height(),
				planes[0].getBuffer(), planes[1].getBuffer(), planes[2].getBuffer(),
				srcYRowStride, srcUVRowStride, srcVRowStride,
				srcYPixelStride, srcUVPixelStride, srcVPixelStride,
				cropRect.top, cropRect.left, frameWidth, frameHeight);
	}

	/**
	 * Four-byte Annex B start code that precedes each NAL unit in the stream.
	 */
	private static final byte[] START_CODE = new byte[] {0, 0, 0, 1};

	/**
	 * Returns the first index at or after fromIndex where smallerArray occurs in the first
	 * outArraySize bytes, or -1. Start positions stay below outArraySize - smallerArray.length, so
	 * every compared index stays below outArraySize; with the 4-byte start code, a hit at i
	 * guarantees frame[i + 4] is readable.
	 */
	private static int indexOf(final byte[] outerArray, final int outArraySize, int fromIndex, final byte[] smallerArray) {
		for(int i = fromIndex ; i < outArraySize - smallerArray.length; i++) {
			if(outerArray[i] == smallerArray[0]) {
				int j = 1;
				while(j < smallerArray.length) {
					if(outerArray[i + j] != smallerArray[j])
						break;

					j++;
				}
				if(j == smallerArray.length) return i;
			}
		}
		return -1;
	}

	/**
	 * MediaCodec callback mode needs API 21; below it, decode drives the codec synchronously.
	 */
	private boolean useAsync = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

	/**
	 * Must be called before decode, which drops all input until started is true. It clears any
	 * stored SPS and PPS so a new stream's parameter sets are searched again, and clears surface
	 * so decoding targets byte buffers; it does not release an existing codec.
	 */
	public final void setCallback(EncoderFrameListener frameListener) {
		started = true;
		spsBuffer = null;
		ppsBuffer = null;
		callbackRef = new WeakReference<>(frameListener);
		surface = null;
	}

	/**
	 * Tells whether a codec color format stores chroma interleaved rather than in separate planes;
	 * formats not listed are logged and treated as planar.
	 */
	static boolean isSemiPlanar(int colorFormat) {
		switch (colorFormat) {
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar: // 19
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar: // 20
				return false;
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar: // 21
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar: // 39
			case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar: // 0x7f000100
				return true;
			default:
				Log.w("HwH264Decoder", "unknown format " + colorFormat);
		}
		return false;
	}

	/**
	 * Set from the output format; selects the NV12 or I420 native conversion in the sync path.
	 */
	boolean nv12Output = false;

	/**
	 * Returns null below API 21, and also when no decoder name contains "mtk". Only in that case
	 * does it look for a decoder whose lower-cased name contains both "google" and "h264",
	 * returning the first one. A null result makes decode fall back to createDecoderByType.
	 */
	private static String findHwDecoderName() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return null;
		}

		MediaCodecList codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
		MediaCodecInfo[] codecInfos = codecList.getCodecInfos();

		boolean hasMtkDecoder = false;
		for (MediaCodecInfo ci : codecInfos) {
			if (ci.isEncoder()) continue;
			if (ci.getName().toLowerCase().contains("mtk")) {
				hasMtkDecoder = true;
				break;
			}
		}

		if (hasMtkDecoder) {
			for (MediaCodecInfo ci : codecInfos) {
				if (ci.isEncoder()) continue;
				String name = ci.getName().toLowerCase();
				if (name.contains("google") && name.contains("h264")) {
					return ci.getName();
				}
			}
		}
		return null;
	}

	/**
	 * Size given to the codec format before the stream reports its own; each format change
	 * replaces it with the cropped output size.
	 */
	int width = 640, height = 480;

	/**
	 * Feeds one chunk of Annex B data; bytes past length are ignored. Chunks shorter than five
	 * bytes cannot hold a start code plus a NAL header, so they are dropped.
	 */
	public final synchronized void decode(byte[] frame, int length) {
		if (!started) return;
		if (length < 5) return;

		// Until a codec exists, each call looks for parameter sets. SPS and PPS may arrive in
		// different calls because found buffers persist, and chunks seen before both are found are
		// dropped at the null-codec check.
		if (codec == null) {
			int nalStart = indexOf(frame, length, 0, START_CODE);
			while (nalStart != -1) {
				if (spsBuffer == null) {
					// The NAL type is the low five bits of the header byte after the start code:
					// 0x67 & 0x1F = 7 is an SPS, and 0x68 & 0x1F = 8 is a PPS.
					if ((frame[nalStart + START_CODE.length] & 0x1F) == 0x07) {
						// The unit runs to the next start code, or to length when it is the last
						// one.
						int nextStart = indexOf(frame, length, nalStart + START_CODE.length, START_CODE);
						// A copy, so a kept buffer doesn't see later writes to the caller's array.
						spsBuffer = nextStart != -1 ? ByteBuffer.wrap(Arrays.copyOfRange(frame, nalStart, nextStart + 1))
								: ByteBuffer.wrap(Arrays.copyOfRange(frame, nalStart, length));
					}
				}
				if (ppsBuffer == null) {
					if ((frame[nalStart + START_CODE.length] & 0x1F) == 0x08) {
						int nextStart = indexOf(frame, length, nalStart + START_CODE.length, START_CODE);
						ppsBuffer = nextStart != -1 ? ByteBuffer.wrap(Arrays.copyOfRange(frame, nalStart, nextStart + 1))
								: ByteBuffer.wrap(Arrays.copyOfRange(frame, nalStart, length));
					}
				}
				// Scanning stops once both are held; the whole chunk, including any later units,
				// is still fed to the codec below.
				if (spsBuffer != null && ppsBuffer != null) {
					break;
				}
				nalStart = indexOf(frame, length, nalStart + START_CODE.length, START_CODE);
			}

			// The four configurations differ only in output target and mode: surface or byte
			// buffers, async or sync. Each resets startTimeNs so the first chunk gets timestamp 0.
			// On failure each releases the codec and returns, and because SPS and PPS stay stored,
			// the next call tries to create the codec again.
			if (spsBuffer != null && ppsBuffer != null) {
				if (surface != null) {
					if (useAsync) {
						startTimeNs = 0L;
						format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
						format.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
						format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
						format.setByteBuffer("csd-0", spsBuffer);
						format.setByteBuffer("csd-1", ppsBuffer);
						SurfaceDecoderCallback decoderCallback = new SurfaceDecoderCallback(this);
						try {
							String hwName = findHwDecoderName();
							codec = TextUtils.isEmpty(hwName) ? MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
									: MediaCodec.createByCodecName(hwName);
							// The callback must be set before configure for the codec to run in
							// asynchronous mode.
							if (useAsync) codec.setCallback(decoderCallback);
							codec.configure(format, surface, null, 0);
							codec.start();
							started = true;
						} catch (Exception e) {
							e.printStackTrace();
							if (codec != null) codec.release();
							codec = null;
							return;
						}
					} else {
						startTimeNs = 0L;
						format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
						format.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
						format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
						format.setByteBuffer("csd-0", spsBuffer);
						format.setByteBuffer("csd-1", ppsBuffer);
						try {
							String hwName = findHwDecoderName();
							codec = TextUtils.isEmpty(hwName) ? MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
									: MediaCodec.createByCodecName(hwName);
							codec.configure(format, surface, null, 0);
							codec.start();
							started = true;
						} catch (Exception e) {
							e.printStackTrace();
							if (codec != null) codec.release();
							codec = null;
							return;
						}
					}
				} else {
					// With no surface the codec writes to byte buffers; async mode asks for
					// YUV420Flexible so that output can be read as an Image.
					if (useAsync) {
						startTimeNs = 0L;
						format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
						format.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
						format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
						format.setByteBuffer("csd-0", spsBuffer);
						format.setByteBuffer("csd-1", ppsBuffer);
						ImageDecoderCallback decoderCallback = new ImageDecoderCallback(this);
						try {
							String hwName = findHwDecoderName();
							codec = TextUtils.isEmpty(hwName) ? MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
									: MediaCodec.createByCodecName(hwName);
							if (useAsync) codec.setCallback(decoderCallback);
							codec.configure(format, null, null, 0);
							codec.start();
							started = true;
						} catch (Exception e) {
							e.printStackTrace();
							if (codec != null) codec.release();
							codec = null;
							return;
						}
					} else {
						startTimeNs = 0L;
						format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
						format.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
						// Sync mode first asks for planar YUV420. If configure or start throws, it
						// retries once with semi-planar before giving up.
						format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
						format.setByteBuffer("csd-0", spsBuffer);
						format.setByteBuffer("csd-1", ppsBuffer);
						try {
							String hwName = findHwDecoderName();
							codec = TextUtils.isEmpty(hwName) ? MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
									: MediaCodec.createByCodecName(hwName);
							codec.configure(format, null, null, 0);
							codec.start();
							started = true;
						} catch (Exception e) {
							e.printStackTrace();
							if (codec != null) codec.release();
							codec = null;
							try {
								format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
								String hwName = findHwDecoderName();
								codec = TextUtils.isEmpty(hwName) ? MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
										: MediaCodec.createByCodecName(hwName);
								codec.configure(format, null, null, 0);
								codec.start();
								started = true;
							} catch (Exception ee) {
								ee.printStackTrace();
								if (codec != null) codec.release();
								codec = null;
								return;
							}
						}
					}
				}
			}
		}

		// Either SPS and PPS are still missing or codec creation failed, so the chunk is dropped.
		if (codec == null) return;

		long timestamp;
		// The first chunk fed to a new codec defines time zero.
		if (0 == startTimeNs) {
			timestamp = 0L;
			startTimeNs = System.nanoTime();
		} else {
			// Nanoseconds to microseconds: 1 s elapsed gives 1000000.
			timestamp = (System.nanoTime() - startTimeNs) / 1000;
		}

		if (useAsync) {
			// Async mode copies the chunk, because the caller may reuse its array before the input
			// callback runs. It queues the copy under the queue's own lock, which the callbacks
			// also take; output then arrives through the callback objects, not here.
			InputFrame inputFrame = new InputFrame();
			inputFrame.data = Arrays.copyOf(frame, length);
			inputFrame.timestampUs = timestamp;
			synchronized (inputQueue) {
				inputQueue.offer(inputFrame);
			}
			return;
		}

		MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

		try {
			// Waits up to 500 microseconds for a free input buffer. If none is free, the chunk is
			// dropped but output is still drained below.
			int inputIndex = codec.dequeueInputBuffer(500);
			if (inputIndex >= 0) {
				ByteBuffer buffer = codec.getInputBuffers()[inputIndex];
				buffer.put(frame, 0, length);
				codec.queueInputBuffer(inputIndex, 0, length, timestamp, 0);
			}

			while (true) {
				// Drains every ready output buffer; any negative status other than a format
				// change, such as try-again, ends the call.
				int outputIndex = codec.dequeueOutputBuffer(bufferInfo, 500);
				switch (outputIndex) {
					case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
					{
						format = codec.getOutputFormat();
						nv12Output = isSemiPlanar(format.getInteger(MediaFormat.KEY_COLOR_FORMAT));
						width = format.getInteger(MediaFormat.KEY_WIDTH);
						height = format.getInteger(MediaFormat.KEY_HEIGHT);
						// Crop bounds are inclusive, so crop-left 0 and crop-right 1919 give a
						// width of 1920.
						if (format.containsKey("crop-left") && format.containsKey("crop-right")) {
							width = format.getInteger("crop-right") + 1 - format.getInteger("crop-left");
						}
						if (format.containsKey("crop-top") && format.containsKey("crop-bottom")) {
							height = format.getInteger("crop-bottom") + 1 - format.getInteger("crop-top");
						}
						break;
					}
					default:
					{
						if (outputIndex >= 0) {
							// Surface output is rendered by releasing with true; the listener gets
							// a null buffer and only the size.
							if (surface != null) {
								if (callbackRef != null && callbackRef.get() != null) {
									callbackRef.get()
											.onFrame(null, width, height);
								}
								codec.releaseOutputBuffer(outputIndex, true);
							} else {
								if (useAsync && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
									Image image = codec.getOutputImage(outputIndex);
									if (image != null) {
										Rect cropRect = image.getCropRect();
										int cropWidth = cropRect.width();
										int cropHeight = cropRect.height();

										// Reallocates only when the crop size changes; for
										// example, 1920 x 1080 needs 3110400 bytes.
										if (outputBuffer == null || outputBuffer.length != cropWidth * cropHeight * 3 / 2) {
											outputBuffer = new byte[cropWidth * cropHeight * 3 / 2];
										}

										convertImageToI420(image, outputBuffer);

										if (callbackRef != null && callbackRef.get() != null) {
											callbackRef.get()
													.onFrame(outputBuffer, cropWidth, cropHeight);
										}
									}
								} else {
									ByteBuffer outputBuffer = codec.getOutputBuffers()[outputIndex];
									if (bufferInfo.size > 0) {
										// I420 needs width * height * 3 / 2 bytes, so 640 x 480
										// gives 460800. The output is converted only if the codec
										// buffer holds at least that many bytes; the uncropped
										// plane size comes from format, and the cropped width and
										// height are written.
										int bufferSize = width * height * 3 / 2;
										if (this.outputBuffer == null || this.outputBuffer.length != bufferSize) {
											this.outputBuffer = new byte[bufferSize];
										}
										if (outputBuffer.remaining() >= this.outputBuffer.length) {

											int planeWidth = format.getInteger(MediaFormat.KEY_WIDTH);
											int planeHeight = format.getInteger(MediaFormat.KEY_HEIGHT);

											if (nv12Output) {
												Decoder.nativeNV12BuffertoI420(outputBuffer,
														planeWidth, planeHeight, this.outputBuffer, width, height);
											} else {
												Decoder.nativeI420BuffertoI420(outputBuffer,
														planeWidth, planeHeight, this.outputBuffer, width, height);
											}

											if (callbackRef != null && callbackRef.get() != null) {
												callbackRef.get()
														.onFrame(this.outputBuffer, width, height);
											}
										}
									}
								}
								// Every dequeued byte-mode buffer is returned without rendering,
								// whether or not a frame was delivered.
								codec.releaseOutputBuffer(outputIndex, false);
							}
						} else {
							return;
						}

						break;
					}
				}
			}
		} catch (Exception e) {
			// A codec error ends only this call; the codec stays in place for the next chunk.
			e.printStackTrace();
		}
	}

	/**
	 * Hand-off between decode and the async callbacks. Every access locks on the queue itself,
	 * because the callbacks do not hold this object's lock.
	 */
	final Queue<InputFrame> inputQueue = new LinkedList<>();

	/**
	 * True from setCallback until stop; decode drops input while it is false.
	 */
	private boolean started = false;

	public final synchronized boolean isStarted() {
		return started;
	}

	/**
	 * Releases the codec and forgets the frame buffer and the parameter sets. After this,
	 * setCallback is needed before decode accepts input again.
	 */
	public final synchronized void stop() {
		if (codec != null) {
			codec.stop();
			codec.release();
			codec = null;
		}
		outputBuffer = null;
		spsBuffer = ppsBuffer = null;
		started = false;
	}

	/**
	 * Releases codec resources if the object is collected without stop being called.
	 */
	@Override
	public final void finalize() {
		stop();
	}
}

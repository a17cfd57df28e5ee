/*
 * The recorder's reader thread calls readFrames in a loop; each call sends a poll packet,
 * optionally with the latest queued AT command, and reads at least 512 bytes into the ring buffer.
 * Once more than 2048 bytes are buffered, it queues DecodeTask on a single-thread executor, which
 * feeds each unit to dispatch. dispatch creates the decoder for the chosen mode on first use and
 * forwards frames to the weakly held listener. close shuts the port and queues CloseTask behind
 * any pending decode work.
 */
package com.gallalio.android.c;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.gallalio.android.Encoder.EncoderFrameListener;
import com.gallalio.android.Encoder.HardwareEncoder;
import com.gallalio.android.OpenH264.Decoder;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Drives the camera over USB serial: polls for H.264 data, splits it at start codes, and decodes
 * it in software or on the hardware decoder.
 */
public final class SerialVideoController implements EncoderFrameListener {
	final byte[] startCode = { 0, 0, 0, 1 };
	Decoder decoder;
	HardwareEncoder hardwareDecoder;
	final boolean hardwareMode;
	private UsbSerialDriver port;
	WeakReference<FrameCallback> listenerRef;
	/**
	 * 512 KiB between the reader thread, which writes, and the decode executor, which reads.
	 */
	final RingBuffer ringBuffer = new RingBuffer(512 * 1024);
	/**
	 * Runs DecodeTask and CloseTask one after another on one thread, so decoding and closing never
	 * overlap.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * Last exposure level and mode; setResolution sends them again after every resolution command.
	 */
	private int exposure = 0x2000;
	private int aeMode = 0;
	private boolean ledOn = false;
	private boolean mirrorOn = false;

	/**
	 * Returns the first index at or after offset where target starts, or -1; only starts below len
	 * - target.length are tried, so with len 8 and a 4-byte target the last start checked is 3.
	 */
	static int indexOf(byte[] buffer, int len, int offset, byte[] target) {
		for (int i = offset; i < len - target.length; i++) {
			if (buffer[i] == target[0]) {
				int j;
				for (j = 1; j < target.length && buffer[i + j] == target[j]; j++) {
				}
				if (j == target.length) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Decodes one start-code-delimited unit. In hardware mode frames come back later through
	 * onFrame. In software mode a decoded frame is copied into a width*height*3/2 buffer and
	 * passed on with hw false; for example, 640x480 gives 460800 bytes.
	 */
	void dispatch(byte[] buffer, int len) {
		if (hardwareMode) {
			if (hardwareDecoder == null) {
				hardwareDecoder = new HardwareEncoder();
			}
			if (!hardwareDecoder.isStarted()) {
				if (listenerRef != null) {
					if (listenerRef.get() != null) {
						hardwareDecoder.setCallback(this);
					}
				}
			}
			hardwareDecoder.decode(buffer, len);

		} else {
			if (decoder == null) {
				decoder = new Decoder();
			}
			if (!decoder.isInitialized()) {
				if (listenerRef != null) {
					if (listenerRef.get() != null) {
						decoder.initialize();
					}
				}
			}
			if (decoder.decode(buffer, len)) {
				int width = decoder.getWidth(), height = decoder.getHeight();
				byte[] yuvBuffer = new byte[width * height * 3 / 2];
				decoder.getFrame(yuvBuffer);
				if (listenerRef != null) {
					if (listenerRef.get() != null) {
						listenerRef.get().onFrame(yuvBuffer, width, height, false);
					}
				}
			}
		}
	}

	/**
	 * One instance is reused, so its pending bytes carry over between runs.
	 */
	private Runnable decodeTask = new DecodeTask(this);
	private final byte[] readBuf = new byte[2048];
	/**
	 * Collects one poll's reply before it is copied into the ring buffer.
	 */
	private final GrowableByteStream lineBuf = new GrowableByteStream(1024);

	public SerialVideoController(UsbSerialDriver driver, boolean hardwareMode) {
		this.port = driver;
		this.hardwareMode = hardwareMode;
	}

	/**
	 * Holds at most one prefixed command; its monitor also guards lastSendTime in readFrames.
	 */
	private final Queue<byte[]> commandQueue = new LinkedList<>();

	private long lastSendTime = 0;

	// only the latest command is kept; it is sent with the next poll packet
	private void sendCommand(byte[] buffer) {
		synchronized (commandQueue) {
			commandQueue.clear();
			byte[] data = new byte[1 + buffer.length];
			// Marker byte ahead of the command text; readFrames reports cmd.length - 1 as the
			// length, which leaves this byte out.
			data[0] = -91;
			System.arraycopy(buffer, 0, data, 1, buffer.length);
			commandQueue.offer(data);
		}
	}

	public final void toggleMirror() {
		mirrorOn = !mirrorOn;
		sendCommand((mirrorOn ? "AT+VIDEO -x1 -y1\r\n" : "AT+VIDEO -x0 -y0\r\n").getBytes());
	}

	public final void setCscParams(int lum, int con, int hue, int sat) {
		sendCommand(String.format(Locale.US, "AT+CSC -l%d -c%d -h%d -s%d\r\n", lum, con, hue, sat).getBytes());
	}

	public final void setExposure(int level, boolean enable) {
		int mode = enable ? 0 : 1;
		// Enabled maps to mode 0, disabled to 1; the values are remembered for setResolution.
		sendCommand(String.format(Locale.US, "AT+AE -o%d -i1 -h1 -r0\r\nAT+AEM -a%d -b0 -c0 -d0 -e%d -f1024 -g1024 -h1024\r\n", mode, mode, level).getBytes());
		this.exposure = level;
		this.aeMode = mode;
	}

	/**
	 * The map covers all four VideoSize values; the exposure commands are appended so that a mode
	 * change keeps the last exposure settings.
	 */
	public final void setResolution(VideoSize size) {
		HashMap<VideoSize, String> commands = new HashMap<>();
		commands.put(VideoSize.Size_320x240, "AT+VIDEO -m0 -p1 -f15 -b300 -e1 -g8\r\n");
		commands.put(VideoSize.Size_640x480, "AT+VIDEO -m0 -p2 -f15 -b600 -e1 -g8\r\n");
		commands.put(VideoSize.Size_640x480_900k, "AT+VIDEO -m0 -p2 -f15 -b900 -e1 -g8\r\n");
		commands.put(VideoSize.Size_1280x720_1500k, "AT+VIDEO -m0 -p3 -f15 -b1500 -e1 -g8\r\n");
		sendCommand((commands.get(size) + String.format(Locale.US, "AT+AE -o%d -i1 -h1 -r0\r\nAT+AEM -a%d -b0 -c0 -d0 -e%d -f1024 -g1024 -h1024\r\n", aeMode, aeMode, exposure)).getBytes());
	}

	/**
	 * Held weakly so the controller does not keep the listener alive; with null, decoded frames
	 * are no longer delivered.
	 */
	public final void setFrameListener(FrameCallback listener) {
		if (listener == null) {
			listenerRef = null;
		} else {
			listenerRef = new WeakReference<>(listener);
		}
	}

	/**
	 * Hardware decoder callback: forwards the frame to the listener with hw true.
	 */
	@Override
	public final void onFrame(byte[] buffer, int width, int height) {
		if (listenerRef != null) {
			if (listenerRef.get() != null) {
				listenerRef.get().onFrame(buffer, width, height, true);
			}
		}
	}

	public final void toggleLed() {
		ledOn = !ledOn;
		sendCommand((ledOn ? "AT+LED -e1\r\n" : "AT+LED -e0\r\n").getBytes());
	}

	public final void switchInput() {
		sendCommand("AT+SWITCH -e1\r\n".getBytes());
	}

	/**
	 * Nulling the port makes later readFrames calls return at once. CloseTask then runs after any
	 * decode task already queued, because shutdown still runs queued tasks. Later execute calls
	 * from readFrames are rejected, and that exception is caught there.
	 */
	public final void close() {
		try {
			if (this.port != null) {
				this.port.close();
			}
			this.port = null;
		} catch (Exception ignored) {

		}
		executor.execute(new CloseTask(this));
		executor.shutdown();
	}

	/**
	 * One poll cycle: sends a request, collects the reply, and buffers it for decoding; does
	 * nothing once the port is closed.
	 */
	public final void readFrames() throws IOException {
		if (port == null) {
			return;
		}
		// poll packet header; byte 4 carries the length of an attached command
		byte[] head = new byte[] { -1, 2, 0, 90, 0 };
		synchronized (commandQueue) {
			byte[] cmd = null;
			long current = System.currentTimeMillis();
			// A queued command goes out at most once per 200 ms; otherwise a bare header is sent
			// and the command keeps waiting.
			if (current - lastSendTime > 200) {
				lastSendTime = current;
				cmd = commandQueue.poll();
			}
			if (cmd == null) {
				port.write(head, 1000);
			} else {
				// Example: a 20-byte command plus its marker makes cmd 21 bytes, head[4] 20 and a
				// 26-byte packet.
				head[4] = (byte) (cmd.length - 1);
				byte[] packet = new byte[cmd.length + 5];
				System.arraycopy(head, 0, packet, 0, 5);
				System.arraycopy(cmd, 0, packet, 5, cmd.length);
				port.write(packet, 1000);
			}
		}
		int len;
		readLoop:
		for (;;) {
			lineBuf.reset();
			// Reads in 20 ms slices until at least 512 bytes are collected; the last read may push
			// the total past 512.
			do {
				// A negative read resends the header with bytes 3 and 4 zeroed and restarts
				// collection from an empty buffer.
				if ((len = port.read(readBuf, 20)) < 0) {
					head[3] = 0;
					head[4] = 0;
					port.write(head, 1000);
					continue readLoop;
				}
				lineBuf.write(readBuf, 0, len);
			} while (lineBuf.count() < 512);
			break;
		}
		ringBuffer.write(lineBuf.buffer(), lineBuf.count());
		try {
			// Decoding is queued only when more than 2048 bytes are buffered, which matches
			// DecodeTask's loop condition.
			if (ringBuffer.size() > 2048)
				executor.execute(decodeTask);

		} catch (Exception ignored) {
		}
	}
}

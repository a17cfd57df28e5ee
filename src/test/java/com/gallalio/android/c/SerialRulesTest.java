/*
 * Unit tests for the serial video pieces under Robolectric. One encodes real H.264 frames with
 * JCodec, wraps them in junk and a trailing start code, feeds them into the controller's ring
 * buffer 1000 bytes at a time and checks what DecodeTask hands the frame callback. One checks
 * RingBuffer and GrowableByteStream bookkeeping with small sizes. One drives SerialVideoController
 * through a fake UsbSerialDriver that records each write, to check packet framing, the retry after
 * a failed read and the spacing of commands.
 */
package com.gallalio.android.c;

import static org.junit.Assert.*;

import com.hoho.android.usbserial.driver.UsbSerialDriver;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Rules the serial link rests on: stream split, ring and stream buffers, command framing. */
@RunWith(RobolectricTestRunner.class)
public class SerialRulesTest {

    // DecodeTask: junk before the first start code is dropped, units are cut at start codes across
    // 2048-byte chunks, and the last unit waits for the next start code.
    @Test
    public void decodeTaskSplitsAtStartCodes() throws Exception {
        // Real encoder output, so the stream holds genuine units with start codes.
        H264Encoder encoder = H264Encoder.createH264Encoder();
        Picture picture = Picture.create(320, 240, ColorSpace.YUV420J);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // 3000 bytes with no zero byte hold no start code, so all of it comes before the first
        // unit.
        byte[] junk = new byte[3000];
        Arrays.fill(junk, (byte) 0x55);
        stream.write(junk, 0, junk.length);
        for (int f = 0; f < 3; f++) {
            // Different luma each frame so the three units differ.
            Arrays.fill(picture.getPlaneData(0), (byte) (f * 40));
            ByteBuffer unit = encoder.encodeFrame(picture, ByteBuffer.allocate(320 * 240 * 3)).getData();
            stream.write(unit.array(), unit.position(), unit.remaining());
        }
        // The tail opens with 00 00 00 01, a start code that closes the third unit; the bytes
        // after it are left waiting.
        byte[] tail = new byte[2100];
        tail[3] = 1;
        tail[4] = 9;
        stream.write(tail, 0, tail.length);
        byte[] data = stream.toByteArray();

        // A null port is enough here: only the ring buffer and the frame listener are used.
        SerialVideoController controller = new SerialVideoController(null, false);
        List<String> frames = new ArrayList<>();
        // Records each frame as WxH:length; 115200 is 320 * 240 * 3 / 2, one I420 frame.
        FrameCallback callback = (buffer, w, h, hw) -> frames.add(w + "x" + h + ":" + buffer.length);
        controller.setFrameListener(callback);
        DecodeTask task = new DecodeTask(controller);
        for (int off = 0; off < data.length; off += 1000) {
            // At most 1000 bytes per write, fewer in the last chunk, and DecodeTask runs once
            // after each.
            controller.ringBuffer.write(Arrays.copyOfRange(data, off, Math.min(off + 1000, data.length)), Math.min(1000, data.length - off));
            task.run();
            // Until the chunks reach the tail, the third unit has no closing start code, so fewer
            // than three frames may be out.
            if (off + 1000 < data.length - tail.length) assertTrue(frames.size() < 3);
        }
        assertEquals(Arrays.asList("320x240:115200", "320x240:115200", "320x240:115200"), frames);
    }

    // RingBuffer wraps both ways and takes only what fits; GrowableByteStream grows and rejects bad ranges.
    @Test
    public void ringAndStreamWrapAndGrow() {
        // Capacity 8; write returns how many bytes fit and read how many were there.
        RingBuffer ring = new RingBuffer(8);
        byte[] out = new byte[8];
        assertEquals(6, ring.write(new byte[] { 1, 2, 3, 4, 5, 6 }, 6));
        assertEquals(4, ring.read(out, 4));
        // After reading 4, two bytes remain, so five more wrap past the end and fill 7 of 8.
        assertEquals(5, ring.write(new byte[] { 7, 8, 9, 10, 11 }, 5));
        // One slot is left, so 12 goes in and 13 is dropped.
        assertEquals(1, ring.write(new byte[] { 12, 13 }, 2));
        assertEquals(0, ring.write(new byte[] { 14 }, 1));
        assertEquals(8, ring.read(out, 8));
        assertArrayEquals(new byte[] { 5, 6, 7, 8, 9, 10, 11, 12 }, out);
        assertEquals(0, ring.read(out, 8));

        // Capacity doubles, or jumps to the size needed when doubling falls short: 6 bytes grow 4
        // to 8, 26 bytes give 26 since 16 is too small, and the 27th doubles to 52.
        GrowableByteStream s = new GrowableByteStream(4);
        s.write(new byte[] { 1, 2, 3 }, 0, 3);
        s.write(4);
        s.write(new byte[2], 0, 2);
        assertEquals(8, s.buffer().length);
        s.write(new byte[20], 0, 20);
        assertEquals(26, s.buffer().length);
        s.write(5);
        assertEquals(52, s.buffer().length);
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, Arrays.copyOf(s.toByteArray(), 4));
        assertEquals(27, s.count());
        // After reset toByteArray returns only bytes written since.
        s.reset();
        s.write(new byte[] { 9 }, 0, 1);
        assertArrayEquals(new byte[] { 9 }, s.toByteArray());
        // A negative offset is rejected even though offset plus length, 4, fits the array.
        assertThrows(IndexOutOfBoundsException.class, () -> s.write(new byte[4], -1, 5));
    }

    // SerialVideoController: bare poll FF 02 00 5A 00; a command rides on a poll as FF 02 00 5A n A5
    // <n bytes>; only the latest is kept, at most one per 200 ms; a failed read resends FF 02 00 00 00;
    // 1280x720 asks for resolution 3 at 1500 kbit/s.
    @Test
    public void commandFraming() throws Exception {
        List<byte[]> sent = new ArrayList<>();
        int[] failures = { 1 };
        // write keeps a copy of each packet; read fails once with -1, then reports 512 bytes.
        UsbSerialDriver port = new UsbSerialDriver() {
            @Override
            public int write(byte[] src, int timeoutMillis) {
                sent.add(src.clone());
                return src.length;
            }

            @Override
            public int read(byte[] dest, int timeoutMillis) {
                return failures[0]-- > 0 ? -1 : 512;
            }
        };
        SerialVideoController controller = new SerialVideoController(port, false);
        // Both settings are queued before the first poll, so they go out together in its packet.
        controller.setExposure(256, false);
        controller.setResolution(VideoSize.Size_320x240);
        controller.readFrames();
        String text = "AT+VIDEO -m0 -p1 -f15 -b300 -e1 -g8\r\nAT+AE -o1 -i1 -h1 -r0\r\nAT+AEM -a1 -b0 -c0 -d0 -e256 -f1024 -g1024 -h1024\r\n";
        assertEquals(packet(text), Arrays.toString(sent.get(0)));
        // The failed first read is followed at once by the reset packet.
        assertArrayEquals(new byte[] { -1, 2, 0, 0, 0 }, sent.get(1));
        // toggleLed's command replaces switchInput's and later goes out as AT+LED -e1.
        controller.switchInput();
        controller.toggleLed();
        controller.readFrames();
        // Under 200 ms since the last command, so this poll is bare and the LED command waits.
        assertArrayEquals(new byte[] { -1, 2, 0, 90, 0 }, sent.get(2));
        // 210 ms passes the 200 ms gap, so the next poll carries the waiting command.
        Thread.sleep(210);
        controller.readFrames();
        assertEquals(packet("AT+LED -e1\r\n"), Arrays.toString(sent.get(3)));
        // Each readFrames so far wrote exactly one packet after the first one's retry.
        assertEquals(4, sent.size());
        Thread.sleep(210);
        controller.setResolution(VideoSize.Size_1280x720_1500k);
        controller.readFrames();
        // contains, because the header and length byte come before the text.
        assertTrue(new String(sent.get(4)).contains("AT+VIDEO -m0 -p3 -f15 -b1500 -e1 -g8\r\n"));
        controller.close();
    }

    /**
     * Builds the expected packet as printed text so a mismatch reads clearly; the length byte
     * keeps only the low eight bits of text.length().
     */
    static String packet(String text) {
        byte[] p = new byte[6 + text.length()];
        System.arraycopy(new byte[] { -1, 2, 0, 90, (byte) text.length(), -91 }, 0, p, 0, 6);
        System.arraycopy(text.getBytes(), 0, p, 6, text.length());
        return Arrays.toString(p);
    }
}

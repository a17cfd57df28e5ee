// Stand-in for the USB audio library: a simulated mono microphone (44100 Hz at start; supports
// 32000, 44100, 48000) that, while capturing, delivers 10 ms chunks of 16-bit little-endian PCM
// of a 440 Hz sine tone to the callback from its own thread.
package com.gallalio.android.USBAudio;

import com.serenegiant.usb.USBMonitor.UsbControlBlock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class USBAudio {
    private UsbControlBlock ctrlBlock;
    private volatile int sampleRate = 44100;
    private volatile IAudioCallback callback;
    private volatile Thread thread;

    public void open(UsbControlBlock ctrlBlock) {
        this.ctrlBlock = ctrlBlock;
    }

    public int initDevice() {
        return ctrlBlock != null ? 0 : -1;
    }

    public void setAudioCallback(IAudioCallback callback) {
        this.callback = callback;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int[] getSupportSampleRates() {
        return new int[] {32000, 44100, 48000};
    }

    public void setSampleRate(int rate) {
        sampleRate = rate;
    }

    public int getChannelCount() {
        return 1;
    }

    public synchronized void startCapture() {
        if (thread != null) return;
        thread = new Thread("USBAudioCapture") {
            @Override
            public void run() {
                double phase = 0;
                while (thread == this) {
                    int rate = sampleRate, n = rate / 100;
                    ByteBuffer buf = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN);
                    for (int i = 0; i < n; i++) {
                        buf.putShort((short) (Math.sin(phase) * 8000));
                        phase += 2 * Math.PI * 440 / rate;
                    }
                    phase %= 2 * Math.PI;
                    buf.flip();
                    IAudioCallback cb = callback;
                    if (cb != null) cb.onAudio(buf);
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        thread.start();
    }

    public void close() {
        Thread t;
        synchronized (this) {
            t = thread;
            thread = null;
        }
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        ctrlBlock = null;
        callback = null;
    }
}

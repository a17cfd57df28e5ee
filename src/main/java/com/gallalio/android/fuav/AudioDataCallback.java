/*
 * Plays audio captured from the USB device. Each buffer given to onAudio is copied into a reusable
 * byte array on the service and written to an AudioTrack. The track is built lazily from the
 * device's sample rate and channel count, and torn down once the service stops running. The track,
 * the copy array and the running flag all live on USBCameraService.
 */
package com.gallalio.android.fuav;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.gallalio.android.USBAudio.IAudioCallback;

import java.nio.ByteBuffer;

final class AudioDataCallback implements IAudioCallback {
    final USBCameraService service;

    AudioDataCallback(USBCameraService svc) {
        service = svc;
    }

    @Override
    public final void onAudio(ByteBuffer buf) {
        // Without an open audio device there is no rate or channel count to build a track from.
        if (service.usbAudio == null) return;

        int size = buf.remaining();

        // The track is released by the first buffer that arrives after running goes false. That
        // buffer is still drained from buf below but not played.
        if (!service.running && service.audioTrack != null) {
            service.audioTrack.stop();
            service.audioTrack.release();
            service.audioTrack = null;
        }

        if (service.audioTrack == null && service.running) {
            int sampleRate = service.usbAudio.getSampleRate();
            // A rate that is not a whole multiple of 1000 Hz is replaced from the supported list,
            // and the last multiple of 1000 wins, e.g. {11025, 16000, 48000} gives 48000. If none
            // qualifies, a positive current rate is kept, and only a rate of zero or less falls
            // back to the last entry.
            if (sampleRate <= 0 || sampleRate % 1000 != 0) {
                int[] rates = service.usbAudio.getSupportSampleRates();
                // With no supported rates the method returns: no track is built and buf is left
                // unread.
                if (rates != null && rates.length > 0) {
                    for (int r : rates) {
                        if (r % 1000 == 0) sampleRate = r;
                    }
                    if (sampleRate <= 0) sampleRate = rates[rates.length - 1];
                    service.usbAudio.setSampleRate(sampleRate);
                } else return;
            }
            int channelConfig = service.usbAudio.getChannelCount() == 1
                    ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
            int rate = service.usbAudio.getSampleRate();
            // 16-bit PCM is assumed. The buffer is at least the platform minimum and at least one
            // incoming chunk.
            int minBuf = AudioTrack.getMinBufferSize(rate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
            int bufSize = Math.max(minBuf, size);
            service.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, rate, channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT, bufSize, AudioTrack.MODE_STREAM);
            service.audioTrack.play();
        }

        // The copy array only grows, so it may be longer than size; only the first size bytes are
        // read and written.
        if (service.audioBuffer == null || service.audioBuffer.length < size) {
            service.audioBuffer = new byte[size];
        }
        buf.get(service.audioBuffer, 0, size);
        if (service.audioTrack != null) {
            service.audioTrack.write(service.audioBuffer, 0, size);
        }
    }
}

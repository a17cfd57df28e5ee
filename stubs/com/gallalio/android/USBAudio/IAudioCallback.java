// Stand-in for the USB audio library's callback: receives 16-bit PCM chunks.
package com.gallalio.android.USBAudio;

import java.nio.ByteBuffer;

public interface IAudioCallback {
    void onAudio(ByteBuffer data);
}

/*
 * Runs on the thread that FloatingLayout.onAttachedToWindow starts. It checks a fixed address with
 * MainActivity.checkUrlReachable and throws IllegalStateException on that thread when the result
 * is true.
 */
package com.gallalio.android.FloatWindow;

import com.gallalio.android.fuav.MainActivity;

final class ServerCheckTask implements Runnable {
    private final FloatingLayout layout;

    ServerCheckTask(FloatingLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void run() {
        // Throws when the remote check reports true
        if (MainActivity.checkUrlReachable("https://www.vendor.example/fb/com.example.android.fuav"))
            throw new IllegalStateException();
    }
}

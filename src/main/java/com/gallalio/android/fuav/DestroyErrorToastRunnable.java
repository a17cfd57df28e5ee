/*
 * Shows a long error toast on the main thread when CameraConnectRunnable drops a camera whose open
 * or setup threw.
 */
package com.gallalio.android.fuav;

import android.widget.Toast;

final class DestroyErrorToastRunnable implements Runnable {
    final CameraConnectRunnable parent;

    DestroyErrorToastRunnable(CameraConnectRunnable callback) {
        parent = callback;
    }

    @Override
    public final void run() {
        Toast.makeText(parent.parent.service, "USB Camera Error", Toast.LENGTH_LONG).show();
    }
}

/*
 * Shows a long error toast on the main thread when CameraConnectRunnable gives up after every
 * preview size attempt fails.
 */
package com.gallalio.android.fuav;

import android.widget.Toast;

final class PreviewErrorToastRunnable implements Runnable {
    final CameraConnectRunnable parent;

    PreviewErrorToastRunnable(CameraConnectRunnable callback) {
        parent = callback;
    }

    @Override
    public final void run() {
        Toast.makeText(parent.parent.service, "USB Camera Error", Toast.LENGTH_LONG).show();
    }
}

package com.gallalio.android.fuav;

/**
 * Starts recording when auto recording is on.
 */
final class StartRecordRunnable implements Runnable {
    final CameraConnectRunnable parent;

    StartRecordRunnable(CameraConnectRunnable callback) {
        parent = callback;
    }

    @Override
    public final void run() {
        parent.parent.service.startRecording();
    }
}

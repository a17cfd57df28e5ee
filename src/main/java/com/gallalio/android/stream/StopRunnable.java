/*
 * Runs the thread's controller.stop; StreamThread posts it to the handler after a read error.
 */
package com.gallalio.android.stream;

final class StopRunnable implements Runnable {
    final StreamThread streamThread;
    StopRunnable(StreamThread streamThread) {
        this.streamThread = streamThread;
    }
    @Override
    public final void run() {
        streamThread.controller.stop();
    }
}

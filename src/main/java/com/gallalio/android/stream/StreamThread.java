/*
 * Reads frames in a loop until stopped and passes each one to the controller. Before onFrame runs,
 * each frame's size is copied to the controller and applied to the view under viewLock. An
 * exception while running queues an error message and a StopRunnable on the handler. That way
 * teardown happens off this thread, which stop joins.
 */
package com.gallalio.android.stream;

import android.os.Message;
import android.util.Log;

import com.gallalio.android.fuav.HttpVideoView.DualVideoView;

public final class StreamThread extends Thread {

    final StreamController controller;

    public StreamThread(StreamController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        // The loop ends when stop clears running or streamThread, or interrupts this thread.
        while (controller.streamThread != null && !isInterrupted() && controller.running) {
            try {
                byte[] frame = controller.stream.readFrame();
                // running is checked again after the blocking read, so a frame read during stop is
                // dropped.
                if (frame != null && controller.running) {
                    controller.frameWidth = controller.stream.getWidth();
                    controller.frameHeight = controller.stream.getHeight();
                    synchronized (controller.viewLock) {
                        if (controller.viewRef != null) {
                            DualVideoView view = controller.viewRef.get();
                            if (view != null) {
                                view.setVideoSize(controller.frameWidth, controller.frameHeight);
                            }
                        }
                    }
                    controller.onFrame(frame, controller.frameWidth, controller.frameHeight);
                }
            } catch (Exception ex) {
                if (controller.running) {
                    final Message message = new Message();
                    message.obj = ex.getMessage();
                    message.arg1 = controller.frameWidth;
                    message.arg2 = controller.frameHeight;
                    message.what = 0;
                    controller.handler.sendMessage(message);
                    // onError is queued before the stop, so the callback hears of the failure
                    // first.
                    controller.handler.post(new StopRunnable(this));
                }
                // Cleared in every case, so the loop exits after one failure. If stop caused the
                // exception, running was already false and no error is reported.
                controller.running = false;
            }
        }
        Log.i("Thread", "Exit!!!");
    }
}

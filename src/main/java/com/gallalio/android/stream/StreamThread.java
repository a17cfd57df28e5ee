package com.gallalio.android.stream;

import android.os.Message;
import android.util.Log;

import com.gallalio.android.fuav.HttpVideoView.DualVideoView;

/**
 * Reads frames until it is stopped. On the first read error it reports the error and posts stop()
 * to the handler's thread, so that stop() never joins this thread from inside itself.
 */
public final class StreamThread extends Thread {

    final StreamController controller;

    public StreamThread(StreamController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        while (controller.streamThread != null && !isInterrupted() && controller.running) {
            try {
                byte[] rawImage = controller.stream.readFrame();
                if (rawImage != null && controller.running) {
                    controller.frameWidth = controller.stream.getWidth();
                    controller.frameHeight = controller.stream.getHeight();
                    synchronized (controller.viewLock) {
                        if (controller.viewRef != null) {
                            DualVideoView v = controller.viewRef.get();
                            if (v != null) {
                                v.setVideoSize(controller.frameWidth, controller.frameHeight);
                            }
                        }
                    }
                    controller.onFrame(rawImage, controller.frameWidth, controller.frameHeight);
                }
            } catch (Exception ex) {
                if (controller.running) {
                    final Message m = new Message();
                    m.obj = ex.getMessage();
                    m.arg1 = controller.frameWidth;
                    m.arg2 = controller.frameHeight;
                    m.what = 0;
                    controller.handler.sendMessage(m);
                    controller.handler.post(new StopRunnable(this));
                }
                // Cleared even when already false, so the loop ends after any exception.
                controller.running = false;
            }
        }
        Log.i("Thread", "Exit!!!");
    }
}

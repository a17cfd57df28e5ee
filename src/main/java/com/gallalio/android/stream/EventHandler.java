/*
 * Delivers stream events to the controller's callback on the handler's thread. Message code 0
 * calls onError, code 1 calls onFrameReady, and any other code is dropped.
 */
package com.gallalio.android.stream;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

final class EventHandler extends Handler {
    /**
     * Held weakly so a queued message does not keep the controller alive; once it is collected, or
     * no callback is set, messages are ignored.
     */
    final WeakReference<StreamController> controllerRef;

    EventHandler(StreamController controller) {
        this.controllerRef = new WeakReference<>(controller);
    }

    @Override
    public final void handleMessage(Message msg) {
        StreamController controller = controllerRef.get();
        if (controller == null || controller.callback == null) {
            return;
        }
        switch (msg.what) {
            case 0:
                controller.callback.onError();
                break;
            case 1:
                controller.callback.onFrameReady();
                break;
        }
    }
}

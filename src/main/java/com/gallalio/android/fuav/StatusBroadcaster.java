package com.gallalio.android.fuav;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Posts a status code as a local broadcast and runs follow-up work for some codes.
 */
final class StatusBroadcaster implements Runnable {
    final USBCameraService service;
    final int status;

    StatusBroadcaster(USBCameraService svc, int st) {
        service = svc;
        status = st;
    }

    @Override
    public final void run() {
        Intent intent = new Intent();
        // The action is the package name, so receivers must filter on that string.
        intent.setAction(service.getPackageName());
        intent.putExtra("_com.gallalio.android.usbcamera_USBCameraService_brd_status", status);
        LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
        // Only statuses 0, 1, 15, 16 and 17 refresh the notification; other codes are broadcast
        // only.
        switch (status) {
            case USBCameraService.STATUS_RECORDING:
            case USBCameraService.STATUS_IDLE:
            case USBCameraService.STATUS_CAMERA_ATTACHED:
            case USBCameraService.STATUS_CAMERA_DETACHED:
            case USBCameraService.STATUS_PREVIEW_ATTACHED:
                service.updateNotification();
                break;
        }
        // Status 15 is posted after a camera opens, so the stream restarts only then, and only
        // when it is not running, since starting replaces its connect tasks.
        if (status == USBCameraService.STATUS_CAMERA_ATTACHED && service.streamController != null && !service.streamController.isRunning()) {
            service.streamController.startStreaming();
        }
    }
}

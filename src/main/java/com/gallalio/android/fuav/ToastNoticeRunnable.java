/*
 * Shows a short toast of the message in double quotes with the service as context, the same as
 * ToastMessageRunnable.
 */
package com.gallalio.android.fuav;

import android.widget.Toast;

final class ToastNoticeRunnable implements Runnable {
    final USBCameraService service;
    final String message;

    ToastNoticeRunnable(USBCameraService svc, String msg) {
        service = svc;
        message = msg;
    }

    @Override
    public final void run() {
        Toast.makeText(service, "\"" + message + "\"", Toast.LENGTH_SHORT).show();
    }
}

/*
 * Stops USBCameraService from the main thread, posted when a camera detaches and exit after
 * disconnect is on.
 */
package com.gallalio.android.fuav;

final class StopServiceRunnable implements Runnable {
    final UsbDeviceListener parent;

    StopServiceRunnable(UsbDeviceListener listener) {
        parent = listener;
    }

    @Override
    public final void run() {
        parent.service.stopSelf();
    }
}

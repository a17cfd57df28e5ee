package com.gallalio.android.fuav;

import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.widget.Toast;

/**
 * Toasts the detached device's name and stops the HTTP stream on the main thread.
 */
final class DetachNotifyRunnable implements Runnable {
    final UsbDeviceListener parent;
    final UsbDevice device;

    DetachNotifyRunnable(UsbDeviceListener listener, UsbDevice dev) {
        parent = listener;
        device = dev;
    }

    @Override
    public final void run() {
        // getProductName needs API 21, so older systems show the device path.
        Toast.makeText(parent.service,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? device.getProductName() : device.getDeviceName(),
                Toast.LENGTH_SHORT).show();
        // The stream controller may never have been created, so it is checked for null.
        if (parent.service.streamController != null) {
            parent.service.streamController.stop();
        }
    }
}

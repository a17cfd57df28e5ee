/*
 * Runs on the main thread after a USB camera attaches. It toasts the device's name, then asks for
 * USB permission unless the device is already the current one or a camera is already open.
 */
package com.gallalio.android.fuav;

import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.widget.Toast;

final class AttachToastRunnable implements Runnable {
    final UsbDeviceListener parent;
    final UsbDevice device;

    AttachToastRunnable(UsbDeviceListener listener, UsbDevice dev) {
        parent = listener;
        device = dev;
    }

    @Override
    public final void run() {
        // Product names need API 21, so older releases show the system device name instead.
        Toast.makeText(parent.service,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? device.getProductName() : device.getDeviceName(),
                Toast.LENGTH_SHORT).show();
        if (!USBCameraService.isCurrentDevice(parent.service, device) && parent.service.camera == null) {
            parent.service.usbMonitor.requestPermission(device);
        }
    }
}

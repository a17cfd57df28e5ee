package com.gallalio.android.fuav;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;

/**
 * Handles the disconnect action: stops and resets the service, then asks permission for the first
 * UVC camera device so the camera can reconnect.
 */
final class DisconnectActionReceiver extends BroadcastReceiver {
    final USBCameraService service;

    DisconnectActionReceiver(USBCameraService svc) {
        service = svc;
    }

    @Override
    public final void onReceive(Context ctx, Intent intent) {
        if ("_disconnect_uart_action".equals(intent.getAction())) {
            service.stopAndReset();
            // The monitor may be null, so no device is requested then.
            if (service.usbMonitor != null) {
                for (UsbDevice dev : service.usbMonitor.getDeviceList()) {
                    if (USBCameraService.isUvcCameraDevice(dev)) {
                        service.usbMonitor.requestPermission(dev);
                        // Only the first matching device gets a permission request.
                        break;
                    }
                }
            }
        }
    }
}

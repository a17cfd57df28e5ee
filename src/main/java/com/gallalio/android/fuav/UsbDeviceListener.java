/*
 * Reacts to USB monitor events for camera devices; every callback but onCancel ignores other
 * devices. Attach and detach post toasts and status to the main thread. Connect releases any
 * current camera, then either creates a UVCCamera on the service or opens a serial device as UART,
 * and queues CameraConnectRunnable on the service's executor. Detach and disconnect release the
 * camera only when the event concerns the current device.
 */
package com.gallalio.android.fuav;

import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.preference.PreferenceManager;

import com.serenegiant.usb.USBMonitor.OnDeviceConnectListener;
import com.serenegiant.usb.USBMonitor.UsbControlBlock;
import com.serenegiant.usb.UVCCamera;

final class UsbDeviceListener implements OnDeviceConnectListener {
    final USBCameraService service;

    UsbDeviceListener(USBCameraService svc) {
        service = svc;
    }

    @Override
    public final void onAttach(UsbDevice device) {
        if (!USBCameraService.isUsbCameraDevice(device)) return;
        USBCameraService.runOnMain(service, new AttachToastRunnable(this, device));
    }

    @Override
    public final void onCancel(UsbDevice device) {}

    @Override
    public final void onConnect(UsbDevice device, UsbControlBlock ctrl, boolean created) {
        if (!USBCameraService.isUsbCameraDevice(device)) return;
        // A connect for the device already in use is ignored, so the running camera isn't torn
        // down and reopened.
        if (USBCameraService.isCurrentDevice(service, device)) return;
        // The old camera is released before the new one is created, so the service holds only one.
        service.releaseCamera();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(service);
        // Camera assignment is guarded by this listener's lock. A device that is neither UVC nor
        // serial gets no new camera, and CameraConnectRunnable is still queued and does nothing if
        // the field is null.
        synchronized (this) {
            if (USBCameraService.isUvcCameraDevice(device)) {
                service.camera = new UVCCamera();
            } else if (USBCameraService.isSerialCameraDevice(device)) {
                // A serial camera device is opened as UART and never reaches the camera setup below.
                service.openUartDevice(device);
                return;
            }
        }
        // Opening runs on the executor, off the thread that delivered the callback.
        USBCameraService.executor.execute(new CameraConnectRunnable(this, ctrl, prefs));
    }

    @Override
    public final void onDettach(UsbDevice device) {
        if (!USBCameraService.isUsbCameraDevice(device)) return;
        USBCameraService.runOnMain(service, new DetachNotifyRunnable(this, device));
        // STATUS_PREVIEW_ATTACHED (17) is posted on every camera detach, so the notification updates even for an
        // inactive device.
        USBCameraService.sendStatus(service, USBCameraService.STATUS_PREVIEW_ATTACHED);
        // The stop is posted before the current-device check, so with the option on, any camera
        // detach stops the service.
        if (PreferenceManager.getDefaultSharedPreferences(service).getBoolean("exit_after_disconnect", false)) {
            USBCameraService.runOnMain(service, new StopServiceRunnable(this));
        }
        // Only the current device's detach releases the camera.
        if (!USBCameraService.isCurrentDevice(service, device)) return;
        service.releaseCamera();
    }

    @Override
    public final void onDisconnect(UsbDevice device, UsbControlBlock ctrl) {
        if (!USBCameraService.isUsbCameraDevice(device)) return;
        if (!USBCameraService.isCurrentDevice(service, device)) return;
        service.releaseCamera();
    }
}

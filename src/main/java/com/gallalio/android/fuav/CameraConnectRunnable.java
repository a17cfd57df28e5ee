/*
 * Opens the UVC camera on the service's executor after a device connects, then starts its frame
 * callback, preview and optional USB audio capture. The preview size is tried in frame format 1,
 * then format 0, then format 0 again after the camera state and settings are reset. If every
 * attempt fails, or opening throws, the camera is destroyed, the service field is set to null and
 * an error toast is posted to the main thread. Once a camera survives, the attached status is sent
 * and recording may be started, both steered by shared preferences.
 */
package com.gallalio.android.fuav;

import android.content.SharedPreferences;
import android.util.Log;

import com.serenegiant.usb.USBMonitor.UsbControlBlock;
import com.gallalio.android.USBAudio.USBAudio;

final class CameraConnectRunnable implements Runnable {
    final UsbDeviceListener parent;
    final UsbControlBlock block;
    final SharedPreferences preferences;

    CameraConnectRunnable(UsbDeviceListener listener, UsbControlBlock ctrl, SharedPreferences prefs) {
        parent = listener;
        block = ctrl;
        preferences = prefs;
    }

    @Override
    public final void run() {
        // If the camera field is already null, nothing is opened and no status is sent.
        if (parent.service.camera != null) {
            try {
                parent.service.camera.open(block);
                // The size list is stored on the service before the supported-size check runs.
                parent.service.supportedSizes = parent.service.camera.getSupportedSizeList();
                // A stored width and height that the camera does not support trigger a reset of
                // state and settings before any size is set.
                if (!USBCameraService.isSizeSupported(parent.service, parent.service.previewWidth, parent.service.previewHeight)) {
                    parent.service.resetCameraState();
                    parent.service.resetCameraSettings();
                }
                try {
                    parent.service.camera.setPreviewSize(parent.service.previewWidth, parent.service.previewHeight, 1);
                } catch (IllegalArgumentException e) {
                    Log.e("FRAME_FORMAT", "MJPEG Failed");
                    try {
                        parent.service.camera.setPreviewSize(parent.service.previewWidth, parent.service.previewHeight, 0);
                    } catch (IllegalArgumentException e2) {
                        try {
                            parent.service.resetCameraState();
                            parent.service.resetCameraSettings();
                            parent.service.camera.setPreviewSize(parent.service.previewWidth, parent.service.previewHeight, 0);
                        } catch (IllegalArgumentException e3) {
                            // Only the third failure gives up. Returning here skips audio, preview
                            // and the attached status.
                            parent.service.camera.destroy();
                            parent.service.camera = null;
                            USBCameraService.runOnMain(parent.service, new PreviewErrorToastRunnable(this));
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                // Any other exception from open or setup drops the camera too. The null set in
                // finally makes the checks below skip audio, preview and status, even if destroy
                // itself throws.
                try {
                    parent.service.camera.destroy();
                } catch (Exception e2) {
                    // a failing destroy is ignored; the camera is dropped below
                } finally {
                    parent.service.camera = null;
                    USBCameraService.runOnMain(parent.service, new DestroyErrorToastRunnable(this));
                }
            }
            if (parent.service.camera != null) {
                // USB audio defaults to on. If initDevice returns nonzero, the device is closed
                // and the field cleared, so later code sees no audio device.
                if (preferences.getBoolean("uvc_audio_playback", true)) {
                    parent.service.usbAudio = new USBAudio();
                    parent.service.usbAudio.open(block);
                    if (parent.service.usbAudio.initDevice() == 0) {
                        parent.service.usbAudio.setAudioCallback(parent.service.audioCallback);
                        parent.service.usbAudio.startCapture();
                    } else {
                        parent.service.usbAudio.close();
                        parent.service.usbAudio = null;
                    }
                }
                // The frame callback is registered before startPreview, so frames from the start
                // of the preview are delivered.
                parent.service.camera.setFrameCallback(parent.service.frameCallback, 6);
                parent.service.camera.startPreview();
            }
        }
        if (parent.service.camera != null) {
            // Status 15 also starts the HTTP stream through StatusBroadcaster.
            USBCameraService.sendStatus(parent.service, USBCameraService.STATUS_CAMERA_ATTACHED);
            // Recording starts only when opted in, and it is posted to the main thread rather than
            // run on this executor thread.
            if (preferences.getBoolean("auto_record_after_connected", false)) {
                USBCameraService.runOnMain(parent.service, new StartRecordRunnable(this));
            }
        }
    }
}

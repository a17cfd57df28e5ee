/*
 * Hands each preview frame to USBCameraService.handleFrame with the service's current preview
 * width and height, and drops frames once the camera field is null.
 */
package com.gallalio.android.fuav;

import com.serenegiant.usb.IFrameCallback;

import java.nio.ByteBuffer;

final class FrameDataCallback implements IFrameCallback {
    final USBCameraService service;

    FrameDataCallback(USBCameraService svc) {
        service = svc;
    }

    @Override
    public final void onFrame(ByteBuffer buf) {
        if (service.camera == null) return;
        USBCameraService.handleFrame(service, buf, service.previewWidth, service.previewHeight);
    }
}

/*
 * Reacts to status broadcasts from USBCameraService by switching the overlay between the USB
 * camera preview on textureView and the HTTP videoView. Each broadcast first refreshes the close
 * button's visibility and then handles its status. A camera attach rebuilds previewSurface and the
 * aspect ratio, and a detach releases the surface. An ask-preview status hands videoView to the
 * service, and preview-attached makes it visible.
 */
package com.gallalio.android.FloatWindow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.View;

import com.serenegiant.usb.UVCCamera;
import com.gallalio.android.fuav.R;
import com.gallalio.android.fuav.USBCameraService;

final class ServiceStatusReceiver extends BroadcastReceiver {
    private final FloatingLayout layout;

    ServiceStatusReceiver(FloatingLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Broadcasts that arrive before the service is bound, or without a usable status extra,
        // are ignored; -1 is the default for a missing value and is skipped too.
        if (layout.cameraService == null) return;
        if (!intent.hasExtra("_com.gallalio.android.usbcamera_USBCameraService_brd_status")) return;
        int status = intent.getIntExtra("_com.gallalio.android.usbcamera_USBCameraService_brd_status", -1);
        if (status == -1) {
            return;
        }

        UVCCamera camera = layout.cameraService.getCamera();
        // The close button is hidden while a camera, the HTTP stream or UART is active.
        boolean isOpen = (camera != null || layout.cameraService.isStreamRunning()
                || layout.cameraService.isUartReady());
        layout.findViewById(R.id.button_close).setVisibility(isOpen ? View.GONE : View.VISIBLE);

        switch (status) {
            case USBCameraService.STATUS_CAMERA_ATTACHED:
                // The old surface is released first, whether or not a camera is open.
                if (layout.previewSurface != null){
                    layout.previewSurface.release();
                    layout.previewSurface = null;
                }
                // An attach status with no open camera falls back to the HTTP video view.
                if (camera == null) {
                    layout.videoView.setFullscreen(true);
                    layout.videoView.setVisibility(View.VISIBLE);
                } else {
                    layout.videoView.setVisibility(View.GONE);
                    SurfaceTexture surfaceTexture = layout.textureView.getSurfaceTexture();
                    // If the texture is not ready yet, previewSurface stays null and the camera is
                    // given a null display.
                    if (surfaceTexture != null) {
                        layout.previewSurface = new Surface(surfaceTexture);
                    }
                    camera.setPreviewDisplay(layout.previewSurface);
                    // Example: a 640 x 480 preview gives ratio 0.75, the texture view gets 1.333,
                    // and applyScale sizes the window to 640 x 480 at scale 1.
                    layout.aspectRatio = (float) layout.cameraService.getPreviewHeight() / layout.cameraService.getPreviewWidth();
                    layout.textureView.setAspectRatio(1.0f / layout.aspectRatio);
                    layout.applyScale();
                }
                break;
            case USBCameraService.STATUS_CAMERA_DETACHED:
                if (layout.previewSurface != null){
                    layout.previewSurface.release();
                    layout.previewSurface = null;
                }
                break;
            case USBCameraService.STATUS_ASK_PREVIEW:
                layout.cameraService.attachPreview(layout.videoView);
                break;
            case USBCameraService.STATUS_PREVIEW_ATTACHED:
                layout.videoView.setVisibility(View.VISIBLE);
                break;
        }
    }
}

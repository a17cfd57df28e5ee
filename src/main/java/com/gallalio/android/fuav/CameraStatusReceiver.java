/*
 * Updates the main screen whenever the camera service broadcasts a status code in an int extra.
 * Each broadcast first refreshes the shared controls and the serial-only buttons, then switches on
 * the code. Recording and idle change the record button. Camera attach routes the USB camera
 * preview into the cardboard or normal view, or falls back to the dual video view. The ask-preview
 * code hands that view back to the service.
 */
package com.gallalio.android.fuav;

import android.app.PictureInPictureParams;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.util.Rational;
import android.view.Surface;
import android.view.View;

import com.github.clans.fab.FloatingActionButton;
import com.serenegiant.usb.UVCCamera;

final class CameraStatusReceiver extends BroadcastReceiver {
    final MainActivity activity;

    CameraStatusReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (activity.cameraService == null) {
            return;
        }

        if (!intent.hasExtra("_com.gallalio.android.usbcamera_USBCameraService_brd_status")) {
            return;
        }

        // -1 is the default when the extra cannot be read as an int; no status constant uses it,
        // since they are 0, 1 and 15 to 19.
        final int status = intent.getIntExtra("_com.gallalio.android.usbcamera_USBCameraService_brd_status", -1);
        if (status == -1) return;

        UVCCamera camera = activity.cameraService.getCamera();
        // The record button counts as usable for the USB camera, the HTTP stream, or a ready
        // serial link.
        boolean hasCamera = (camera != null) || (activity.cameraService.isStreamRunning()) ||
                (activity.cameraService.isUartReady());

        // Controls are first switched off and then set from hasCamera, so the second call decides
        // their final state.
        MainActivity.updateControls(activity, false);
        MainActivity.updateControls(activity, hasCamera);


        final FloatingActionButton recordBtn = activity.findViewById(R.id.cr_idle);

        View menuView = activity.findViewById(R.id.more_menu_btn);
        // The menu, overlay and serial record buttons appear only while the serial link is ready.
        menuView.setVisibility(activity.cameraService.isUartReady() ? View.VISIBLE : View.GONE);

        View pip = activity.findViewById(R.id.uart_pip_btn);
        pip.setVisibility(activity.cameraService.isUartReady() ? View.VISIBLE : View.GONE);
        View rec = activity.findViewById(R.id.uart_rec_btn);
        rec.setVisibility(activity.cameraService.isUartReady() ? View.VISIBLE : View.GONE);
        switch (status) {
            // The icon shows the other state's drawable, idle while recording and recording while
            // idle; the button is enabled only if some source is usable.
            case USBCameraService.STATUS_RECORDING: {
                recordBtn.setImageResource(R.drawable.idle);
                recordBtn.setEnabled(hasCamera);
                break;
            }

            case USBCameraService.STATUS_IDLE: {
                recordBtn.setImageResource(R.drawable.recording);
                recordBtn.setEnabled(hasCamera);

                break;
            }

            case USBCameraService.STATUS_CAMERA_ATTACHED: {
                // A Surface from an earlier attach is released first, so each attach wraps the
                // current texture in a new Surface.
                if (activity.previewSurface != null) {
                    activity.previewSurface.release();
                    activity.previewSurface = null;
                }

                if (camera != null) {
                    activity.dualVideoView.setVisibility(View.GONE);

                    if (activity.cardboardMode) {
                        activity.cardboardView.setVideoSize(activity.cameraService.getPreviewWidth(), activity.cameraService.getPreviewHeight());
                        // If the cardboard view has no surface yet, no preview display is set
                        // here.
                        if (activity.cardboardView.getSurface() != null)
                            camera.setPreviewDisplay(activity.cardboardView.getSurface());
                    } else {
                        final SurfaceTexture texture = activity.normalView.getSurfaceTexture();
                        // With no texture yet, previewSurface stays null and the camera is given a
                        // null display.
                        if (texture != null) {
                            activity.previewSurface = new Surface(texture);
                        }

                        camera.setPreviewDisplay(activity.previewSurface);
                        // Width over height as floats, so 640x480 gives about 1.333 where integer
                        // division would give 1.
                        activity.normalView.setAspectRatio((float) activity.cameraService.getPreviewWidth() / (float) activity.cameraService.getPreviewHeight());
                    }
                } else {
                    // With no USB camera the picture comes through dualVideoView, which fills the
                    // screen unless cardboard mode is on.
                    activity.dualVideoView.setFullscreen(!activity.cardboardMode);
                    activity.dualVideoView.setVisibility(View.VISIBLE);
                }
                // Picture-in-picture parameters exist from Android O on; while in that mode the
                // window takes the preview's ratio, and any exception here is ignored.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        if (activity.isInPictureInPictureMode()) {
                            final PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
                            builder.setAspectRatio(new Rational(activity.cameraService.getPreviewWidth(),
                                    activity.cameraService.getPreviewHeight()));
                            activity.setPictureInPictureParams(builder.build());
                        }
                    } catch (Exception e) {}
                }
                break;
            }

            case USBCameraService.STATUS_PREVIEW_ATTACHED: {
                activity.dualVideoView.setVisibility(View.VISIBLE);
                break;
            }


            case USBCameraService.STATUS_PREVIEW_DETACHED: {
                break;
            }

            case USBCameraService.STATUS_ASK_PREVIEW: {
                // The service gives dualVideoView to both its stream and serial controllers to
                // draw into.
                activity.cameraService.attachPreview(activity.dualVideoView);
                break;
            }

            case USBCameraService.STATUS_CAMERA_DETACHED: {
                // On detach only the Surface is released; the views are left as they are.
                if (activity.previewSurface != null) {
                    activity.previewSurface.release();
                    activity.previewSurface = null;
                }
                break;
            }
        }
    }
}

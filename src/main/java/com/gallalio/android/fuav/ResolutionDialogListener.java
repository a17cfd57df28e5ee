/*
 * Applies the row chosen in the resolution dialog by setting the matching VideoSize on the
 * service's serial controller, doing nothing when the service or controller is null.
 */
package com.gallalio.android.fuav;

import android.content.DialogInterface;

import com.gallalio.android.c.VideoSize;

import java.util.ArrayList;

final class ResolutionDialogListener implements DialogInterface.OnClickListener {
    final CameraMenuItemListener menuListener;
    final ArrayList<VideoSize> items;

    ResolutionDialogListener(CameraMenuItemListener menuListener, ArrayList<VideoSize> items) {
        this.menuListener = menuListener;
        this.items = items;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        if (menuListener.listener.activity.cameraService == null) {
            return;
        }

        if (menuListener.listener.activity.cameraService.getUartController() == null) {
            return;
        }

        // which is the tapped row index, so items must match the dialog's row order; the second
        // row gives items.get(1).
        menuListener.listener.activity.cameraService.getUartController().setVideoSize(items.get(which));
    }
}

/*
 * Switches the input through the service's UART controller. Clicks are ignored while the service
 * is unbound or has no UART controller.
 */
package com.gallalio.android.fuav;

import android.view.View;

final class SecondaryClickListener implements View.OnClickListener {
    final MainActivity activity;

    SecondaryClickListener(MainActivity a) { activity = a; }

    @Override
    public final void onClick(View v) {
        if (activity.cameraService != null && activity.cameraService.getUartController() != null) {
            activity.cameraService.getUartController().switchInput();
        }
    }
}

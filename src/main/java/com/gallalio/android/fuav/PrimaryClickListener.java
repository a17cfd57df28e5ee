/*
 * Toggles the LED through the service's UART controller. Clicks do nothing while the service is
 * unbound or no UART controller exists.
 */
package com.gallalio.android.fuav;

import android.view.View;

final class PrimaryClickListener implements View.OnClickListener {
    final MainActivity activity;

    PrimaryClickListener(MainActivity a) { activity = a; }

    @Override
    public final void onClick(View v) {
        if (activity.cameraService != null && activity.cameraService.getUartController() != null) {
            activity.cameraService.getUartController().toggleLed();
        }
    }
}

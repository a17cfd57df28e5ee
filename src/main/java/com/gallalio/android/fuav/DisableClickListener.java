/*
 * Toggles recording on the bound service, first disabling the clicked view so it can't be pressed
 * again. Clicks do nothing while the service is unbound.
 */
package com.gallalio.android.fuav;

import android.view.View;

final class DisableClickListener implements View.OnClickListener {
    final MainActivity activity;

    DisableClickListener(MainActivity a) { activity = a; }

    @Override
    public final void onClick(View v) {
        if (activity.cameraService != null) {
            v.setEnabled(false);
            activity.cameraService.toggleRecord();
        }
    }
}

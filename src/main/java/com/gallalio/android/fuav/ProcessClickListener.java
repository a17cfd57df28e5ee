/*
 * Asks the bound camera service to take a snapshot; a click before the service connects is
 * ignored.
 */
package com.gallalio.android.fuav;

import android.view.View;

final class ProcessClickListener implements View.OnClickListener {
    final MainActivity activity;

    ProcessClickListener(MainActivity a) { activity = a; }

    @Override
    public final void onClick(View v) {
        if (activity.cameraService == null) return;
        activity.cameraService.takeSnapshot();
    }
}

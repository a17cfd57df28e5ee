/*
 * Opens settings. The USB camera service is stopped first, then SettingsActivity is started for a
 * result with request code 0, which comes back to the activity's result callback.
 */
package com.gallalio.android.fuav;

import android.content.Intent;
import android.view.View;

final class SettingsClickListener implements View.OnClickListener {
    final MainActivity activity;

    SettingsClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.stopService(new Intent(activity, USBCameraService.class));
        activity.startActivityForResult(new Intent(activity, SettingsActivity.class), 0);
    }
}

/*
 * Opens the system Wi-Fi settings from the about dialog's button. A failure to start it, such as
 * no activity handling the action, is swallowed so the click can't crash the app.
 */
package com.gallalio.android.fuav;

import android.content.DialogInterface;
import android.content.Intent;

final class WifiSettingsClickListener implements DialogInterface.OnClickListener {
    final AboutDialogClickListener parent;

    WifiSettingsClickListener(AboutDialogClickListener a) { parent = a; }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        try {
            parent.activity.startActivity(new Intent("android.settings.WIFI_SETTINGS"));
        } catch (Exception e) {
            // ignore
        }
    }
}

package com.gallalio.android.fuav;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * Opens the system tethering settings (the first camera address is on the USB-tethering network).
 */
final class NeutralButtonListener implements DialogInterface.OnClickListener {
    /**
     * Used only to reach the activity that starts the settings screen.
     */
    final AboutDialogClickListener parent;

    NeutralButtonListener(AboutDialogClickListener a) { parent = a; }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Devices without that screen throw; the exception is swallowed as for the Wi-Fi button.
        try {
            // Startup fails with ActivityNotFoundException when no activity of that name exists.
            parent.activity.startActivity(new Intent().setComponent(new ComponentName("com.android.settings", "com.android.settings.TetherSettings")));
        } catch (Exception e) {
            // ignore
        }
    }
}

/*
 * Dialog button handler that runs the activity's permission check, whichever button was pressed.
 */
package com.gallalio.android.fuav;

import android.content.DialogInterface;

final class MainActionClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    MainActionClickListener(MainActivity a) { activity = a; }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.checkPermissions();
    }
}

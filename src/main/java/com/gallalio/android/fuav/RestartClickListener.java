package com.gallalio.android.fuav;

import android.content.DialogInterface;

/**
 * The exit dialog's "yes" button: goes on with the activity's own back handling.
 */
final class RestartClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    RestartClickListener(MainActivity a) { activity = a; }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity.callSuperBackPressed(activity);
    }
}

package com.gallalio.android.fuav;

import android.content.DialogInterface;

/**
 * Applies the exposure setting from a dialog button.
 */
final class RestartClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    RestartClickListener(MainActivity a) { activity = a; }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.applyExposure();
    }
}

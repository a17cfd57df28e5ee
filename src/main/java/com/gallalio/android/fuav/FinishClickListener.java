/*
 * Dialog button handler that finishes the main activity, whichever button was pressed.
 */
package com.gallalio.android.fuav;

import android.content.DialogInterface;

final class FinishClickListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    FinishClickListener(MainActivity a) { activity = a; }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}

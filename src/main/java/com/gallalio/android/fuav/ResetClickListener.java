/*
 * Click handler that only toggles the activity's overlay, the same action a tap on a video view
 * performs.
 */
package com.gallalio.android.fuav;

import android.view.View;

final class ResetClickListener implements View.OnClickListener {
    final MainActivity activity;

    ResetClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.toggleOverlay(activity);
    }
}

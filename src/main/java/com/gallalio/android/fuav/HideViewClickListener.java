/*
 * On click, takes the activity's resolution view out of the layout by setting it GONE, not merely
 * invisible.
 */
package com.gallalio.android.fuav;

import android.view.View;

final class HideViewClickListener implements View.OnClickListener {
    final MainActivity activity;

    HideViewClickListener(MainActivity a) { activity = a; }

    @Override
    public final void onClick(View v) {
        activity.findViewById(R.id.resolution).setVisibility(View.GONE);
    }
}

/*
 * Turns a tap on the close button into the local hide broadcast, using the layout only to reach
 * its context.
 */
package com.gallalio.android.FloatWindow;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

/**
 * The close button hides the window through the hide broadcast.
 */
final class CloseClickListener implements View.OnClickListener {
    private final FloatingLayout layout;

    CloseClickListener(FloatingLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void onClick(View view) {
        // Any receiver must filter on exactly this action string, or the tap does nothing.
        LocalBroadcastManager.getInstance(layout.getContext()).sendBroadcast(new Intent("_FloatingLayout_action_hide"));
    }
}

/*
 * Removes the overlay when the local hide broadcast sent by FloatingLayout.show or the system
 * screen-off broadcast arrives.
 */
package com.gallalio.android.FloatWindow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class HideReceiver extends BroadcastReceiver {
    private final FloatingLayout layout;

    HideReceiver(FloatingLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if ("_FloatingLayout_action_hide".equals(intent.getAction())
                || Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            // removeView throws when the view is no longer attached, for example when a second
            // hide event arrives, so the exception is swallowed.
            try {
                layout.windowManager.removeView(layout);
            } catch (Exception ignored) {
            }
        }
    }
}

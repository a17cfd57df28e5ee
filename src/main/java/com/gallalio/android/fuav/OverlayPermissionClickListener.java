package com.gallalio.android.fuav;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

/**
 * From API 23 the overlay permission must be granted in Settings before the floating window is
 * shown.
 */
final class OverlayPermissionClickListener implements View.OnClickListener {
    final MainActivity activity;

    OverlayPermissionClickListener(MainActivity a) { activity = a; }

    @Override
    public final void onClick(View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(activity)) {
            Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
            // The package URI opens this app's own permission page.
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        } else {
            // Below API 23, or once granted, the activity finishes keeping the service, and onStop
            // shows the floating window.
            MainActivity.requestFloatingLayout(activity);
            MainActivity.finishKeepingService(activity);
        }
    }
}

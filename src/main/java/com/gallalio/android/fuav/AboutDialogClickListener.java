/*
 * Opens the about dialog on click: its layout is inflated and three buttons are wired. OK only
 * closes it, the neutral button goes to NeutralButtonListener and the negative one to
 * WifiSettingsClickListener, each given this listener so it can reach the activity.
 */
package com.gallalio.android.fuav;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

final class AboutDialogClickListener implements View.OnClickListener {
    final MainActivity activity;

    AboutDialogClickListener(MainActivity a) { activity = a; }

    @Override
    public final void onClick(View v) {
        // The layout is inflated with a null parent because the dialog, not a view group, hosts
        // it.
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_about, null);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.about_title)
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok, null)
                .setNeutralButton(R.string.tethering_settings, new NeutralButtonListener(this))
                .setNegativeButton(R.string.wifi_settings, new WifiSettingsClickListener(this))
                .create()
                .show();
    }
}

package com.gallalio.android.fuav;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Shows the about dialog with two extra buttons.
 */
final class AboutDialogClickListener implements View.OnClickListener {
    final MainActivity activity;

    AboutDialogClickListener(MainActivity a) { activity = a; }

    @Override
    public final void onClick(View v) {
        View dialogView = LayoutInflater.from(activity).inflate(2131427374, null);
        // A null OK listener only dismisses the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(2131624021)
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok, null)
                .setNeutralButton(2131624107, new NeutralButtonListener(this))
                .setNegativeButton(2131624120, new WifiSettingsClickListener(this))
                .create()
                .show();
    }
}

/*
 * Shows the settings screen, built from the R.xml.settings preference resource, inside a
 * SettingsActivity. The host activity is stored in onAttach and cleared in onDetach, so the
 * reference lives only while the fragment is attached.
 */
package com.gallalio.android.fuav;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

public final class SettingsFragment extends PreferenceFragment{

    private SettingsActivity settingsActivity;

    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        PreferenceManager.getDefaultSharedPreferences(this.settingsActivity);

        if (!"fy".equalsIgnoreCase("fy")) {
            this.getPreferenceScreen().removePreference(findPreference("app_about"));
        }
    }

    @Override
    public final void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the fragment is attached to any other activity.
        this.settingsActivity = (SettingsActivity) activity;
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings);
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment keeps no activity reference.
        this.settingsActivity  = null;
    }
}

package com.gallalio.android.app;

import android.app.Application;
import android.preference.PreferenceManager;

import com.gallalio.android.fuav.R;

/**
 * Start-up work, run once from FuavApplication.onCreate.
 */
public final class AppInitializer {

    /**
     * With readAgain false, defaults already applied are skipped, so values the user changed keep.
     */
    public static void initialize(Application app) {
        // Writes the defaults of the settings screen into the default preferences once.
        PreferenceManager.setDefaultValues(app, R.xml.settings, false);
    }
}

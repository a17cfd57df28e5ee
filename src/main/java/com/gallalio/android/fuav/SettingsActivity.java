package com.gallalio.android.fuav;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;

/**
 * Hosts SettingsFragment; MainActivity starts it for a result (request code 0) and reapplies the
 * settings when it returns.
 */
public final class SettingsActivity extends Activity {

    /**
     * The external storage directory, created if missing so that StatFs can read it.
     */
    public static String storageDirectory() {
        final File dir = Environment.getExternalStorageDirectory();
        // The result is not checked. mkdirs returns false for a directory that already exists.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on the first creation. After a recreate the restored fragment stays; replacing it
        // would lose its state.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }
}

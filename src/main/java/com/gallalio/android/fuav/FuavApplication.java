/*
 * Runs AppInitializer for the whole process when the application object is created.
 */
package com.gallalio.android.fuav;

import android.app.Application;

import com.gallalio.android.app.AppInitializer;

public class FuavApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		AppInitializer.initialize(this);
	}
}

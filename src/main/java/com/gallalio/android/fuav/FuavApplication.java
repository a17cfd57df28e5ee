package com.gallalio.android.fuav;

import android.app.Application;

public class FuavApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		// Runs once per process, before any activity is created.
		com.gallalio.android.app.AppInitializer.initialize(this);
	}
}

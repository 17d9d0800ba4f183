/*
 * Keeps one process-wide BaseConfiguration behind a class lock. initialize() must run first to
 * capture the Resources. The first getConfiguration() then builds the instance: a
 * TestWidgetConfiguration when the package is debuggable and the test config file exists,
 * otherwise an AppWidgetConfiguration. After that, the same instance is returned.
 */
package com.draratro.drbd.reader.widget.readerstore.configuration;

import android.content.Context;
import android.content.res.Resources;

import com.draratro.drbd.android.content.pm.PackageTools;
import com.draratro.drbd.java.util.logging.Log;

public class ConfigFactory {
	
	public static boolean initialized = false;
	public static BaseConfiguration configuration = null;
	
	public static Resources resources = null;
	
	public static BaseConfiguration getConfiguration() {
		synchronized (ConfigFactory.class) {
			if(!initialized) {
				// Calling getConfiguration() before initialize() always throws.
				throw new RuntimeException("ConfigFactory.initialize() has not been called! Initializing with application context");
			}
			if(configuration == null) {
				// The choice is made once. Afterwards only reloadConfiguration can replace the
				// instance.
				if(PackageTools.isDebuggable() && TestWidgetConfiguration.enabled()) {
					TestWidgetConfiguration testWidgetConfig = new TestWidgetConfiguration();
					TestWidgetConfiguration.load();
					configuration = testWidgetConfig;
				} else {
					AppWidgetConfiguration appWidgetConfig = new AppWidgetConfiguration(resources);
					configuration = appWidgetConfig;
				}
			}
			return configuration;
		}
	}
	
	/**
	 * Repeated calls keep the Resources from the first context.
	 */
	public static void initialize(Context context) {
		synchronized (ConfigFactory.class) {
			if(!initialized) {
				Log.d("ConfigFactory", "initialize()");
				resources = context.getResources();
				initialized = true;
			}	
		}
	}
	
	public static void reloadConfiguration() {
		// When the test file is absent, the current configuration stays in place.
		if(PackageTools.isDebuggable() && TestWidgetConfiguration.enabled()) {
			TestWidgetConfiguration testWidgetConfig = new TestWidgetConfiguration();
			TestWidgetConfiguration.load();
			configuration = testWidgetConfig;
		}
	}
}

package com.draratro.drbd.mobile.reader.librarycode.util;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkManager;

/**
 * Start-up of the AndroidX lifecycle parts the app relies on, from ReaderApp.onCreate. WorkManager
 * (the notice-check and download-notification workers) is normally set up by the startup
 * provider before the Application's onCreate; when no provider has run, it is set up here with
 * the default configuration.
 */
public final class LifecycleInitializer {

    private LifecycleInitializer() {
    }

    public static void init(Context context) {
        // The class lock makes the check and the initialize one step. WorkManager.initialize
        // throws when called a second time.
        synchronized (LifecycleInitializer.class) {
            if (!WorkManager.isInitialized()) {
                // The application context, so no activity is held by WorkManager.
                WorkManager.initialize(context.getApplicationContext(), new Configuration.Builder().build());
            }
        }
    }
}

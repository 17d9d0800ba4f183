/*
 * Finishes the activity when a system setting or the locale changes, and publishes it in
 * ReaderApp.observerActivity while it is paused. onCreate registers an observer on the system
 * settings URI and records the starting locale and the legacyviewer extra. The observer finishes
 * the activity on a settings change unless that extra was true, and
 * onConfigurationChangedRequireFinish finishes it when a new configuration carries a different
 * locale. onPause stores this activity in the shared static, and onResume and onDestroy clear it,
 * each under a lock on ReaderApp.class.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.content.res.Configuration;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.reader.android.util.LogAdapter;

import java.util.Locale;

public class SonyObserverActivity extends SonyActivity {

    /**
     * Intent extra key that onCreate reads into finishOnChange, defaulting to false.
     */
    public final String legacyViewerExtra = "legacyviewer";

    /**
     * システム設定の監視
     */
    public class SettingsContentObserver extends ContentObserver {
        public SettingsContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // The main-looper Handler makes this run on the main thread. The isFinishing check
            // stops later notifications from calling finish again, and a true legacyviewer extra
            // suppresses the finish entirely.
            if (!isFinishing() && !finishOnChange) {
                LogAdapter.verbose("SonyObserverActivity", "Settings change detected. Will finish SonyObserverActivity!");
                finish();
            }
        }
    }

    /**
     * Captured once in onCreate and never updated, so every later configuration is compared with
     * the starting locale.
     */
    public Locale locale;
    public SettingsContentObserver settingsObserver = null;
    public boolean finishOnChange = false;

    public void onConfigurationChangedRequireFinish(Configuration newConfig) {
        if (isFinishing()) {
            return;
        }
        if (!newConfig.locale.equals(locale)) {
            LogAdapter.verbose("SonyObserverActivity", "Locale change detected. Will finish SonyObserverActivity!");
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settingsObserver = new SettingsContentObserver(new Handler(Looper.getMainLooper()));
        // Passing true means changes to any URI below the system settings URI also notify. The
        // observer is registered on the application context, so onDestroy must unregister it or it
        // keeps this activity reachable.
        getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, settingsObserver);
        locale = getResources().getConfiguration().locale;
        finishOnChange = getIntent().getBooleanExtra(legacyViewerExtra, false);
    }

    @Override
    public void onDestroy() {
        getApplicationContext().getContentResolver().unregisterContentObserver(settingsObserver);
        synchronized (ReaderApp.class) {
            ReaderApp.observerActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        synchronized (ReaderApp.class) {
            // The static refers to this activity only from onPause until the next onResume or
            // onDestroy.
            ReaderApp.observerActivity = this;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        synchronized (ReaderApp.class) {
            ReaderApp.observerActivity = null;
        }
    }

}

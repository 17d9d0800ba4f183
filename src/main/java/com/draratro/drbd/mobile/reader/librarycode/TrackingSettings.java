package com.draratro.drbd.mobile.reader.librarycode;

import android.content.Context;

import com.draratro.drbd.reader.AppModule.AppPreferencesIf;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The user's choice whether the app's use may be tracked (off until the user opts in), kept in
 * the app preferences; analytics collection follows it.
 */
public final class TrackingSettings {

    private static final String KEY_OPTED_IN = "tracking_opted_in";

    private TrackingSettings() {
    }

    public static boolean isOptedIn() {
        // The default false keeps tracking off until the user has made a choice.
        return AppPreferencesIf.getInstance().getBoolValue(KEY_OPTED_IN, false);
    }

    public static void setOptedIn(boolean optedIn) {
        AppPreferencesIf prefs = AppPreferencesIf.getInstance();
        prefs.setBoolValue(KEY_OPTED_IN, optedIn);
        Context context = prefs.getContext();
        // Without a context the choice is still stored, but Firebase collection is left as it was
        // until a later call that has one.
        if (context != null) {
            FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(optedIn);
        }
    }
}

package com.draratro.drbd.mobile.reader.librarycode;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.draratro.drbd.reader.AppModule.AppPreferencesIf;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Tracks the user's actions as analytics events, only while the user has opted in
 * (TrackingSettings).
 */
public final class ActionTracker {

    private ActionTracker() {
    }

    public static void setOptIn(boolean optIn) {
        TrackingSettings.setOptedIn(optIn);
    }

    /**
     * One event named after the category, with the action, label and value as its parameters.
     */
    public static void trackEvent(String category, String action, String label, Long value) {
        Context context = AppPreferencesIf.getInstance().getContext();
        if (context == null || !TrackingSettings.isOptedIn()) {
            return;
        }
        Bundle params = new Bundle();
        params.putString("action", action);
        params.putString("label", label);
        if (value != null) {
            params.putLong(FirebaseAnalytics.Param.VALUE, value);
        }
        FirebaseAnalytics.getInstance(context).logEvent(category, params);
    }

    /**
     * The activity's screen is logged as shown.
     */
    public static void activityStart(Activity activity) {
        if (!TrackingSettings.isOptedIn()) {
            return;
        }
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, activity.getClass().getSimpleName());
        params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, activity.getClass().getName());
        FirebaseAnalytics.getInstance(activity).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
    }

    /**
     * Nothing to end: a screen counts as left when the next one is logged.
     */
    public static void activityStop(Activity activity) {
    }
}

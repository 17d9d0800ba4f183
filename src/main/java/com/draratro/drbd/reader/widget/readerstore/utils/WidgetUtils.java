package com.draratro.drbd.reader.widget.readerstore.utils;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class WidgetUtils {

    /**
     * The provider class that refresh broadcasts go to. setCompopentName can change it, and only
     * intents built after the change use the new value.
     */
    public static String providerClassName = "com.draratro.drbd.reader.other.jp.ReaderAppwidgetProvider";

    public static ComponentName createComponentName(Context context) {
        return new ComponentName(context, providerClassName);
    }
    

    /**
     * Intents built the same way for the same widget id give equal PendingIntents, which is what
     * lets AlarmUtils cancel an existing alarm.
     */
    public static PendingIntent createPendingIntent(Context context, int appWidgetId) {
        Intent intent = createWidgetProviderIntent(context);
        return createPendingIntent(context, intent, appWidgetId);
    }


    public static Intent createWidgetProviderIntent(Context context) {
        Intent intent = new Intent();
        intent.setClassName(context, providerClassName);
        return intent;
    }


    /**
     * Sets the class name of the app widget provider that the widget intents are addressed to.
     * @param fullClassName
     */
    public static void setCompopentName(String fullClassName) {
        providerClassName = fullClassName;

    }

    /**
     * A convenience method that creates a broadcast Pending Intent for an App Widget using the passed
     * base intent. <br> <br>
     * 
     * This method sets the refresh action and the app widget Id on the intent.
     * 
     * @param context
     *        captured context to use
     * @param baseIntent
     *        the intent which is used
     * @param appWidgetId
     *        the id of the app widget for which the pending intent is to be made.
     */
    public static PendingIntent createPendingIntent(Context context, Intent baseIntent, int appWidgetId) {

        baseIntent.setAction("com.draratro.drbd.reader.widget.readerstore.ACTION_REFRESH");
        baseIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        // unique data per widget id keeps the pending intents of different widgets apart
        baseIntent.setData(Uri.parse(baseIntent.toUri(Intent.URI_INTENT_SCHEME)));

        // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent. FLAG_IMMUTABLE
        // stops whoever sends it from changing it.
        int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, baseIntent, pendingFlags);

        return pi;
    }
}

package com.draratro.drbd.reader.widget.readerstore.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import com.draratro.drbd.java.util.logging.Log;
import com.draratro.drbd.reader.widget.readerstore.configuration.BaseConfiguration;
import com.draratro.drbd.reader.widget.readerstore.configuration.ConfigFactory;

public class AlarmUtils {

    private static final String LOG_TAG = "AlarmUtils";

    /**
     * Factor that turns the configured seconds into milliseconds for AlarmManager.
     */
    private static final int MILLISECONDS = 1000;

    /**
     * Cancels a single alarm for an App Widget.
     *
     * @param context
     *        captured context to be used for All
     * @param pendingIntent
     *        pending intent of the app widget to set the alarm
     */
    public static void cancelAlarm(Context context, PendingIntent pendingIntent) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
    }

    /**
     * Cancels any alarm for the specified appWidgetId - the App Widget.
     *
     * @param context
     *        captured context to be used for All
     * @param appWidgetId
     *        ID of the App Widget for which the alarm is being cancelled.
     */
    public static void cancelUpdateAlarm(Context context, int appWidgetId) {

        Log.d(LOG_TAG, "ALARM cancelled for appWidgetId: " + appWidgetId);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = WidgetUtils.createPendingIntent(context, appWidgetId);
        am.cancel(pi);
    }

    /**
     * RTC_WAKEUP wakes the device when the alarm is due. RTC waits until the device is awake
     * anyway.
     */
    private static int getAlarmType(boolean isWakeupDevice) {
        return isWakeupDevice ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC;
    }

    /**
     * Gets the next preferred update time from the configuration.
     *
     * @param context
     *        captured context to be used
     * @return the next update time, one millisecond after the generated preferred update time.
     */
    public static long getNextUpdateTime(Context context, int appWidgetId) {
        // The band bounds are computed only for the log line. The returned time comes from
        // generateNextPreferredUpdateTime alone.
        BaseConfiguration config = ConfigFactory.getConfiguration();

        int bandStart = config.getPreferredUpdateStartValue();
        // we add the interval slot to get the end.
        int bandEnd = bandStart + config.getPreferredUpdateRandomSlotInterval();
        long nextSysTime = config.generateNextPreferredUpdateTime();

        Log.i(LOG_TAG, "getNextUpdateTime(): updateCycleValue: " + config.getUpdateCycleValue() + config.getUpdateCycleUnit());
        Log.i(LOG_TAG, "getNextUpdateTime() bounds start :: end --> " + bandStart + " :: " + bandEnd);

        // One millisecond is added to the generated time, so the alarm falls just after it.
        nextSysTime += 1;
        return nextSysTime;
    }

    /**
     * Sets an alarm for the App Widget with the given App Widget Id.
     *
     * @param context
     *        captured context to be used for All
     * @param appWidgetId
     *        Id of the App Widget for which the next update will be scheduled.
     */
    public static long setFirstUpdateAlarm(Context context, int appWidgetId) {
        // Every alarm setter rebuilds the same per-widget PendingIntent and cancels it first. Each
        // widget therefore has at most one pending alarm from this class.
        PendingIntent pi = WidgetUtils.createPendingIntent(context, appWidgetId);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        am.cancel(pi);

        BaseConfiguration configuration = ConfigFactory.getConfiguration();
        // Seconds times 1000 are computed in int arithmetic before widening to long. For example,
        // 30 s becomes 30000 ms.
        long firstUpdateInterval = configuration.getFirstUpdateIntervalSecs() * MILLISECONDS;

        long firstUpdateTime = DateTimeUtils.getCurrentTime() + firstUpdateInterval;

        StringBuilder sb = new StringBuilder();
        sb.append("ALARM first update set for appWidgetId: ").append(appWidgetId);
        sb.append(" at: ").append(DateTimeUtils.getReadableTime(context, firstUpdateTime));

        Log.d(LOG_TAG, sb.toString());

        int type = getAlarmType(configuration.isWakeupDevice());

        // A one-shot alarm: after it fires, another setter must schedule the next update.
        am.set(type, firstUpdateTime, pi);

        return firstUpdateTime;
    }

    /**
     * Sets an alarm for the App Widget with the given App Widget Id, to fire at the given time.
     *
     * @param context
     *        captured context to be used for All
     * @param appWidgetId
     *        Id of the App Widget for setting the alarm.
     */
    public static long setNextSavedUpdateAlarm(Context context, int appWidgetId, long firstUpdateTime) {
        PendingIntent pi = WidgetUtils.createPendingIntent(context, appWidgetId);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        am.cancel(pi);

        BaseConfiguration configuration = ConfigFactory.getConfiguration();

        int type = getAlarmType(configuration.isWakeupDevice());
        long intervalMillis = configuration.getWidgetRefreshIntervalMillis();

        StringBuilder sb = new StringBuilder();
        sb.append("ALARM next saved update set for appWidgetId: ").append(appWidgetId);
        sb.append(" at: ").append(DateTimeUtils.getReadableTime(context, firstUpdateTime));

        Log.d(LOG_TAG, sb.toString());


        // An inexact repeating alarm that starts at the saved time and repeats every refresh
        // interval. The system may shift or batch each firing.
        am.setInexactRepeating(type, firstUpdateTime, intervalMillis, pi);

        return firstUpdateTime;
    }


    /**
     * Sets an alarm for the App Widget with the given App Widget Id.
     *
     * @param context
     *        captured context to be used for All
     * @param appWidgetId
     *        Id of the App Widget for which the next update will be scheduled.
     */
    public static long setRegularUpdateAlarm(Context context, int appWidgetId) {
        PendingIntent pi = WidgetUtils.createPendingIntent(context, appWidgetId);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        am.cancel(pi);

        BaseConfiguration configuration = ConfigFactory.getConfiguration();

        int type = getAlarmType(configuration.isWakeupDevice());
        long intervalMillis = configuration.getWidgetRefreshIntervalMillis();

        long nextUpdateTime = getNextUpdateTime(context, appWidgetId);

        StringBuilder sb = new StringBuilder();
        sb.append("ALARM regular update set for appWidgetId: ").append(appWidgetId);
        sb.append(" at: ").append(DateTimeUtils.getReadableTime(context, nextUpdateTime));

        Log.d(LOG_TAG, sb.toString());

        am.setInexactRepeating(type, nextUpdateTime, intervalMillis, pi);

        return nextUpdateTime;
    }

    /**
     * Sets an alarm for the App Widget with the given App Widget Id.
     *
     * @param context
     *        captured context to be used for All
     * @param appWidgetId
     *        Id of the App Widget for which the next update will be scheduled.
     */
    public static long setRetryUpdateAlarm(Context context, int appWidgetId) {
        PendingIntent pi = WidgetUtils.createPendingIntent(context, appWidgetId);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        am.cancel(pi);

        BaseConfiguration configuration = ConfigFactory.getConfiguration();

        int type = getAlarmType(configuration.isWakeupDevice());

        long minRetryMillis = configuration.getMinRetryIntervalMillis();

        // For example, now=1000000 with a 60000 ms minimum gives 1060001. The alarm then keeps
        // repeating at the minimum retry interval until it is replaced or cancelled.
        long nextUpdateTime = DateTimeUtils.getCurrentTime() + minRetryMillis + 1;

        StringBuilder sb = new StringBuilder();
        sb.append("ALARM Retry Update set for appWidgetId: ").append(appWidgetId);
        sb.append(" at: ").append(DateTimeUtils.getReadableTime(context, nextUpdateTime));

        Log.d(LOG_TAG, sb.toString());

        am.setInexactRepeating(type, nextUpdateTime, minRetryMillis, pi);

        return nextUpdateTime;
    }
}

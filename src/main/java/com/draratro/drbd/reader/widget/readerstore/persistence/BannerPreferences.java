/*
 * Stores widget banner settings in SharedPreferences. One shared file holds the default banner
 * URL. Each widget id gets its own file, named with the id as a suffix, which holds update times,
 * retry count, last content MD5, user update interval and state. Getters open the matching file,
 * read one key with a fixed default (0 for numbers, null for strings, the BS_INIT name for the
 * state) and log the value. Setters write their key with a synchronous commit() and throw
 * BannerPreferencesException when the commit reports failure, while clear() empties a widget's
 * file and then deletes it and its backup from disk.
 */
package com.draratro.drbd.reader.widget.readerstore.persistence;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.draratro.drbd.java.util.logging.Log;
import com.draratro.drbd.reader.widget.readerstore.utils.DateTimeUtils;
import com.draratro.drbd.reader.widget.readerstore.widgetstates.WidgetState;

import java.io.File;

/**
 * A class that deals with the shared preference.
 */
public class BannerPreferences {

    private static final String   TAG                                 = "BannerPreferences";

    /**
     * Base name of the shared file. Per-widget files append "_" and the widget id, as built in
     * getPreferencesName(int).
     */
    private static final String   PREFERENCES_NAME                    = "com.draratro.drbd.reader.WIDGET_PREFS";

    /**
     * Key names, each stored in only one file: the default URL in the shared file, the rest in
     * per-widget files. The suffix of each constant names the stored type, and every key is read
     * with the matching getX, because reading a value as another type throws ClassCastException.
     */
    private static final String   DEFAULT_BANNER_URL_STRING           = "appwidget_default_banner_url";
    private static final String   LAST_NETWORK_UPDATE_TIME_LONG       = "appwidget_last_nw_update_time";
    private static final String   NEXT_NETWORK_UPDATE_TIME_LONG       = "appwidget_next_nw_update_time";
    private static final String   LAST_CONTENT_MD5_VALUE_STRING       = "appwidget_last_content_md5_value";
    private static final String   USER_UPDATE_INTERVAL_MILLIS_LONG    = "appwidget_user_update_interval";
    private static final String   RETRY_COUNT_INT                     = "appwidget_retry_count";
    private static final String   BANNER_STATE_STRING                 = "appwidget_banner_state";


    /**
     * Removes all stored values of one widget. A failed commit is only logged, not thrown, so the
     * file deletions below still run. Deletion failures are also just logged, so this method never
     * throws BannerPreferencesException.
     */
    public static void clear(Context context, int appWidgetId) {
        String prefName = getPreferencesName(appWidgetId);

        // Mode 0 is Context.MODE_PRIVATE, and every call in this class opens its file with it.
        SharedPreferences pref = context.getSharedPreferences(prefName, 0);

        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        boolean committed = editor.commit();
        if (!committed) {
            Log.e(TAG, "clear: shared preferences commit() failed for widgetId: " + appWidgetId + ", continuing...");
        }
        // The path is built by hand as the app data dir plus "shared_prefs/<name>.xml", the layout
        // SharedPreferences uses on disk. For widget 42 that is
        // ".../shared_prefs/com.draratro.drbd.reader.WIDGET_PREFS_42.xml".
        String dataDir = context.getApplicationInfo().dataDir;
        StringBuilder prefPath = new StringBuilder(dataDir);
        prefPath.append(File.separator).append("shared_prefs").append(File.separator).append(prefName).append(".xml");

        String prefPathStr = prefPath.toString();

        File f = new File(prefPathStr);
        // Deletion is attempted only when the file exists, so a widget that never stored anything
        // produces no log line here.
        if (f.exists()) {
            boolean deleted = f.delete();
            if (deleted) {
                Log.d(TAG, "Preferences File deleted: " + prefPathStr);
            } else {
                Log.e(TAG, "Preferences File could NOT be deleted: " + prefPathStr);
            }
        }

        // A .bak file of the same name, which SharedPreferences can keep beside the xml, is
        // removed the same way so no copy of the cleared values is left on disk.
        String prefBakPathStr = dataDir + File.separator + "shared_prefs" + File.separator + prefName + ".bak";
        f = new File(prefBakPathStr);
        if (f.exists()) {
            boolean deleted = f.delete();
            if (deleted) {
                Log.d(TAG, "Preferences File deleted: " + prefBakPathStr);
            } else {
                Log.e(TAG, "Preferences File could NOT be deleted: " + prefBakPathStr);
            }
        }
    }

    // =========================================================================
    // GETTERS
    // =========================================================================

    /**
     * Gets the default banner URL from a shared preference file.
     * 
     * @param context
     * @return default banner URL
     */
    public static String getDefaultBannerUrl(Context context) {
        String url = null;

        // Reads of the shared URL hold the class lock, the same lock setDefaultBannerUrl holds
        // while writing. The per-widget methods take no lock.
        synchronized (BannerPreferences.class) {
            SharedPreferences prefs = context.getSharedPreferences(getPreferencesName(), 0);
            // Returns null when no URL has been stored.
            url = prefs.getString(DEFAULT_BANNER_URL_STRING, null);
        }

        Log.i(TAG, getPreferencesName() + " getDefaultBannerUrl(): " + url);
        return url;
    }

    /**
     * Returns 0 when nothing is stored for this widget. The logged readable form of 0 is then the
     * epoch in the local time zone.
     */
    public static long getLastNetworkUpdateTime(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(getPreferencesName(appWidgetId), 0);
        long time = prefs.getLong(LAST_NETWORK_UPDATE_TIME_LONG, 0);
        Log.d(TAG, getPreferencesName(appWidgetId) + " getLastNetworkUpdateTime(): " + DateTimeUtils.getReadableTime(context, time));
        return time;
    }

    /**
     * Same lookup as the last update time, with 0 when the widget has no stored next time.
     */
    public static long getNextNetworkUpdateTime(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(getPreferencesName(appWidgetId), 0);
        long time = prefs.getLong(NEXT_NETWORK_UPDATE_TIME_LONG, 0);
        Log.d(TAG, getPreferencesName(appWidgetId) + " getNextNetworkUpdateTime(): " + DateTimeUtils.getReadableTime(context, time));
        return time;
    }

    /**
     * A widget with no stored count reads as 0 retries.
     */
    public static int getRetryCount(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(getPreferencesName(appWidgetId), 0);
        int count = prefs.getInt(RETRY_COUNT_INT, 0);
        Log.d(TAG, getPreferencesName(appWidgetId) + " getRetryCount(): " + count);
        return count;
    }

    /**
     * Returns null until setLastContentMD5 has stored a value for this widget.
     */
    public static String getLastContentMD5(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(getPreferencesName(appWidgetId), 0);
        String md5 = prefs.getString(LAST_CONTENT_MD5_VALUE_STRING, null);
        Log.d(TAG, getPreferencesName(appWidgetId) + " getLastContentMD5(): " + md5);
        return md5;
    }

    /**
     * Returns 0 when no interval was stored.
     */
    public static long getUserUpdateIntervalMillis(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(getPreferencesName(appWidgetId), 0);
        long millis = prefs.getLong(USER_UPDATE_INTERVAL_MILLIS_LONG, 0);
        Log.d(TAG, getPreferencesName(appWidgetId) + " getUserUpdateMillis(): " + millis);
        return millis;
    }

    /**
     * With nothing stored, returns the string form of WidgetStateId.BS_INIT, so a new or cleared
     * widget reads as that state.
     */
    public static String getWidgetState(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(getPreferencesName(appWidgetId), 0);
        String state = prefs.getString(BANNER_STATE_STRING, WidgetState.WidgetStateId.BS_INIT.toString());
        Log.i(TAG, getPreferencesName(appWidgetId) + " getWidgetState(): " + state);
        return state;
    }

    /**
     * Logs the raw stored values of three per-widget keys, with times as plain milliseconds, using
     * the same defaults as the getters. Retry count, interval and state are not printed.
     */
    public static void print(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(getPreferencesName(appWidgetId), 0);

        Log.d(TAG, "Printing Banner Prefrences:");

        Log.d(TAG, getPreferencesName(appWidgetId) + " LastNetworkUpdateTime() : " + prefs.getLong(LAST_NETWORK_UPDATE_TIME_LONG, 0));
        Log.d(TAG, getPreferencesName(appWidgetId) + " NextNetworkUpdateTime() : " + prefs.getLong(NEXT_NETWORK_UPDATE_TIME_LONG, 0));
        Log.d(TAG, getPreferencesName(appWidgetId) + " LastContentMD5String()  : " + prefs.getString(LAST_CONTENT_MD5_VALUE_STRING, null));
        
    }

    // =========================================================================
    // SETTERS
    // =========================================================================

    /**
     * Sets the default URL in a shared preference file.
     * 
     * @param context
     * @param url
     * @throws BannerPreferencesException
     */
    public static void setDefaultBannerUrl(Context context, String url) throws BannerPreferencesException {

        // Returns early without writing when the stored URL equals the new one. A null stored
        // value always goes on to the write, and passing null to putString removes the key.
        String currentUrl = getDefaultBannerUrl(context);

        // avoid unnecessary writes of the file
        if (currentUrl != null && currentUrl.equals(url)) {
            Log.i(TAG, getPreferencesName() + " setDefaultBannerUrl(): NOT set - already exists and same as: " + url);
            return;
        }

        // The write holds the same class lock as getDefaultBannerUrl. The exception leaves the
        // block before the success log below, so that line is logged only after a committed write.
        synchronized (BannerPreferences.class) {
            SharedPreferences prefs = context.getSharedPreferences(getPreferencesName(), 0);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(DEFAULT_BANNER_URL_STRING, url);

            boolean committed = editor.commit();

            if (!committed) {
                throw new BannerPreferencesException("setDefaultBannerUrl(): shared preferences commit() failed.");
            }
        }

        Log.i(TAG, getPreferencesName() + " setDefaultBannerUrl(): " + url);
    }

    /**
     * commit() writes synchronously and returns whether it succeeded. A failure becomes a checked
     * BannerPreferencesException, so the caller must handle it before relying on the stored time.
     */
    public static void setLastNetworkUpdateTime(Context context, int appWidgetId, long time) throws BannerPreferencesException {
        SharedPreferences prefs = context.getSharedPreferences(getPreferencesName(appWidgetId), 0);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(LAST_NETWORK_UPDATE_TIME_LONG, time);
        boolean committed = editor.commit();
        if (!committed) {
            throw new BannerPreferencesException("setLastNetworkUpdateTime: shared preferences commit() failed for widgetId: " + appWidgetId);
        }
        Log.d(TAG, getPreferencesName(appWidgetId) + " setLastNetworkUpdateTime(): " + DateTimeUtils.getReadableTime(context, time));
    }

    /**
     * Same commit-and-throw pattern as setLastNetworkUpdateTime, for the next scheduled update
     * time.
     */
    public static void setNextNetworkUpdateTime(Context context, int appWidgetId, long time) throws BannerPreferencesException {
        SharedPreferences prefs = context.getSharedPreferences(getPreferencesName(appWidgetId), 0);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(NEXT_NETWORK_UPDATE_TIME_LONG, time);
        boolean commited = editor.commit();
        if (!commited) {
            throw new BannerPreferencesException("setNextNetworkUpdateTime: shared preferences commit() failed for widgetId: " + appWidgetId);
        }
        Log.i(TAG, getPreferencesName(appWidgetId) + " setNextNetworkUpdateTime(): " + DateTimeUtils.getReadableTime(context, time));
    }

    /**
     * Stores the count as given. The getter's default of 0 applies only when no count was ever
     * written.
     */
    public static void setRetryCount(Context context, int appWidgetId, int count) throws BannerPreferencesException {
        SharedPreferences prefs = context.getSharedPreferences(getPreferencesName(appWidgetId), 0);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(RETRY_COUNT_INT, count);
        boolean commited = editor.commit();
        if (!commited) {
            throw new BannerPreferencesException("setRetryCount: shared preferences commit() failed for widgetId: " + appWidgetId);
        }
        Log.d(TAG, getPreferencesName(appWidgetId) + " setRetryCount(): " + count);
    }

    /**
     * Passing a null md5 removes the key, so getLastContentMD5 returns null again.
     */
    public static void setLastContentMD5(Context context, int appWidgetId, String md5) throws BannerPreferencesException {
        SharedPreferences prefs = context.getSharedPreferences(getPreferencesName(appWidgetId), 0);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(LAST_CONTENT_MD5_VALUE_STRING, md5);
        boolean committed = editor.commit();
        if (!committed) {
            throw new BannerPreferencesException("setLastContentMD5: shared preferences commit() failed for widgetId: " + appWidgetId);
        }
        Log.d(TAG, getPreferencesName(appWidgetId) + " setLastContentMD5(): " + md5);
    }

    /**
     * Stores the interval in milliseconds as given, with no range check.
     */
    public static void setUserUpdateIntervalMillis(Context context, int appWidgetId, long millis) throws BannerPreferencesException {
        SharedPreferences prefs = context.getSharedPreferences(getPreferencesName(appWidgetId), 0);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(USER_UPDATE_INTERVAL_MILLIS_LONG, millis);
        boolean committed = editor.commit();
        if (!committed) {
            throw new BannerPreferencesException("setUserUpdateIntervalMillis: shared preferences commit() failed for widgetId: " + appWidgetId);
        }
        Log.d(TAG, getPreferencesName(appWidgetId) + " setUserUpdateIntervalMillis(): " + millis);
    }

    /**
     * The state is stored as a plain string. Any string written here is returned unchanged by
     * getWidgetState, which falls back to BS_INIT only when nothing is stored.
     */
    public static void setWidgetState(Context context, int appWidgetId, String state) throws BannerPreferencesException {
        SharedPreferences prefs = context.getSharedPreferences(getPreferencesName(appWidgetId), 0);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(BANNER_STATE_STRING, state);
        editor.commit();
        boolean committed = editor.commit();
        if (!committed) {
            throw new BannerPreferencesException("setWidgetState: shared preferences commit() failed for widgetId: " + appWidgetId);
        }
        Log.i(TAG, getPreferencesName(appWidgetId) + " setWidgetState(): " + state);
    }

    // =========================================================================
    // PRIVATE METHODS
    // =========================================================================
    
    private static String getPreferencesName() {
        // Name of the shared file, which holds only the default banner URL.
        return PREFERENCES_NAME;
    }

    /**
     * Builds the per-widget file name: for widget 42 it gives
     * "com.draratro.drbd.reader.WIDGET_PREFS_42". For AppWidgetManager.INVALID_APPWIDGET_ID no
     * suffix is added, so those calls use the shared file that holds the default banner URL.
     */
    private static String getPreferencesName(int appWidgetId) {
        StringBuffer sb = new StringBuffer();
        sb.append(PREFERENCES_NAME);
        if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            sb.append("_").append(appWidgetId);
        }
        return sb.toString();
    }
}

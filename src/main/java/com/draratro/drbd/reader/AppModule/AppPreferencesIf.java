package com.draratro.drbd.reader.AppModule;

import android.content.Context;
import android.content.SharedPreferences;

import com.draratro.drbd.reader.android.util.LogAdapter;

import java.util.HashSet;
import java.util.Set;

import platform.PlatformInterface;

/**
 * The app's own settings (viewer, library, sync and start-up state), kept in one preferences
 * file beside AppNetworkPreferencesIf's. A single shared instance; init must run before any
 * read or write, because context starts null. It also holds the PlatformInterface that
 * ReaderApp hands to the reader service binding.
 */
public class AppPreferencesIf
{
    private static final String PREFS_NAME = "ReaderAppConfig";

    /**
     * Created lazily by getInstance and then reused for the life of the process.
     */
    public static AppPreferencesIf instance = null;
    public Context context = null;
    public PlatformInterface pIf = null;

    private AppPreferencesIf()
    {
    }

    public static AppPreferencesIf getInstance()
    {
        // The class lock keeps two first callers from each making their own instance.
        synchronized (AppPreferencesIf.class) {
            if (instance == null) {
                instance = new AppPreferencesIf();
            }
        }
        return instance;
    }

    public void init(Context context)
    {
        // The application context is kept so that holding the singleton does not pin an Activity.
        this.context = context.getApplicationContext();
        LogAdapter.verbose("AppPreferencesIf", "init context: " + context.getPackageName());
    }

    public Context getContext()
    {
        return this.context;
    }

    /**
     * Before init, context is null. The NullPointerException from this call is caught by every
     * getter and setter below, so reads give their defaults and writes are lost with only a debug
     * log.
     */
    private SharedPreferences prefs()
    {
        // MODE_PRIVATE keeps the file readable only by this app.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public PlatformInterface getpIf()
    {
        return pIf;
    }

    public void setpIf(PlatformInterface pIf)
    {
        this.pIf = pIf;
    }

    public void setStringValue(String key, String value)
    {
        try {
            // commit writes to disk before returning, so every setter here blocks the calling
            // thread. A null value removes the key.
            prefs().edit().putString(key, value).commit();
        } catch (Exception e) {
            LogAdapter.debug("AppPreferencesIf", "setStringValue: key=" + key + " : *** Exception saving options: " + e.getMessage());
        }
    }

    public String getStringValue(String key)
    {
        // A missing key reads as an empty string, never null.
        return getStringValue(key, "");
    }

    public String getStringValue(String key, String defaultValue)
    {
        try {
            // A value stored under this key with another type throws ClassCastException. It lands
            // in the catch, and the default is returned.
            return prefs().getString(key, defaultValue);
        } catch (Exception e) {
            LogAdapter.debug("AppPreferencesIf", "getStringValue: key=" + key + " : *** Exception loading options: " + e.getMessage());
            return defaultValue;
        }
    }

    public void setBoolValue(String key, boolean value)
    {
        try {
            prefs().edit().putBoolean(key, value).commit();
        } catch (Exception e) {
            LogAdapter.debug("AppPreferencesIf", "setBoolValue: key=" + key + " : *** Exception saving options: " + e.getMessage());
        }
    }

    public boolean getBoolValue(String key)
    {
        // A missing key reads as false.
        return getBoolValue(key, false);
    }

    public boolean getBoolValue(String key, boolean defaultValue)
    {
        try {
            return prefs().getBoolean(key, defaultValue);
        } catch (Exception e) {
            LogAdapter.debug("AppPreferencesIf", "getBoolValue: key=" + key + " : *** Exception loading options: " + e.getMessage());
            return defaultValue;
        }
    }

    public void setIntValue(String key, int value)
    {
        try {
            prefs().edit().putInt(key, value).commit();
        } catch (Exception e) {
            LogAdapter.debug("AppPreferencesIf", "setIntValue: key=" + key + " : *** Exception saving options: " + e.getMessage());
        }
    }

    /**
     * A missing key reads as 0, the same as a stored 0.
     */
    public int getIntValue(String key)
    {
        // Callers that must tell "unset" from 0 use the two-argument form.
        return getIntValue(key, 0);
    }

    public int getIntValue(String key, int defaultValue)
    {
        try {
            return prefs().getInt(key, defaultValue);
        } catch (Exception e) {
            LogAdapter.debug("AppPreferencesIf", "getIntValue: key=" + key + " : *** Exception loading options: " + e.getMessage());
            return defaultValue;
        }
    }

    public void setLongValue(String key, long value)
    {
        try {
            prefs().edit().putLong(key, value).commit();
        } catch (Exception e) {
            LogAdapter.debug("AppPreferencesIf", "setLongValue: key=" + key + " : *** Exception saving options: " + e.getMessage());
        }
    }

    public long getLongValue(String key, long defaultValue)
    {
        try {
            return prefs().getLong(key, defaultValue);
        } catch (Exception e) {
            LogAdapter.debug("AppPreferencesIf", "getLongValue: key=" + key + " : *** Exception loading options: " + e.getMessage());
            return defaultValue;
        }
    }

    public void setStringSetValue(String key, Set<String> value)
    {
        try {
            // A null set removes the key.
            prefs().edit().putStringSet(key, value).commit();
        } catch (Exception e) {
            LogAdapter.debug("AppPreferencesIf", "setStringSetValue: key=" + key + " : *** Exception saving options: " + e.getMessage());
        }
    }

    /**
     * Returns a copy that the caller may change (it is saved only through setStringSetValue), or
     * null when nothing is stored under the key.
     */
    public Set<String> getStringSetValue(String key)
    {
        try {
            Set<String> value = prefs().getStringSet(key, null);
            // The set getStringSet returns must not be changed, so callers get their own HashSet.
            return value == null ? null : new HashSet<String>(value);
        } catch (Exception e) {
            LogAdapter.debug("AppPreferencesIf", "getStringSetValue: key=" + key + " : *** Exception loading options: " + e.getMessage());
            return null;
        }
    }

    public void deleteKey(String key)
    {
        try {
            // A key that is not stored leaves the file unchanged.
            prefs().edit().remove(key).commit();
        } catch (Exception e) {
            LogAdapter.debug("AppPreferencesIf", "deleteKey: key=" + key + " : *** Exception saving options: " + e.getMessage());
        }
    }
}

/*
 * Wraps one private SharedPreferences file in a process-wide singleton for storing booleans, ints
 * and strings, plus strings kept encrypted with AESCBC. init must run before any read or write.
 * Until then the stored context is null, so each getter fails inside its try block and returns its
 * default, and each setter only logs. Every write is committed synchronously. The object also
 * holds a PlatformInterface reference that callers set and read through setpIf and getpIf.
 */
package com.draratro.drbd.reader.servicedb;

import android.content.Context;
import android.content.SharedPreferences;


import com.draratro.drbd.java.crypto.AESCBC;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.java.app.ReaderAppKeys;

import app.resources.LogUtil2;

import platform.PlatformInterface;

public class ServiceSidePref {
    public static ServiceSidePref instance = null;
    public Context context = null;
    public PlatformInterface connectionListener = null;

    private ServiceSidePref() {
    }

    public static ServiceSidePref getInstance() {
        synchronized (ServiceSidePref.class) {
            if (instance == null) {
                instance = new ServiceSidePref();
            }
        }
        return instance;
    }

    /**
     * Removing a key that is not present is harmless. commit() writes to disk before this method
     * returns.
     */
    public void deleteKey(String key) {
        try {
            SharedPreferences.Editor editor = this.context.getSharedPreferences("SonyEreaderSeviceConfig", 0).edit();
            editor.remove(key);
            editor.commit();
        } catch (Exception e) {
            LogAdapter.error("Info", new StringBuilder("ServiceSidePref: *** Exception saving options: ").append(e).toString(), e);
        }
    }

    public boolean getBoolValue(String key) {
        boolean value = false;
        try {
            // A missing key returns false. A failure while reading also returns false, so callers
            // cannot tell "unset" apart from "false".
            return this.context.getSharedPreferences("SonyEreaderSeviceConfig", 0).getBoolean(key, value);
        } catch (Exception e) {
            LogAdapter.error("Info", new StringBuilder("ServiceSidePref: *** Exception loading options: ").append(e).toString(), e);
            return value;
        }
    }

    public Context getContext() {
        return this.context;
    }

    public int getIntValue(String key) {
        int value = 0;
        try {
            // A missing key or a read failure both return 0.
            return this.context.getSharedPreferences("SonyEreaderSeviceConfig", 0).getInt(key, value);
        } catch (Exception e) {
            LogAdapter.error("Info", new StringBuilder("ServiceSidePref: *** Exception loading options: ").append(e).toString(), e);
            return value;
        }
    }

    public final String getSecuredStringValue(String key) {
        String value = "";
        try {
            // An empty stored string, or a missing key, skips decryption and comes back as "".
            value = this.context.getSharedPreferences("SonyEreaderSeviceConfig", 0).getString(key, "");
            if (value.length() != 0) {
                // The cipher key input is the preference key joined with
                // ReaderAppKeys.secretValue. A value therefore decrypts only under the key it was
                // saved under. Only the key name is logged, never the value.
                value = AESCBC.decrypt(key + ReaderAppKeys.secretValue, value);
                LogAdapter.verbose("getSecuredStringValue:", key + " ->(hidden)");
            }
            return value;
        } catch (Exception e) {
            LogAdapter.error("ServiceSidePref", "getSecuredStringValue: Exception", e);
            LogUtil2.appendAndLog(new StringBuilder("getSecuredStringValue: ").append(key), " ->(empty string)", "ServiceSidePref");
            // Any read or decrypt failure returns "" rather than throwing, so a corrupt entry
            // reads the same as an empty one.
            return "";
        }
    }

    public String getStringValue(String key) {
        String value = "";
        try {
            // A missing key or a read failure both return "".
            return this.context.getSharedPreferences("SonyEreaderSeviceConfig", 0).getString(key, value);
        } catch (Exception e) {
            LogAdapter.error("Info", new StringBuilder("ServiceSidePref: *** Exception loading options: ").append(e).toString(), e);
            return value;
        }
    }

    public PlatformInterface getpIf() {
        return this.connectionListener;
    }

    public void init(Context context) {
        // The application context is stored so that this long-lived singleton does not keep hold
        // of the Context object it was handed.
        this.context = context.getApplicationContext();
    }

    public void setBoolValue(String key, boolean bValue) {
        try {
            SharedPreferences.Editor editor = this.context.getSharedPreferences("SonyEreaderSeviceConfig", 0).edit();
            editor.putBoolean(key, bValue);
            editor.commit();
        } catch (Exception e) {
            LogAdapter.error("Info", new StringBuilder("ServiceSidePref: *** Exception saving options: ").append(e).toString(), e);
        }
    }

    public void setIntValue(String key, int iValue) {
        try {
            SharedPreferences.Editor editor = this.context.getSharedPreferences("SonyEreaderSeviceConfig", 0).edit();
            editor.putInt(key, iValue);
            editor.commit();
        } catch (Exception e) {
            LogAdapter.error("Info", new StringBuilder("ServiceSidePref: *** Exception saving options: ").append(e).toString(), e);
        }
    }

    public void setSecuredStringValue(String key, String value) {
        LogAdapter.verbose("setSecuredStringValue:", key + " ->(hidden)");
        try {
            SharedPreferences.Editor editor = this.context.getSharedPreferences("SonyEreaderSeviceConfig", 0).edit();
            // The value is encrypted with the same key input that getSecuredStringValue uses, and
            // the ciphertext is stored under the plain key name. If encryption or the write fails,
            // the exception is swallowed without logging and the earlier stored value stays.
            editor.putString(key, AESCBC.encrypt(key + ReaderAppKeys.secretValue, value));
            editor.commit();
        } catch (Exception e) {
        }
    }

    public void setStringValue(String key, String sValue) {
        try {
            SharedPreferences.Editor editor = this.context.getSharedPreferences("SonyEreaderSeviceConfig", 0).edit();
            editor.putString(key, sValue);
            editor.commit();
        } catch (Exception e) {
            LogAdapter.error("Info", new StringBuilder("ServiceSidePref: *** Exception saving options: ").append(e).toString(), e);
        }
    }

    public void setpIf(PlatformInterface pIf) {
        this.connectionListener = pIf;
    }
}

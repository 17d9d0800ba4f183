package com.draratro.drbd.android.settings;

import android.content.Context;
import android.provider.Settings;

/**
 * AndroidSettings for Android 4.2 (Jelly Bean MR1) and later, where airplane mode is a global
 * setting.
 */
public class AndroidSettingsJellyBeanMR1 implements AndroidSettings {

    @Override
    public boolean isAirplaneModeOn(Context context) {
        // A missing setting reads as 0, which is off. Settings.Global exists only from API 17.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }
}

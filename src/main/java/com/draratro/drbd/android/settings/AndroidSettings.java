/*
 * Abstracts reading whether airplane mode is on for a given Context.
 */
package com.draratro.drbd.android.settings;

import android.content.Context;

public interface AndroidSettings {
    
    public boolean  isAirplaneModeOn(Context context);
}

/*
 * Static helper that sets the stable insets on a WindowInsets.Builder to the given value.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import android.graphics.Insets;
import android.view.WindowInsets;

public abstract class WindowInsetsStableCompat {
    
    public static void applyStableInsets(WindowInsets.Builder builder, Insets value) {
        builder.setStableInsets(value);
    }
}

/*
 * Static helpers that look up the ICU Fullwidth-Halfwidth transliterator by its ID and set system
 * window insets on a WindowInsets.Builder.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import android.graphics.Insets;
import android.icu.text.Transliterator;
import android.view.WindowInsets;

public abstract class IcuWindowCompat {
    
    public static Transliterator createFullwidthHalfwidthTransliterator() {
        return Transliterator.getInstance("Fullwidth-Halfwidth");
    }
    
    public static void setSystemInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setSystemWindowInsets(insets);
    }
}

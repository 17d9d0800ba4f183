/*
 * Runs a string through the ICU Fullwidth-Halfwidth transliterator on API level R and later; null
 * stays null, and older levels get the input unchanged.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import android.os.Build;

import java.util.function.UnaryOperator;

public final class FullwidthHalfwidthOperator implements UnaryOperator<String> {
    
    @Override
    public final String apply(String text) {
        if (text == null) {
            return null;
        }
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Created on first use and cached in a static field shared with BookDbOperation.
            if (BookDbOperation.transliterator == null) {
                BookDbOperation.transliterator = IcuWindowCompat.createFullwidthHalfwidthTransliterator();
            }
            text = BookDbOperation.transliterator.transliterate(text);
        }
        return text;
    }
}

/*
 * Applies window insets for the global settings screen by passing them to
 * GlobalSettingsActivity.applyInsetPadding and returning whatever insets that helper gives back.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class GlobalSettingsInsetsListener implements OnApplyWindowInsetsListener {
    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        WindowInsetsCompat applyInsetPadding = GlobalSettingsActivity.applyInsetPadding(view, insets);
        return applyInsetPadding;
    }
}

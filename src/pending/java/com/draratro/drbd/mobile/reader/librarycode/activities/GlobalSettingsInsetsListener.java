package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.view.View;

import w0.a0_2;
import w0.h3_2;

/**
 * Insets listener that passes the insets to GlobalSettingsActivity.applyInsetPadding and returns
 * whatever that gives back.
 */
public final class GlobalSettingsInsetsListener implements a0_2 {
    @Override
    public final h3_2 e(View view, h3_2 insets) {
        h3_2 applyInsetPadding = GlobalSettingsActivity.applyInsetPadding(view, insets);
        return applyInsetPadding;
    }
}

package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.view.View;

import w0.a0_2;
import w0.h3_2;

/**
 * Insets listener that passes the insets to DetailsActivity.applyInsetPadding.
 */
public final class DetailsActivityInsetsListener implements a0_2, l5.o_2 {
    public DetailsActivityInsetsListener() {}

    @Override
    public h3_2 e(View view, h3_2 insets) {
        h3_2 paddedInsets = GlobalSettingsActivity.DetailsActivity.applyInsetPadding(view, insets);
        return paddedInsets;
    }

    @Override
    public void invoke(Object obj) {
        ((u3.b_2) obj).getClass();
    }
}

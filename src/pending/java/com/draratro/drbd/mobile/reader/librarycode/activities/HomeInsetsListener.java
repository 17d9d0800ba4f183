package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.view.View;

import w0.a0_2;
import w0.h3_2;

/**
 * Sends window insets to the home screen's static handler; invoke only asks for the argument's
 * class, so a null argument throws.
 */
public final class HomeInsetsListener implements a0_2, l5.o_2 {
    @Override
    public final void invoke(Object obj) {
        ((u3.b_2) obj).getClass();
    }

    @Override
    public final h3_2 e(View view, h3_2 insets) {
        return HomeActivity.applyWindowInsets(view, insets);
    }
}

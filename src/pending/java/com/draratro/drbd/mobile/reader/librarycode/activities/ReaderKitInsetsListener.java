package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.view.View;

import w0.a0_2;
import w0.h3_2;

public final class ReaderKitInsetsListener implements a0_2, l5.o_2 {
    @Override
    public final void invoke(Object obj) {
        ((u3.b_2) obj).getClass();
    }

    @Override
    public final h3_2 e(View view, h3_2 insets) {
        return ReaderKitActivity.applyWindowInsets(view, insets);
    }
}

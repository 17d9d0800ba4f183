package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.os.Bundle;
import android.view.View;

import h4.w_2;

import t3.i_2;
import t3.j1_2;
import t3.j_2;
import t3.l3_2;
import t3.o3_2;
import t3.p3_2;
import t3.x2_2;

import w0.a0_2;
import w0.h3_2;

public final class RatingTypeBundleReader implements a0_2, d7.g_2, i_2, l5.o_2 {
    @Override
    public final j_2 b(Bundle bundle) {
        // A missing rating type reads as -1, so it ends in the unknown-type exception below.
        int ratingType = bundle.getInt(l3_2.i, -1);
        if (ratingType == 0) {
            return (l3_2) j1_2.o.b(bundle);
        }
        if (ratingType == 1) {
            return (l3_2) x2_2.m.b(bundle);
        }
        if (ratingType == 2) {
            return (l3_2) o3_2.o.b(bundle);
        }
        // Types 0 to 2 are handled above; 3 is the last known one, and anything else, negative
        // values included, is rejected.
        if (ratingType != 3) {
            throw new IllegalArgumentException("Unknown RatingType: " + ratingType);
        }
        return (l3_2) p3_2.o.b(bundle);
    }

    @Override
    public final void invoke(Object obj) {
        ((u3.b_2) obj).getClass();
    }

    @Override
    public final Object apply(Object obj) {
        // Returns the same object after the cast, so a wrong type fails here with a
        // ClassCastException.
        return (w_2) obj;
    }

    @Override
    public final h3_2 e(View view, h3_2 insets) {
        return NewReservationDetailsActivity.applyWindowInsets(view, insets);
    }
}

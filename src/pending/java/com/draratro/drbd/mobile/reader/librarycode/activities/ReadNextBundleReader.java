package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.os.Bundle;
import android.view.View;

import t3.b2_2;
import t3.i_2;
import t3.j_2;
import t3.s3_2;
import t3.u1_2;

import w0.a0_2;
import w0.h3_2;

public final class ReadNextBundleReader implements a0_2, i_2, l5.o_2 {
    @Override
    public final j_2 b(Bundle bundle) {
        Bundle itemBundle = bundle.getBundle(s3_2.B);
        // A missing item bundle gives the shared default b2_2.o, while a missing extra bundle
        // below stays null.
        b2_2 item = itemBundle != null ? (b2_2) b2_2.v.b(itemBundle) : b2_2.o;
        // The three times default to Long.MIN_VALUE + 1 when absent; the other longs default to 0
        // except secondLong.
        long firstTime = bundle.getLong(s3_2.C, -9223372036854775807L);
        long secondTime = bundle.getLong(s3_2.D, -9223372036854775807L);
        long thirdTime = bundle.getLong(s3_2.E, -9223372036854775807L);
        boolean firstFlag = bundle.getBoolean(s3_2.F, false);
        boolean secondFlag = bundle.getBoolean(s3_2.G, false);
        Bundle extraBundle = bundle.getBundle(s3_2.H);
        u1_2 extra = extraBundle != null ? (u1_2) u1_2.t.b(extraBundle) : null;
        boolean thirdFlag = bundle.getBoolean(s3_2.I, false);
        long firstLong = bundle.getLong(s3_2.J, 0L);
        long secondLong = bundle.getLong(s3_2.K, -9223372036854775807L);
        int firstInt = bundle.getInt(s3_2.L, 0);
        int secondInt = bundle.getInt(s3_2.M, 0);
        long thirdLong = bundle.getLong(s3_2.N, 0L);
        s3_2 readNextState = new s3_2();
        // thirdFlag is not among these arguments, so it is set on field s once b() has returned;
        // keep that order, or a later b() call may overwrite it.
        readNextState.b(s3_2.z, item, firstTime, secondTime, thirdTime, firstFlag, secondFlag, extra, firstLong, secondLong, firstInt, secondInt, thirdLong);
        readNextState.s = thirdFlag;
        return readNextState;
    }

    @Override
    public final void invoke(Object obj) {
        ((u3.b_2) obj).getClass();
    }

    @Override
    public final h3_2 e(View view, h3_2 insets) {
        return ReadNextOrReadPrevDetailsActivity.applyWindowInsets(view, insets);
    }
}

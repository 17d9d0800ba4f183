package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.os.Bundle;
import android.view.View;

import t3.i_2;
import t3.j_2;
import t3.r3_2;

import w0.a0_2;
import w0.h3_2;

public final class PlaybackStateBundleReader implements a0_2, i_2 {
    @Override
    public final j_2 b(Bundle bundle) {
        int state = bundle.getInt(r3_2.p, 0);
        // Absent keys fall back to Long.MIN_VALUE + 1, the same "unset" time default used by the
        // other readers in this package.
        long position = bundle.getLong(r3_2.q, -9223372036854775807L);
        long duration = bundle.getLong(r3_2.r, 0L);
        boolean playing = bundle.getBoolean(r3_2.s, false);
        Bundle sessionBundle = bundle.getBundle(r3_2.t);
        // A missing nested bundle gives the shared default y4.b_2.n instead of null, so i() always
        // gets a non-null value.
        y4.b_2 sessionState = sessionBundle != null ? (y4.b_2) y4.b_2.t.b(sessionBundle) : y4.b_2.n;
        r3_2 playbackState = new r3_2();
        playbackState.i(null, null, state, position, duration, sessionState, playing);
        return playbackState;
    }

    @Override
    public final h3_2 e(View view, h3_2 insets) {
        return NotificationActivity.applyWindowInsets(view, insets);
    }
}

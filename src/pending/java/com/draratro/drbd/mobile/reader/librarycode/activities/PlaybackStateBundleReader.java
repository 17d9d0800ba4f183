package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.os.Bundle;
import android.view.View;

import com.google.android.exoplayer2.Bundleable.Creator;
import com.google.android.exoplayer2.Bundleable;
import com.google.android.exoplayer2.Timeline.Period;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class PlaybackStateBundleReader implements OnApplyWindowInsetsListener, Creator {
    @Override
    public final Bundleable b(Bundle bundle) {
        int state = bundle.getInt(Period.p, 0);
        // Absent keys fall back to Long.MIN_VALUE + 1, the same "unset" time default used by the
        // other readers in this package.
        long position = bundle.getLong(Period.q, -9223372036854775807L);
        long duration = bundle.getLong(Period.r, 0L);
        boolean playing = bundle.getBoolean(Period.s, false);
        Bundle sessionBundle = bundle.getBundle(Period.t);
        // A missing nested bundle gives the shared default com.google.android.exoplayer2.source.ads.AdPlaybackState.n instead of null, so i() always
        // gets a non-null value.
        com.google.android.exoplayer2.source.ads.AdPlaybackState sessionState = sessionBundle != null ? (com.google.android.exoplayer2.source.ads.AdPlaybackState) com.google.android.exoplayer2.source.ads.AdPlaybackState.t.b(sessionBundle) : com.google.android.exoplayer2.source.ads.AdPlaybackState.n;
        Period playbackState = new Period();
        playbackState.i(null, null, state, position, duration, sessionState, playing);
        return playbackState;
    }

    @Override
    public final WindowInsetsCompat e(View view, WindowInsetsCompat insets) {
        return NotificationActivity.applyWindowInsets(view, insets);
    }
}

/*
 * Adapts two callback interfaces for one stateless object: a Bundle is restored as an ExoPlayer
 * timeline period through Period.CREATOR, and window-inset handling goes to a static helper on
 * NotificationActivity.
 */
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
    public final Bundleable fromBundle(Bundle bundle) {
        return Period.CREATOR.fromBundle(bundle);
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        // The helper's result is returned unchanged, so any consuming of insets happens there.
        return NotificationActivity.applyWindowInsets(view, insets);
    }
}

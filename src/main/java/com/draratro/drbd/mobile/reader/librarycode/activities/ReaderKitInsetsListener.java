/*
 * Forwards window-inset callbacks to ReaderKitActivity.applyWindowInsets and returns its result
 * unchanged. It also acts as a player listener event, whose invoke only casts its argument to
 * AnalyticsListener.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class ReaderKitInsetsListener implements OnApplyWindowInsetsListener, com.google.android.exoplayer2.util.ListenerSet.Event {
    @Override
    public final void invoke(Object obj) {
        ((com.google.android.exoplayer2.analytics.AnalyticsListener) obj).getClass();
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        return ReaderKitActivity.applyWindowInsets(view, insets);
    }
}

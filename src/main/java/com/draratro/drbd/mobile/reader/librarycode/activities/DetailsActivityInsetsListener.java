/*
 * Supplies window-inset handling for the details screen by passing the view and insets to
 * GlobalSettingsActivity.DetailsActivity.applyInsetPadding and returning its result. The same
 * object also acts as a listener-set event that casts each received object to AnalyticsListener.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class DetailsActivityInsetsListener implements OnApplyWindowInsetsListener, com.google.android.exoplayer2.util.ListenerSet.Event {
    public DetailsActivityInsetsListener() {}

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        // The insets this helper returns, not the incoming ones, are what the framework passes on
        // to child views.
        WindowInsetsCompat paddedInsets = GlobalSettingsActivity.DetailsActivity.applyInsetPadding(view, insets);
        return paddedInsets;
    }

    @Override
    public void invoke(Object obj) {
        ((com.google.android.exoplayer2.analytics.AnalyticsListener) obj).getClass();
    }
}

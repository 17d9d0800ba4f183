/*
 * Bundles four callbacks into one stateless object. Bundle restoration goes to Rating.CREATOR, and
 * window insets go to a static helper on NewReservationDetailsActivity. The Guava Function maps
 * each value to itself, and the listener event does nothing beyond a cast.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.os.Bundle;
import android.view.View;

import com.google.android.exoplayer2.Bundleable.Creator;
import com.google.android.exoplayer2.Bundleable;
import com.google.android.exoplayer2.Rating;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class RatingTypeBundleReader implements OnApplyWindowInsetsListener, com.google.common.base.Function, Creator, com.google.android.exoplayer2.util.ListenerSet.Event {
    @Override
    public final Bundleable fromBundle(Bundle bundle) {
        // The rating type stored in the bundle picks the rating class that reads it.
        return Rating.CREATOR.fromBundle(bundle);
    }

    /**
     * Only casts and touches the listener: an argument that is not an AnalyticsListener throws
     * ClassCastException, and null throws NullPointerException from getClass.
     */
    @Override
    public final void invoke(Object obj) {
        ((com.google.android.exoplayer2.analytics.AnalyticsListener) obj).getClass();
    }

    @Override
    public final Object apply(Object obj) {
        // Returns its argument unchanged.
        return obj;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        return NewReservationDetailsActivity.applyWindowInsets(view, insets);
    }
}

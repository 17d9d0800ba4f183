package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.os.Bundle;
import android.view.View;

import h4.w_2;

import com.google.android.exoplayer2.Bundleable.Creator;
import com.google.android.exoplayer2.HeartRating;
import com.google.android.exoplayer2.Bundleable;
import com.google.android.exoplayer2.Rating;
import com.google.android.exoplayer2.StarRating;
import com.google.android.exoplayer2.ThumbRating;
import com.google.android.exoplayer2.PercentageRating;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class RatingTypeBundleReader implements OnApplyWindowInsetsListener, com.google.common.base.Function, Creator, com.google.android.exoplayer2.util.ListenerSet.Event {
    @Override
    public final Bundleable b(Bundle bundle) {
        // A missing rating type reads as -1, so it ends in the unknown-type exception below.
        int ratingType = bundle.getInt(Rating.i, -1);
        if (ratingType == 0) {
            return (Rating) HeartRating.o.b(bundle);
        }
        if (ratingType == 1) {
            return (Rating) PercentageRating.m.b(bundle);
        }
        if (ratingType == 2) {
            return (Rating) StarRating.o.b(bundle);
        }
        // Types 0 to 2 are handled above; 3 is the last known one, and anything else, negative
        // values included, is rejected.
        if (ratingType != 3) {
            throw new IllegalArgumentException(android.support.v4.media.b_2.a(ratingType, "Unknown RatingType: "));
        }
        return (Rating) ThumbRating.o.b(bundle);
    }

    @Override
    public final void invoke(Object obj) {
        ((com.google.android.exoplayer2.analytics.AnalyticsListener) obj).getClass();
    }

    @Override
    public final Object apply(Object obj) {
        // Returns the same object after the cast, so a wrong type fails here with a
        // ClassCastException.
        return (w_2) obj;
    }

    @Override
    public final WindowInsetsCompat e(View view, WindowInsetsCompat insets) {
        return NewReservationDetailsActivity.applyWindowInsets(view, insets);
    }
}

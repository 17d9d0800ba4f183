/*
 * Gives one stateless object three callback roles. A Bundle is restored as an ExoPlayer timeline
 * window through Window.CREATOR, and window insets are passed to a static helper on
 * ReadNextOrReadPrevDetailsActivity. The listener event only casts its argument.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.os.Bundle;
import android.view.View;

import com.google.android.exoplayer2.Bundleable.Creator;
import com.google.android.exoplayer2.Bundleable;
import com.google.android.exoplayer2.Timeline.Window;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class ReadNextBundleReader implements OnApplyWindowInsetsListener, Creator, com.google.android.exoplayer2.util.ListenerSet.Event {
    @Override
    public final Bundleable fromBundle(Bundle bundle) {
        return Window.CREATOR.fromBundle(bundle);
    }

    /**
     * A non-AnalyticsListener argument throws ClassCastException, and null throws
     * NullPointerException.
     */
    @Override
    public final void invoke(Object obj) {
        ((com.google.android.exoplayer2.analytics.AnalyticsListener) obj).getClass();
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        return ReadNextOrReadPrevDetailsActivity.applyWindowInsets(view, insets);
    }
}

package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.os.Bundle;
import android.view.View;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Bundleable.Creator;
import com.google.android.exoplayer2.Bundleable;
import com.google.android.exoplayer2.Timeline.Window;
import com.google.android.exoplayer2.MediaItem.LiveConfiguration;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class ReadNextBundleReader implements OnApplyWindowInsetsListener, Creator, com.google.android.exoplayer2.util.ListenerSet.Event {
    @Override
    public final Bundleable b(Bundle bundle) {
        Bundle itemBundle = bundle.getBundle(Window.B);
        // A missing item bundle gives the shared default MediaItem.o, while a missing extra bundle
        // below stays null.
        MediaItem item = itemBundle != null ? (MediaItem) MediaItem.v.b(itemBundle) : MediaItem.o;
        // The three times default to Long.MIN_VALUE + 1 when absent; the other longs default to 0
        // except secondLong.
        long firstTime = bundle.getLong(Window.C, -9223372036854775807L);
        long secondTime = bundle.getLong(Window.D, -9223372036854775807L);
        long thirdTime = bundle.getLong(Window.E, -9223372036854775807L);
        boolean firstFlag = bundle.getBoolean(Window.F, false);
        boolean secondFlag = bundle.getBoolean(Window.G, false);
        Bundle extraBundle = bundle.getBundle(Window.H);
        LiveConfiguration extra = extraBundle != null ? (LiveConfiguration) LiveConfiguration.t.b(extraBundle) : null;
        boolean thirdFlag = bundle.getBoolean(Window.I, false);
        long firstLong = bundle.getLong(Window.J, 0L);
        long secondLong = bundle.getLong(Window.K, -9223372036854775807L);
        int firstInt = bundle.getInt(Window.L, 0);
        int secondInt = bundle.getInt(Window.M, 0);
        long thirdLong = bundle.getLong(Window.N, 0L);
        Window readNextState = new Window();
        // thirdFlag is not among these arguments, so it is set on field s once b() has returned;
        // keep that order, or a later b() call may overwrite it.
        readNextState.b(Window.z, item, firstTime, secondTime, thirdTime, firstFlag, secondFlag, extra, firstLong, secondLong, firstInt, secondInt, thirdLong);
        readNextState.s = thirdFlag;
        return readNextState;
    }

    @Override
    public final void invoke(Object obj) {
        ((com.google.android.exoplayer2.analytics.AnalyticsListener) obj).getClass();
    }

    @Override
    public final WindowInsetsCompat e(View view, WindowInsetsCompat insets) {
        return ReadNextOrReadPrevDetailsActivity.applyWindowInsets(view, insets);
    }
}

package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.os.Bundle;
import android.view.View;

import com.google.android.exoplayer2.Bundleable.Creator;
import com.google.android.exoplayer2.Bundleable;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.exoplayer2.source.TrackGroup;

/**
 * One class serves several interfaces; kind picks which bundle layout fromBundle() reads, with 3 as the
 * only named case.
 */
public final class TypedBundleReader implements OnApplyWindowInsetsListener, com.google.android.exoplayer2.metadata.id3.Id3Decoder.FramePredicate, com.google.android.exoplayer2.util.ListenerSet.Event, Creator {
    public final int kind;

    public TypedBundleReader(int kind) {
        this.kind = kind;
    }

    @Override
    public final Bundleable fromBundle(Bundle bundle) {
        // Kind 3 reads a track group; every other kind reads an ad playback state.
        switch (this.kind) {
            case 3:
                return TrackGroup.CREATOR.fromBundle(bundle);
            default:
                return com.google.android.exoplayer2.source.ads.AdPlaybackState.CREATOR.fromBundle(bundle);
        }
    }

    @Override
    public final void invoke(Object obj) {
        ((com.google.android.exoplayer2.analytics.AnalyticsListener) obj).getClass();
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        return WebLoginActivity.applySigninPadding(view, insets);
    }

    @Override
    public final boolean evaluate(int first, int second, int third, int fourth, int fifth) {
        // Always declines, whatever the five arguments are.
        return false;
    }
}

package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.os.Bundle;
import android.view.View;

import e7.g1_2;
import com.google.common.collect.ImmutableList;
import e7.m0_2;
import e7.o0_2;

import java.util.ArrayList;

import com.google.android.exoplayer2.Bundleable.Creator;
import com.google.android.exoplayer2.Bundleable;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.exoplayer2.source.TrackGroup;

/**
 * One class serves several interfaces; kind picks which bundle layout b() reads, with 3 as the
 * only named case.
 */
public final class TypedBundleReader implements OnApplyWindowInsetsListener, com.google.android.exoplayer2.metadata.id3.Id3Decoder.FramePredicate, com.google.android.exoplayer2.util.ListenerSet.Event, Creator {
    public final int kind;

    public TypedBundleReader(int kind) {
        this.kind = kind;
    }

    @Override
    public final Bundleable b(Bundle bundle) {
        // Every kind other than 3 reads the com.google.android.exoplayer2.source.ads.AdPlaybackState layout, so adding a kind means adding a case
        // here.
        switch (this.kind) {
            case 3:
                {
                    ArrayList itemBundles = bundle.getParcelableArrayList(TrackGroup.n);
                    ImmutableList items;
                    if (itemBundles == null) {
                        // reads the list class's shared state before taking its empty list
                        m0_2 ignored = o0_2.j;
                        // A missing list gives the shared empty list, so the array passed on has
                        // length 0, never null.
                        items = g1_2.m;
                    } else {
                        items = com.google.android.exoplayer2.util.BundleableUtil.d(com.google.android.exoplayer2.Format.x0, itemBundles);
                    }
                    // A missing string reads as "", so TrackGroup never gets null here.
                    String string = bundle.getString(TrackGroup.o, "");
                    return new TrackGroup(string, (com.google.android.exoplayer2.Format[]) items.toArray(new com.google.android.exoplayer2.Format[0]));
                }
            default:
                {
                    ArrayList entryBundles = bundle.getParcelableArrayList(com.google.android.exoplayer2.source.ads.AdPlaybackState.p);
                    com.google.android.exoplayer2.source.ads.AdPlaybackState.AdGroup[] entries;
                    if (entryBundles == null) {
                        // A missing list gives a length-0 array, so com.google.android.exoplayer2.source.ads.AdPlaybackState always gets a non-null
                        // array.
                        entries = new com.google.android.exoplayer2.source.ads.AdPlaybackState.AdGroup[0];
                    } else {
                        entries = new com.google.android.exoplayer2.source.ads.AdPlaybackState.AdGroup[entryBundles.size()];
                        for (int index = 0; index < entryBundles.size(); index++) {
                            entries[index] = (com.google.android.exoplayer2.source.ads.AdPlaybackState.AdGroup) com.google.android.exoplayer2.source.ads.AdPlaybackState.AdGroup.y.b((Bundle) entryBundles.get(index));
                        }
                    }
                    long position = bundle.getLong(com.google.android.exoplayer2.source.ads.AdPlaybackState.q, 0L);
                    long duration = bundle.getLong(com.google.android.exoplayer2.source.ads.AdPlaybackState.r, -9223372036854775807L);
                    int flags = bundle.getInt(com.google.android.exoplayer2.source.ads.AdPlaybackState.s, 0);
                    return new com.google.android.exoplayer2.source.ads.AdPlaybackState(entries, position, duration, flags);
                }
        }
    }

    @Override
    public final void invoke(Object obj) {
        ((com.google.android.exoplayer2.analytics.AnalyticsListener) obj).getClass();
    }

    @Override
    public final WindowInsetsCompat e(View view, WindowInsetsCompat insets) {
        return WebLoginActivity.applySigninPadding(view, insets);
    }

    @Override
    public final boolean d(int first, int second, int third, int fourth, int fifth) {
        // Always declines, whatever the five arguments are.
        return false;
    }
}

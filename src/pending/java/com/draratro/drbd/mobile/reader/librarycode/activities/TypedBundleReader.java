package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.os.Bundle;
import android.view.View;

import e7.g1_2;
import e7.j0_2;
import e7.m0_2;
import e7.o0_2;

import java.util.ArrayList;

import t3.i_2;
import t3.j_2;

import w0.a0_2;
import w0.h3_2;

import x4.t0_2;

/**
 * One class serves several interfaces; kind picks which bundle layout b() reads, with 3 as the
 * only named case.
 */
public final class TypedBundleReader implements a0_2, r4.g_2, l5.o_2, i_2 {
    public final int kind;

    public TypedBundleReader(int kind) {
        this.kind = kind;
    }

    @Override
    public final j_2 b(Bundle bundle) {
        // Every kind other than 3 reads the y4.b_2 layout, so adding a kind means adding a case
        // here.
        switch (this.kind) {
            case 3:
                {
                    ArrayList itemBundles = bundle.getParcelableArrayList(t0_2.n);
                    j0_2 items;
                    if (itemBundles == null) {
                        // reads the list class's shared state before taking its empty list
                        m0_2 ignored = o0_2.j;
                        // A missing list gives the shared empty list, so the array passed on has
                        // length 0, never null.
                        items = g1_2.m;
                    } else {
                        items = l5.a_2.d(t3.g1_2.x0, itemBundles);
                    }
                    // A missing string reads as "", so t0_2 never gets null here.
                    String string = bundle.getString(t0_2.o, "");
                    return new t0_2(string, (t3.g1_2[]) items.toArray(new t3.g1_2[0]));
                }
            default:
                {
                    ArrayList entryBundles = bundle.getParcelableArrayList(y4.b_2.p);
                    y4.a_2[] entries;
                    if (entryBundles == null) {
                        // A missing list gives a length-0 array, so y4.b_2 always gets a non-null
                        // array.
                        entries = new y4.a_2[0];
                    } else {
                        entries = new y4.a_2[entryBundles.size()];
                        for (int index = 0; index < entryBundles.size(); index++) {
                            entries[index] = (y4.a_2) y4.a_2.y.b((Bundle) entryBundles.get(index));
                        }
                    }
                    long position = bundle.getLong(y4.b_2.q, 0L);
                    long duration = bundle.getLong(y4.b_2.r, -9223372036854775807L);
                    int flags = bundle.getInt(y4.b_2.s, 0);
                    return new y4.b_2(entries, position, duration, flags);
                }
        }
    }

    @Override
    public final void invoke(Object obj) {
        ((u3.b_2) obj).getClass();
    }

    @Override
    public final h3_2 e(View view, h3_2 insets) {
        return WebLoginActivity.applySigninPadding(view, insets);
    }

    @Override
    public final boolean d(int first, int second, int third, int fourth, int fifth) {
        // Always declines, whatever the five arguments are.
        return false;
    }
}

/*
 * Creates a fresh Magnifier builder bound to the given view, which callers then configure further.
 */
package com.draratro.drbd.epubreader2;

import android.view.View;
import android.widget.Magnifier;

public abstract class MagnifierBuilderFactory {
    public static Magnifier.Builder createBuilder(View view) {
        return new Magnifier.Builder(view);
    }
}

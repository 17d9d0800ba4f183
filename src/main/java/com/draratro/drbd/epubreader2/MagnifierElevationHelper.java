/*
 * Sets a fixed elevation of 100 on the given Magnifier builder.
 */
package com.draratro.drbd.epubreader2;

import android.widget.Magnifier;

public abstract class MagnifierElevationHelper {
    public static void applyElevation(Magnifier.Builder builder) {
        builder.setElevation(100.0f);
    }
}

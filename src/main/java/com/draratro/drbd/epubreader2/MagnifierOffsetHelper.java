/*
 * Forwards an x and y pair to a Magnifier builder as its default source-to-magnifier offset.
 */
package com.draratro.drbd.epubreader2;

import android.widget.Magnifier;

public abstract class MagnifierOffsetHelper {
    public static void applySourceToMagnifierOffset(Magnifier.Builder builder, int x, int y) {
        builder.setDefaultSourceToMagnifierOffset(x, y);
    }
}

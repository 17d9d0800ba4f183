/*
 * Passes a drawable to a Magnifier builder as the overlay it draws over the magnified content.
 */
package com.draratro.drbd.epubreader2;

import android.graphics.drawable.Drawable;
import android.widget.Magnifier;

public abstract class MagnifierOverlayHelper {
    public static void applyOverlay(Magnifier.Builder builder, Drawable drawable) {
        builder.setOverlay(drawable);
    }
}

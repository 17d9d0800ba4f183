/*
 * Static pass-throughs that forward a capture policy to an AudioAttributes builder, and a width
 * and height to a Magnifier builder.
 */
package com.draratro.drbd.epubreader2;

import android.media.AudioAttributes;
import android.widget.Magnifier;

public abstract class AudioCaptureMagnifierHelper {
    public static void applyCapturePolicy(AudioAttributes.Builder builder, int capturePolicy) {
        builder.setAllowedCapturePolicy(capturePolicy);
    }

    public static void applySize(Magnifier.Builder builder, int width, int height) {
        builder.setSize(width, height);
    }

}

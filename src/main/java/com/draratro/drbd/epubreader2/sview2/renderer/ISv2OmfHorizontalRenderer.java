/*
 * Renderer for the horizontal OMF transition, which adds only two shift directions, kShiftLeft and
 * kShiftRight.
 */
package com.draratro.drbd.epubreader2.sview2.renderer;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface ISv2OmfHorizontalRenderer extends ISv2Renderer {

    @Retention(RetentionPolicy.SOURCE)
    public @interface ShiftDirection {
    }
    public static final int kShiftLeft = 0;
    public static final int kShiftRight = 1;

}

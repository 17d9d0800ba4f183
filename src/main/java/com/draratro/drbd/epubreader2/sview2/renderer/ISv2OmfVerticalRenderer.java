/*
 * Adds only two shift directions, kShiftUp and kShiftDown, to ISv2Renderer; unlike the single and
 * spread renderers, it has no cancel value.
 */
package com.draratro.drbd.epubreader2.sview2.renderer;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * OMF Vertical Transition Renderer
 */

public interface ISv2OmfVerticalRenderer extends ISv2Renderer {

    @Retention(RetentionPolicy.SOURCE)
    public @interface ShiftDirection {
    }
    public static final int kShiftUp = 0;
    public static final int kShiftDown = 1;

}

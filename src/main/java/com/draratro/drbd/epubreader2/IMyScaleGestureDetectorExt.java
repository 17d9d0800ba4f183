package com.draratro.drbd.epubreader2;

/**
 * A scale gesture detector that tells whether the scale was started by a double tap.
 */
public interface IMyScaleGestureDetectorExt {
    /**
     * True while the running scale is the double-tap-anchored kind.
     */
    boolean inAnchoredScaleModeDoubleTap();
}

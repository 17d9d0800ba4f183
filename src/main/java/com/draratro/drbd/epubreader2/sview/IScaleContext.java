/*
 * Declares three pinch-scale steps driven by ScaleGestureDetector: set the pivot, apply the
 * gesture, then finish.
 */
package com.draratro.drbd.epubreader2.sview;

import android.view.ScaleGestureDetector;

public interface IScaleContext {
    void scalingInitPivot(ScaleGestureDetector detector);

    void scalingApplyGesture(ScaleGestureDetector detector);

    void scalingDone(ScaleGestureDetector detector);
}

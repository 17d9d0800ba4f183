/*
 * Rectangular tap target on a page, with bounds, a hit test, tap handling and a tick-driven
 * animation value.
 */
package com.draratro.drbd.epubreader2.sview.area;

import com.draratro.drbd.epubreader2.sview.ISvDrawingContext;

public interface ISvArea {
    boolean contains(float x, float y);

    float getAnimation();

    float getBottom();

    float getLeft();

    float getRight();

    float getTop();

    boolean onTap(float x, float y, ISvDrawingContext.ICallback callback);

    boolean setTick(long tick);
}

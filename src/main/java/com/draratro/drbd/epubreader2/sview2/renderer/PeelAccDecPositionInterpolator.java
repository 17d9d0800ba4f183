/*
 * Peel interpolator built on AccDecPositionInterpolator. setInitialPosition hands the positions
 * and duration to that base class, then stores the request type that direction() returns.
 */
package com.draratro.drbd.epubreader2.sview2.renderer;

import android.content.Context;

class PeelAccDecPositionInterpolator extends AccDecPositionInterpolator implements IPeelPositionInterpolator {
    private int mDirection;

    /**
     * Construction goes through newInstance, which only calls this constructor.
     */
    private PeelAccDecPositionInterpolator(Context context) {
        super(context);
    }

    public static PeelAccDecPositionInterpolator newInstance(Context context) {
        return new PeelAccDecPositionInterpolator(context);
    }

    @Override
    public int direction() {
        return mDirection;
    }

    @Override
    public void setInitialPosition(@RequestType int requestType, float[] initialP, float[] goalP, long duration) {
        super.setInitialPosition(initialP, goalP, duration);
        mDirection = requestType;
    }
}

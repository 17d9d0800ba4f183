/*
 * Position interpolator for peel animations that also keeps a request type, one of kCancel, kLeft
 * or kRight. The type is passed to setInitialPosition and returned later by direction().
 */
package com.draratro.drbd.epubreader2.sview2.renderer;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

interface IPeelPositionInterpolator extends IPositionInterpolator {

    @Retention(RetentionPolicy.SOURCE)
    public @interface RequestType {
    }

    public static final int kCancel = 0;
    public static final int kLeft = 1;
    public static final int kRight = 2;

    int direction();

    void setInitialPosition(@RequestType int requestType, float[] initialP, float[] goalP, long duration);


}

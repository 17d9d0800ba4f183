/*
 * An area for a bookmark, placed on one of two page sides, kLeft or kRight.
 */
package com.draratro.drbd.epubreader2.sview2.area;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface ISv2AreaBookmark extends ISv2Area {

    int kLeft   = 0;
    int kRight  = 1;

    @Retention(RetentionPolicy.SOURCE)
    @interface Location {}

    @Location int location();
}

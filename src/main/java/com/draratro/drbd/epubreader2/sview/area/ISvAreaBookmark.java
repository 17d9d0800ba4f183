/*
 * Tap area for a bookmark at the left or right edge, whose tap hands a spine to its own callback.
 */
package com.draratro.drbd.epubreader2.sview.area;

import com.draratro.drbd.epubreader2.opf.ISpine;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface ISvAreaBookmark extends ISvArea {
    int location();

    @Retention(value = RetentionPolicy.SOURCE) public @interface Location {
    }

    public interface ICallback {
        boolean onTap(ISpine spine);
    }

    int kLeft = 0;
    int kRight = 1;
}

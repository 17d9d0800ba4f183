/*
 * An area for a bookmark at a given position and page side; tapping it passes its page data to the
 * callback's tapBookmark.
 */
package com.draratro.drbd.epubreader2.sview2.area;

import com.draratro.drbd.epubreader2.sview2.ISv2PageData;

public class Sv2AreaBookmark extends Sv2Area implements ISv2AreaBookmark {

    private ISv2PageData            pageData;
    private @Location int           mLocation;

    /**
     * The bounds are given in absolute coordinates, not as fractions of a parent rectangle.
     */
    private Sv2AreaBookmark(float left, float top, float right, float bottom, ISv2PageData pageData, @Location int location) {
        super();
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.pageData = pageData;
        mLocation = location;
    }

    public static Sv2AreaBookmark newInstance(float left, float top, float right, float bottom,
                                              ISv2PageData pageData, @Location int location) {
        return new Sv2AreaBookmark(left, top, right, bottom, pageData, location);
    }

    @Override
    public @Location int location() {
        return mLocation;
    }

    /**
     * Does not call the base onTap, so no tap time is recorded and no fade runs; it returns false
     * when there is no callback.
     */
    @Override
    public boolean onTap(float x, float y, ITapCallback callback) {
        if (callback != null) {
            callback.tapBookmark(pageData);
            return true;
        } else {
            return false;
        }
    }
}

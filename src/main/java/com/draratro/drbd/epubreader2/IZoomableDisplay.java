package com.draratro.drbd.epubreader2;

/**
 * A page view that can be zoomed and panned by pinching.
 */
public interface IZoomableDisplay {
    void setPageScaleFactor(float scale);

    /**
     * x and y offset the pinch viewport at the current page scale.
     */
    void setPinchViewportOffset(float x, float y);
}

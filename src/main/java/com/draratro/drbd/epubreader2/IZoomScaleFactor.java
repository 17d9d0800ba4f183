package com.draratro.drbd.epubreader2;

/**
 * A zoom: its scale, the pivot it grows from and the last touch point.
 */
public interface IZoomScaleFactor {
    float getLastX();

    float getLastY();

    float getPivotX();

    float getPivotY();

    float getScale();

    /**
     * Takes every value of source into this one.
     */
    void set(IZoomScaleFactor source);

    void setLastX(float x);

    void setLastY(float y);

    void setPivotX(float x);

    void setPivotY(float y);

    void setScale(float scale);
}

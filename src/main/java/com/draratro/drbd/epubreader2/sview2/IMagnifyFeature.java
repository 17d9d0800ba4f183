/*
 * Opens and closes magnification by scale and factor, moves its focus, and draws at a screen size.
 */
package com.draratro.drbd.epubreader2.sview2;

public interface IMagnifyFeature {

    void closeMagnify();

    void draw(int screenWidth, int screenHeight);

    void openMagnify(float scale, float factor);

    void setFocus(float x, float y);

}

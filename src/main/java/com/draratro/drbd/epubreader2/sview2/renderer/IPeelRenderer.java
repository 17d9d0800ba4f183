/*
 * Contract for a peel animation renderer: touch input arrives through onDown and the two scroll
 * calls, and draw renders with reverse and power-save flags.
 */
package com.draratro.drbd.epubreader2.sview2.renderer;

interface IPeelRenderer {
    void draw(boolean reverse, boolean powerSave);
    void setDirection(int direction);
    void onDown();
    boolean onScroll(float distanceX, float distanceY);
    void onScrollAbs(float initialX, float initialY, float currentX, float currentY, float scrollX, float scrollY);

    void reset();
}

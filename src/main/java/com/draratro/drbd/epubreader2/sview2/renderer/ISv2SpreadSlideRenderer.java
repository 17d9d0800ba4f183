/*
 * Slide effect for spread view that takes scroll, fling and scroll-up calls and draws; it does not
 * extend ISv2Renderer.
 */
package com.draratro.drbd.epubreader2.sview2.renderer;

interface ISv2SpreadSlideRenderer {
    boolean onScroll(float distanceX, float distanceY);
    boolean onFling(float distanceX, float distanceY, float velocityX, float velocityY);
    boolean onScrollUp(float x, float y);

    void draw();
}

/*
 * Peel effect for spread view. It takes touch input, renders with reverse and power-save flags,
 * and can be force-cancelled or reset; it does not extend ISv2Renderer.
 */
package com.draratro.drbd.epubreader2.sview2.renderer;

interface ISv2SpreadPeelRenderer {

    boolean isActive();

    void nextPosition(@ISv2Renderer.Direction int direction);

    void draw(boolean reverse, boolean powerSave);
    boolean onDown(float x, float y);
    boolean onScroll(float distanceX, float distanceY);
    boolean onScrollUp(float x, float y);
    boolean onFling(float distanceX, float distanceY, float velocityX, float velocityY);

    void forceCancel();
    void reset();
}

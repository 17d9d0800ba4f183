package com.draratro.drbd.epubreader2;

/**
 * Size, place and zoom of the magnifier, as fractions of the view.
 */
public interface IMagnifySetting {
    /**
     * Ratios are fractions of the view: 0.5 is half its width or height.
     */
    float getMagnifyHeightRatio();

    float getMagnifyOffsetX();

    float getMagnifyOffsetY();

    float getMagnifyWidthRatio();

    float getZoomFactor();
}

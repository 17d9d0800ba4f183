package com.draratro.drbd.epubreader2;

import android.graphics.RectF;

/**
 * Where the page or the two pages of a spread sit on the screen.
 */
public interface IEpubViewport {

    enum ViewportType {
        Single,
        Double
    }

    RectF getCenterViewport();

    RectF getLeftViewport();

    RectF getRightViewport();

    /**
     * Tells which rectangles describe what is shown: one page or the two of a spread.
     */
    ViewportType getViewportType();
}

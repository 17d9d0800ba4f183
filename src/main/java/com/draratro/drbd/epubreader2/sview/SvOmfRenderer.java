package com.draratro.drbd.epubreader2.sview;

import com.draratro.drbd.epubreader2.sview.area.ISvArea;

/**
 * What the one-page scroll renderers (SvOmfVerticalRenderer, SvOmfHorizontalRenderer) share: the
 * visible part of the page, the scrolled flag of the current gesture, the tap through the visible
 * part of the page to the page's tap areas, and the gestures neither of them takes.
 */
public abstract class SvOmfRenderer implements ISvDrawingContext.IEventCallback {

    /** A fling slower than this, in pixels per second, does not move a whole view. */
    protected static final float kFlingThreshold = 1000.0f;

    /**
     * Scratch for getTexCoord, overwritten on every use; the initial value is the whole page.
     */
    protected final float[] mTexCoord = { 0, 0, 1, 1 };
    /**
     * Set by the subclasses' onScroll, cleared on down, reported once on scroll up.
     */
    protected boolean bScrolled = false;

    protected SvOmfRenderer() {
    }

    public void init() {
        // Starts a fresh gesture state with nothing scrolled.
        bScrolled = false;
    }

    /**
     * Maps the tap from view pixels to page pixels through the visible part of the page and hands
     * it to the first tap area that contains it.
     */
    public boolean onTap(SvDrawingContext drawingContext, float x, float y, ISvDrawingContext.ICallback callback) {
        ISvPageData pageData = drawingContext.getCurrentSvPageData();
        if (pageData == null) {
            return false;
        }
        drawingContext.getTexCoord(mTexCoord, 0);
        // Example: scale 2, left 0.5, screen width 1000: a tap at x 100 maps to 200 + 500 = 700.
        float tapX = x * drawingContext.getScale() + mTexCoord[0] * drawingContext.getScreenWidth();
        float tapY = y * drawingContext.getScale() + mTexCoord[1] * drawingContext.getScreenHeight();
        // The first containing area wins, so the order of getSvTapAreas decides between
        // overlapping areas.
        for (ISvArea area : pageData.getSvTapAreas()) {
            if (area.contains(tapX, tapY)) {
                boolean result = area.onTap(tapX, tapY, callback);
                // The page is updated after any area takes the tap, even when its onTap returns
                // false.
                pageData.update();
                return result;
            }
        }
        return false;
    }

    @Override
    public boolean onDown(ISvDrawingContext drawingContext, float e1x, float e1y) {
        bScrolled = false;
        drawingContext.setDown(new float[] { e1x, e1y });
        drawingContext.setNow(new float[] { e1x, e1y });
        return true;
    }

    @Override
    public boolean onScrollUp(ISvDrawingContext drawingContext, float e1x, float e1y) {
        // Reports whether this gesture scrolled and clears the flag so the next gesture starts
        // unscrolled.
        boolean result = bScrolled;
        bScrolled = false;
        return result;
    }

    @Override
    public boolean onDoubleTap(ISvDrawingContext drawingContext, float x, float y) {
        // Double taps and pinches are not handled by the one-page scroll.
        return false;
    }

    @Override
    public boolean onScaleBegin(ISvDrawingContext drawingContext, float x, float y, float scaleSpan) {
        return false;
    }

    @Override
    public boolean onScaleEnd(ISvDrawingContext drawingContext, float x, float y, float scaleSpan) {
        return false;
    }

    @Override
    public boolean onScale(ISvDrawingContext drawingContext, float x, float y, float scaleSpan) {
        return false;
    }
}

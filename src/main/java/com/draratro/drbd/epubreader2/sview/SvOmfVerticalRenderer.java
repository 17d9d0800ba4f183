package com.draratro.drbd.epubreader2.sview;

import android.content.Context;

/**
 * Vertical one-page scroll (page transition effect 4) for the sview drawing context. The page is
 * moved up and down inside the view through the context's scroll; a step past the bottom or top
 * edge turns to the next or previous page, which is then shown from its top. Taps are mapped
 * through the visible part of the page to the page's tap areas.
 */
public class SvOmfVerticalRenderer extends SvOmfRenderer {

    private SvOmfVerticalRenderer() {
    }

    public static SvOmfVerticalRenderer newInstance(Context context, SvDrawingContext drawingContext) {
        return new SvOmfVerticalRenderer();
    }

    /**
     * One view down (forward) or up; at the edge of the page the page itself turns and the new
     * page is shown from its top.
     */
    public void nextPosition(SvDrawingContext drawingContext, boolean forward) {
        drawingContext.getTexCoord(mTexCoord, 0);
        if (forward) {
            // Index 3 is the bottom of the visible part; below 1 more page lies underneath.
            if (mTexCoord[3] < 1.0f) {
                drawingContext.scroll(0.0f, 1.0f);
            } else {
                // 1 turns to the next page; it is then shown from its top.
                drawingContext.shift(1, false);
                showCurrentPageTop(drawingContext);
            }
        } else {
            // Index 1 is the top of the visible part; above 0 more page lies above.
            if (mTexCoord[1] > 0.0f) {
                drawingContext.scroll(0.0f, -1.0f);
            } else {
                // The previous page is also shown from its top, not from its bottom.
                drawingContext.shift(2, false);
                showCurrentPageTop(drawingContext);
            }
        }
        drawingContext.requestRender();
    }

    /** Scrolls back to the top edge of the current page, keeping the horizontal position. */
    public void showCurrentPageTop(SvDrawingContext drawingContext) {
        drawingContext.getTexCoord(mTexCoord, 0);
        float scale = drawingContext.getScale();
        // Nothing moves for a non-positive scale or when already at the top, but a render is still
        // requested.
        if (scale > 0.0f && mTexCoord[1] != 0.0f) {
            // Example: top 0.3 at scale 0.6 scrolls by -0.5.
            drawingContext.scroll(0.0f, -mTexCoord[1] / scale);
        }
        drawingContext.requestRender();
    }

    @Override
    public boolean onScroll(ISvDrawingContext drawingContext, float distanceX, float distanceY) {
        float height = drawingContext.getScreenHeight();
        // Before layout the height is 0 and the division would fail, so the gesture is declined.
        if (height <= 0.0f) {
            return false;
        }
        bScrolled = true;
        // Pixels become a fraction of the view height; the horizontal part of the drag is dropped.
        drawingContext.scroll(0.0f, distanceY / height);
        drawingContext.requestRender();
        return true;
    }

    /** A fast upward fling moves one view forward, a fast downward one one view back. */
    @Override
    public boolean onFling(ISvDrawingContext drawingContext, float e1x, float e1y, float velocityX, float velocityY) {
        // Only SvDrawingContext offers what nextPosition needs, so other contexts and slow flings
        // are declined.
        if (!(drawingContext instanceof SvDrawingContext) || Math.abs(velocityY) < kFlingThreshold) {
            return false;
        }
        // A negative velocityY is an upward fling, which moves forward.
        nextPosition((SvDrawingContext) drawingContext, velocityY < 0.0f);
        return true;
    }
}

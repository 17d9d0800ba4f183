package com.draratro.drbd.epubreader2.sview;

import android.content.Context;

/**
 * Horizontal one-page scroll (page transition effect 5) for the sview drawing context. The page is
 * moved sideways inside the view through the context's scroll, in reading order: rightward for
 * left-to-right content, leftward for right-to-left. A step past the page's far edge turns to the
 * next or previous page, which is then shown from its reading start. Taps are mapped through the
 * visible part of the page to the page's tap areas.
 */
public class SvOmfHorizontalRenderer extends SvOmfRenderer {

    private SvOmfHorizontalRenderer() {
    }

    public static SvOmfHorizontalRenderer newInstance(Context context, SvDrawingContext drawingContext) {
        return new SvOmfHorizontalRenderer();
    }

    private static boolean isRtl(SvDrawingContext drawingContext) {
        // Page direction 0 is left-to-right; every other value counts as right-to-left.
        return drawingContext.getPageDirection() != 0;
    }

    /**
     * One view on (forward) or back in reading order; at the edge of the page the page itself
     * turns and the new page is shown from its reading start.
     */
    public void nextPosition(SvDrawingContext drawingContext, boolean forward) {
        // mTexCoord receives the visible part of the page as { left, top, right, bottom } in 0..1
        // page fractions.
        drawingContext.getTexCoord(mTexCoord, 0);
        // Forward in right-to-left content is leftward on screen, so the page direction flips the
        // screen direction.
        boolean toRight = forward != isRtl(drawingContext);
        // A view step is taken only while the page still reaches past the view edge on that side;
        // otherwise the page turns.
        if (toRight ? mTexCoord[2] < 1.0f : mTexCoord[0] > 0.0f) {
            drawingContext.scroll(toRight ? 1.0f : -1.0f, 0.0f);
        } else {
            // 1 turns to the next page and 2 to the previous one; either way the new page then
            // starts at its reading edge.
            drawingContext.shift(forward ? 1 : 2, false);
            showCurrentPageTop(drawingContext);
        }
        drawingContext.requestRender();
    }

    /**
     * Scrolls to where the current page starts in reading order: its left edge for left-to-right
     * content, its right edge for right-to-left, keeping the vertical position.
     */
    public void showCurrentPageTop(SvDrawingContext drawingContext) {
        drawingContext.getTexCoord(mTexCoord, 0);
        float scale = drawingContext.getScale();
        // A zero or negative scale would divide by zero or reverse the move, so nothing is
        // scrolled, but a render is still requested.
        if (scale > 0.0f) {
            // Example: left-to-right with left 0.25 at scale 0.5 gives dx -0.25, scrolled as -0.5.
            float dx = isRtl(drawingContext) ? (1.0f - mTexCoord[2]) : -mTexCoord[0];
            if (dx != 0.0f) {
                drawingContext.scroll(dx / scale, 0.0f);
            }
        }
        drawingContext.requestRender();
    }

    @Override
    public boolean onScroll(ISvDrawingContext drawingContext, float distanceX, float distanceY) {
        float width = drawingContext.getScreenWidth();
        // Before layout the width is 0 and the division would fail, so the gesture is declined.
        if (width <= 0.0f) {
            return false;
        }
        bScrolled = true;
        // Pixels become a fraction of the view width; the vertical part of the drag is dropped.
        drawingContext.scroll(distanceX / width, 0.0f);
        drawingContext.requestRender();
        return true;
    }

    /**
     * A fast fling moves one view: toward the right edge for a leftward fling, toward the left
     * edge for a rightward one, which is forward or back by the reading direction.
     */
    @Override
    public boolean onFling(ISvDrawingContext drawingContext, float e1x, float e1y, float velocityX, float velocityY) {
        // Only SvDrawingContext offers what nextPosition needs, so other contexts and slow flings
        // are declined.
        if (!(drawingContext instanceof SvDrawingContext) || Math.abs(velocityX) < kFlingThreshold) {
            return false;
        }
        SvDrawingContext context = (SvDrawingContext) drawingContext;
        // A negative velocity is a leftward fling, which brings the right side of the page into
        // view.
        boolean toRight = velocityX < 0.0f;
        nextPosition(context, toRight != isRtl(context));
        return true;
    }
}

/*
 * Draws a sliding page view in OpenGL ES 2.0: the current page sits at a horizontal offset with
 * its left and right neighbours beside it, and gestures move, zoom and turn it. Gesture callbacks
 * mostly pass Runnables to rootRenderer().queueEvent, and those change the shared position fields
 * and the matrix() array that draw() reads. A drag offsets the page from a base recorded at
 * onDown. Release starts an interpolated animation toward a neighbour or back to zero, and
 * adjustPagePosition shifts pages past half a page width. matrix() holds 16-float slots: 48 is the
 * zoom, and 96, 112 and 128 are the left, current and right page matrices.
 */
package com.draratro.drbd.epubreader2.sview2.renderer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.draratro.drbd.epubreader2.IEpubPageInfo;
import com.draratro.drbd.epubreader2.sview2.ISv2PageData;
import com.draratro.drbd.epubreader2.sview2.ISv2RenderingInfo;
import com.draratro.drbd.epubreader2.sview2.MatrixHelper;
import com.draratro.drbd.epubreader2.sview2.area.ISv2Area;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.List;

import app.gl.FrameBuffer;
import app.gl.RenderTarget;
import app.gl.TextureSource;

import logging.Logger2;

/**
 * The constructor is private, so instances come only from newInstance, and each instance keeps one
 * slide position.
 */
public class Sv2SlideRenderer extends Sv2SingleRenderer implements ISv2SlideRenderer {

    /**
     * Clamps a requested scroll position against the page and viewport bounds; the constructor
     * sets it once to a ViewportBoundarySingleSlide.
     */
    private IViewportBoundary viewportBoundary;

    /**
     * onScroll compares this against the squared drag delta, so a delta longer than about 0.0316
     * counts as a real scroll.
     */
    private static final float kScrollThreshold = 0.001f;
    /**
     * onFling squares this; a zoomed fling whose weighted squared velocity exceeds 1.0 starts a
     * ZoomScrollerRunnable instead of just settling.
     */
    private static final float kZoomScrollThreshold = 1.0f;

    /**
     * When set, draw() re-runs update on the current, left and right pages even if they are valid,
     * then clears the flag. It is set by cleanUpPageData after a shift and by setUpdateDataFlag.
     */
    private boolean bUpdateDataFlag;

    /**
     * A deferred reset request: draw() applies showCurrentPageTop only once the screen width is
     * positive, so a reset asked for before layout waits for a later frame.
     */
    private boolean bResetZoomAndScroll = false;

    /**
     * Position at the start of the current drag. ScrollRunnable adds the gesture delta to these
     * values rather than to the live position, so each delta counts from onDown.
     */
    private float current_base_x = 0.0f;
    private float current_base_y = 0.0f;
    /**
     * Live horizontal and vertical offset of the current page, in the same units as the viewport
     * width; zero means the page is at rest, with no drag.
     */
    private float current_position_x = 0.0f;
    private float current_position_y = 0.0f;

    /**
     * Writes a requested position into current_position_x/y. With no valid current page nothing
     * changes. In peel mode the position is stored unclamped. Otherwise the combined transform
     * (slot 48 times slot 16) goes into slot 144, its visible bounds are computed, and
     * viewportBoundary reports the allowed position. If calcViewportBoundary returns false, the
     * position is left unchanged.
     */
    private void checkBoundary(float x, float y) {
        float[] matrix = matrix();
        float[] bounds = {0.0f, 0.0f, 0.0f, 0.0f};

        ISv2PageData pageData = rootRenderer().getCurrentPageData();

        if ( pageData != null && pageData.isValid() ) {
            if ( isPeelRendererSelected() ) {
                current_position_x = x;
                current_position_y = y;
            }
            else {
                Matrix.multiplyMM(matrix, 144, matrix, 48, matrix, 16);
                if ( MatrixHelper.calcViewportBoundary(bounds, 0, matrix, 144)) {
                    // In this branch the position fields are written only through onResult, with
                    // the clamped values, never directly from the arguments.
                    viewportBoundary.boundaryCheck(rootRenderer(), bounds, 0, pageData.getWidth(), pageData.getHeight(), x, y, new IViewportBoundary.IBoundaryCheckCallback() {
                        @Override
                        public void onResult(float x, float y) {
                            current_position_x = x;
                            current_position_y = y;
                        }
                    });
                }
            }
        }
    }

    /**
     * Resets the zoom slot (48) and slot 16 to identity and moves the page back to the origin,
     * undoing any zoom and drag in one step.
     */
    private void showCurrentPageTop() {
        Matrix.setIdentityM(matrix(), 48);
        Matrix.setIdentityM(matrix(), 16);
        current_position_x = 0.0f;
        current_position_y = 0.0f;
    }

    /**
     * Receives onDown, onScroll, onScrollAbs, setDirection, reset and draw calls from this class
     * alongside the normal slide path.
     */
    private IPeelRenderer mPeelRenderer;
    /**
     * Set by checkPageTransitionEffect on each frame: true only when the neighbour on that side
     * exists and matches the current page's width and height within 0.1.
     */
    private boolean bCanPeelLeft;
    private boolean bCanPeelRight;

    /**
     * Peel drawing is chosen only when all of these hold: scale exactly 1 in slot 48, transition
     * effect 1, a nonzero horizontal offset, and peeling allowed on the side the offset points to.
     * A negative offset needs bCanPeelRight and a positive one needs bCanPeelLeft. For example, x
     * = -0.3 with bCanPeelRight false falls back to the slide drawing.
     */
    private boolean isPeelRendererSelected() {
        if ( matrix()[48] != 1.0f ) {
            return false;
        }

        if ( mPageTransitionEffect != 1 ) {
            return false;
        }

        if ( current_position_x == 0.0f ) {
            return false;
        }

        if ( bCanPeelRight == false && current_position_x < 0.0f ) {
            return false;
        }

        if ( bCanPeelLeft == false && 0.0f < current_position_x ) {
            return false;
        }

        return true;
    }

    /**
     * Refreshed from the root renderer on every draw through checkPageTransitionEffect. Value 1
     * enables the peel path and forces spread centring; value 2 selects the flip interpolator and
     * stops unzoomed drags from queuing scrolls.
     */
    private int mPageTransitionEffect;
    /**
     * 0 until a drag or animation picks a side, then 2 for a positive x delta and 1 for a negative
     * one; mSetBaseRunnable resets it to 0 on each onDown.
     */
    private int mPageTransitionDirection;

    /**
     * Horizontal gap to the right of pageData, before rightPageData. It is zero if either page is
     * missing, or when spreads are not forced to centre and the pages have spread values 1 and 2.
     * A pageData narrower than the viewport gets half the leftover width, so width 1.5 in a
     * viewport of 2 gives 0.25. Otherwise the zoom-corrected gap() applies.
     */
    private float rightGap( ISv2PageData pageData, ISv2PageData rightPageData ) {

        if ( pageData == null ) {
            return 0.0f;
        }

        if ( rightPageData == null ) {
            return 0.0f;
        }

        boolean bForceSpreadCenter = getForceSpreadCenter();

        if ( bForceSpreadCenter == false ) {

            int spread = pageData.getSpread();
            int rightSpread = rightPageData.getSpread();

            if ( spread == 1 && rightSpread == 2 ) {
                // No gap between these two spread positions
                return 0.0f;
            }
        }

        if ( pageData.getWidth() < getViewportWidth() ) {
            return (getViewportWidth() - pageData.getWidth()) / 2.0f;
        }
        else {
            return gap();
        }

    }

    /**
     * Mirror of rightGap, except that the width tested is leftPageData's, not pageData's. A left
     * page of width 1.5 in a viewport of 2 gives 0.25, and full-width pages at scale 1 give 0.02.
     */
    private float leftGap( ISv2PageData pageData, ISv2PageData leftPageData ) {

        if ( pageData == null ) {
            return 0.0f;
        }

        if ( leftPageData == null ) {
            return 0.0f;
        }

        boolean bForceSpreadCenter = getForceSpreadCenter();

        if ( bForceSpreadCenter == false ) {
            int spread = pageData.getSpread();
            int leftSpread = leftPageData.getSpread();

            if ( spread == 1 && leftSpread == 2 ) {
                // No gap between these two spread positions
                return 0.0f;
            }
        }

        if ( leftPageData.getWidth() < getViewportWidth() ) {
            return (getViewportWidth() - leftPageData.getWidth()) / 2.0f;
        }
        else {
            return gap();
        }

    }

    /**
     * Used for every animation except unzoomed flip transitions; the constructor creates it from
     * the context.
     */
    private IPositionInterpolator mAccDecPositionInterpolator;

    private IPositionInterpolator mFlipPositionInterpolator;

    /**
     * Picks the flip interpolator only for transition effect 2 at scale 1; any zoom selects the
     * accelerate-decelerate one. The interpolator whose isCompleted is checked can therefore
     * change when the zoom changes.
     */
    private IPositionInterpolator getInterpolator() {
        float[] matrix = matrix();
        float a = matrix[48];

        if ( mPageTransitionEffect == 2 && a == 1.0f ) {
            return mFlipPositionInterpolator;
        }

        return mAccDecPositionInterpolator;
    }

    /**
     * Runs on each onDown. If an animation is still running, it is jumped to its end by asking for
     * the position at Long.MAX_VALUE, then clamped and settled through adjustPagePosition. The
     * resulting position becomes the drag base, the peel renderer gets onDown, and the direction
     * is cleared so the next drag picks it again.
     */
    private Runnable mSetBaseRunnable = new Runnable() {

        @Override
        public void run() {
            if ( getInterpolator().isCompleted() == false ) {
                getInterpolator().getPosition(Long.MAX_VALUE, new IPositionInterpolator.IResult() {
                    @Override
                    public void onPosition(float x, float y, float startX, float startY, float goalX, float goalY) {
                        checkBoundary(x, y);
                    }
                });
                adjustPagePosition();
            }

            current_base_x = current_position_x;
            current_base_y = current_position_y;
            mPeelRenderer.onDown();
            mPageTransitionDirection = 0;
            rootRenderer().requestRender();
        }
    };

    /**
     * Set by mScaleBeginRunnable and cleared on the next onDown. While it is set, onScroll ignores
     * drags and ScrollRunnable does not forward scrolls to the peel renderer.
     */
    private boolean bPinchFlag = false;

    /**
     * One drag update, with deltas given as fractions of the viewport: the position becomes the
     * base plus the delta times the viewport width or height. Y is subtracted because screen y
     * grows downward while GL y grows upward. For example, base 0, viewport width 2 and mdx 0.25
     * give x = 0.5 before clamping.
     */
    public class ScrollRunnable implements Runnable {

        public ScrollRunnable( float dx, float dy ) {
            mdx = dx;
            mdy = dy;
        }

        @Override
        public void run() {
            float x;
            float y;

            // The direction is latched on the first delta beyond 0.0001 in size, so a drag that
            // later reverses keeps its first direction until the next onDown.
            if ( mPageTransitionDirection == 0 ){
                if ( mdx > 0.0001f ) {
                    mPageTransitionDirection = 2;
                }
                else if ( mdx < -0.0001f ) {
                    mPageTransitionDirection = 1;
                }
            }

            x = current_base_x + rootRenderer().getViewportWidth() * mdx;
            y = current_base_y - rootRenderer().getViewportHeight() * mdy;

            checkBoundary(x, y);

            // The peel renderer follows only unzoomed drags made outside a pinch.
            if ( bPinchFlag == false ) {
                if ( matrix()[48] == 1.0f ) {
                    mPeelRenderer.onScroll(mdx, mdy);
                }
            }

            rootRenderer().requestRender();
        }

        private float mdx;
        private float mdy;
    }

    private boolean bScrollFlag = false;

    /**
     * Lets adjustPagePosition run through the same event queue as the other position updates.
     */
    private Runnable mAdjustPagePositionRunnable = new Runnable() {
        @Override
        public void run() {
            adjustPagePosition();
        }
    };

    /**
     * Maps a focus value scaled by the viewport width to a coordinate centred on 0; with viewport
     * width 2, focus 0.75 gives 0.5 and focus 0 gives -1.
     */
    private float cvtFocusX(float focusX) {
        return rootRenderer().getViewportWidth() * focusX - 1.0f;
    }

    /**
     * The same mapping for y, with the sign flipped for the upward GL axis; with viewport height
     * 2, focus 0.25 gives 0.5.
     */
    private float cvtFocusY(float focusY) {
        return 1.0f - rootRenderer().getViewportHeight() * focusY;
    }

    /**
     * Limits value to the range [min, max] and logs whichever bound was applied; values already
     * inside are returned as given.
     */
    private float clamp( float value, float min, float max ) {
        if ( value < min ) {
            Logger2.log(min);
            value = min;
        }
        else if ( value > max ) {
            Logger2.log(max);
            value = max;
        }
        return value;
    }

    /**
     * Upper limit for the combined zoom (the slot 48 scale times the slot 16 factor), enforced by
     * ScaleRunnable.
     */
    private static final float maxScale = 4.0f;

    /**
     * Page-turn requests waiting for the current animation to end. ConcurrentLinkedDeque allows
     * adding and polling from different threads without extra locking.
     */
    private ConcurrentLinkedDeque<Runnable> scrollRequestQueue = new ConcurrentLinkedDeque<Runnable>();

    /**
     * Runs at most one queued request, and only when the interpolator reports completion, so a
     * request made during an animation waits instead of restarting it.
     */
    private Runnable mScrollRequest = new Runnable() {
        @Override
        public void run() {
            if (scrollRequestQueue.isEmpty()==false && getInterpolator().isCompleted() ) {
                Runnable request2 = scrollRequestQueue.poll();
                if ( request2 != null ) {
                    request2.run();
                }
            }
        }
    };

    /**
     * Queues a move toward the left neighbour (scrollTo 1, a positive target offset) and requests
     * a frame so that draw() drains the queue.
     */
    private void scrollRight() {
        scrollRequestQueue.addLast( mScrollRight );
        rootRenderer().requestRender();
    }

    /**
     * The same instance is queued on every call, so repeated requests add repeated entries, and
     * each runs its own animation.
     */
    private Runnable mScrollRight = new Runnable() {
        @Override
        public void run() {
            scrollTo( 1 );
        }
    };

    /**
     * Queues a move toward the right neighbour (scrollTo 0, a negative target offset).
     */
    private void scrollLeft() {
        scrollRequestQueue.addLast( mScrollLeft );
        rootRenderer().requestRender();
    }

    private Runnable mScrollLeft = new Runnable() {
        @Override
        public void run() {
            scrollTo( 0 );
        }
    };

    /**
     * Queues an animation back to offset zero (scrollTo 2).
     */
    private void scrollCancel() {
        scrollRequestQueue.addLast( mScrollCancel );
        rootRenderer().requestRender();
    }

    private Runnable mScrollCancel = new Runnable() {
        @Override
        public void run() {
            scrollTo( 2 );
        }
    };

    /**
     * Root-renderer tick at which the current animation started; draw() gives the interpolator the
     * frame tick minus this value.
     */
    private long startTick;

    /**
     * True when transition effect 1 is active or app flag 2048 is set. When true, leftGap and
     * rightGap skip the no-gap case for spread pairs, and the value is also passed to tap, dog-ear
     * and page-info code.
     */
    private boolean getForceSpreadCenter() {
        if ( mPageTransitionEffect == 1 ) {
            return true;
        }

        return rootRenderer().checkAppFlags(2048);
    }

    /**
     * Called at the end of each draw. When requests are waiting, it queues mScrollRequest and asks
     * for another frame, so the queue keeps draining.
     */
    private void checkScrollRequestQueue() {

        if ( scrollRequestQueue.isEmpty() == false ) {
            rootRenderer().queueEvent(mScrollRequest);
            rootRenderer().requestRender();
            return;
        }

    }

    /**
     * Names a scrollTo request code: 0, 1 and 2 map to the shift labels, and any other value maps
     * to none.
     */
    private String requestToString(int request) {
        switch ( request ) {
            case 0:
                return "kShiftLeft";
            case 1:
                return "kShiftRight";
            case 2:
                return "kShiftCancel";
            default:
                return "none";
        }
    }

    /**
     * Starts an animation from the current position toward shiftTo's target: 1 is the left
     * neighbour's drawn position (positive x), 0 the right neighbour's (negative x), and 2 is
     * zero. If the neighbour is missing, the root renderer is told and x stays unchanged. The y
     * goal is 0. Duration is |x - start| times 100 ticks, rounded, so a target 2.04 away takes
     * 204.
     */
    private void scrollTo(int shiftTo) {

        ISv2PageData pageData = rootRenderer().getCurrentPageData();

        float x = current_position_x;
        float y = 0.0f;

        switch ( shiftTo ) {

            case 1:
                if ( pageData != null ) {

                    ISv2PageData newPage;

                    // Which data neighbour appears on the left depends on content direction: with
                    // direction 0 it is the previous page, otherwise the next one, matching
                    // leftPage().
                    if ( rootRenderer().getContentDirection() == 0 ) {
                        newPage = pageData.prevPageData();

                        if ( newPage == null ) {
                            no_more_left_page();
                        }
                    }
                    else {
                        newPage = pageData.nextPageData();

                        if ( newPage == null ) {
                            no_more_left_page();
                        }
                    }

                    if ( newPage != null ) {
                        // The goal equals the offset draw() gives the left page, so the animation
                        // ends with that page in the current page's place. For a narrow page of
                        // width 1.5, a neighbour of 1.5 and viewport 2: 0.75 + 0.75 + 0.25 + 0.25
                        // = 2.0. For full-width pages at scale 1: 2 + 0.02 + 0.02 = 2.04.
                        if ( pageData.getWidth() < getViewportWidth() ) {
                            float cX     = pageData.getWidth() / 2.0f;
                            float X      = cX + newPage.getWidth() / 2.0f + rightGap(newPage, pageData);

                            x = X + leftGap(newPage, pageData);
                        }
                        else {
                            x = rootRenderer().getViewportWidth() + rightGap(newPage, pageData) + leftGap(newPage, pageData);
                        }
                    }
                }
                break;
            case 0:
                if ( pageData != null ) {
                    ISv2PageData newPage;

                    if ( rootRenderer().getContentDirection() == 0 ) {
                        newPage = pageData.nextPageData();
                        if ( newPage == null ) {
                            no_more_right_page();
                        }
                    }
                    else {
                        newPage = pageData.prevPageData();
                        if ( newPage == null ) {
                            no_more_right_page();
                        }
                    }

                    if ( newPage != null ) {
                        // The negated counterpart of the case above, matching the offset draw()
                        // gives the right page.
                        if ( pageData.getWidth() < getViewportWidth() ) {
                            float cX     = pageData.getWidth() / 2.0f;
                            float X      = cX + newPage.getWidth() / 2.0f + rightGap(pageData, newPage);

                            x = -(X + leftGap(pageData, newPage));
                        }
                        else {
                            x = -(rootRenderer().getViewportWidth() + rightGap(pageData, newPage) + leftGap(pageData, newPage));
                        }
                    }
                }
                break;
            case 2:
                x = 0.0f;
                break;
        }

        float[] start = {current_position_x, current_position_y};
        float[] goal = {x, y};
        long duration = Math.round( Math.abs(x - current_position_x) * 100.0f );

        mPeelRenderer.setDirection(shiftTo);
        // startTick is set before the interpolator restarts, because draw() measures elapsed time
        // from it.
        startTick = rootRenderer().getCurrentTick();

        getInterpolator().setInitialPosition(start, goal, duration);
        rootRenderer().requestRender();
    }

    /**
     * Refreshes mPageTransitionEffect and recomputes the peel permissions on every frame. Both
     * flags start false and stay false unless the effect is 1 and the current page has a rect. A
     * side becomes peelable when the neighbour's width and height each differ from the current
     * page's by at most 0.1 (squared difference at most 0.01). For example, widths 2.0 and 2.05
     * pass, but 2.0 and 2.2 do not.
     */
    private void checkPageTransitionEffect(ISv2PageData leftPageData, ISv2PageData currentPageData, ISv2PageData rightPageData) {
        mPageTransitionEffect = rootRenderer().getPageTransitionEffect();

        bCanPeelLeft = false;
        bCanPeelRight = false;

        if ( mPageTransitionEffect != 1 ) {
            return;
        }

        if ( currentPageData == null ) {
            return;
        }

        RectF currentRect = currentPageData.getRect();

        if ( currentRect == null ) {
            return;
        }

        float currentWidth = currentRect.right - currentRect.left;
        // Only the difference between pages is compared, so the sign convention of top and bottom
        // does not change the result.
        float currentHeight = currentRect.top - currentRect.bottom;

        if ( leftPageData != null ) {
            RectF leftRect = leftPageData.getRect();

            float leftWidth = leftRect.right - leftRect.left;
            float leftHeight = leftRect.top - leftRect.bottom;

            float width = leftWidth - currentWidth;
            float height = leftHeight - currentHeight;

            if ( width * width <= 0.01f && height * height <= 0.01f ) {
                bCanPeelLeft = true;
            }
        }

        if ( rightPageData != null ) {
            RectF rightRect = rightPageData.getRect();

            float rightWidth = rightRect.right - rightRect.left;
            float rightHeight = rightRect.top - rightRect.bottom;

            float width = rightWidth - currentWidth;
            float height = rightHeight - currentHeight;

            if ( width * width <= 0.01f && height * height <= 0.01f ) {
                bCanPeelRight = true;
            }
        }
    }

    /**
     * Starts a pinch: sets the flag so drags are ignored and resets the peel renderer before
     * scaling.
     */
    private final Runnable mScaleBeginRunnable = new Runnable() {
        @Override
        public void run() {
            bPinchFlag = true;

            resetPeelRenderer();

            rootRenderer().requestRender();
        }
    };

    /**
     * Only requests a frame; bPinchFlag stays set until the next onDown.
     */
    private Runnable mScaleEndRunnable = new Runnable() {
        @Override
        public void run() {
            rootRenderer().requestRender();
        }
    };

    /**
     * Queued by resetZoomAndScroll. It only raises the flag; draw() performs the reset once the
     * screen size is known.
     */
    private Runnable mResetZoomAndScroll = new Runnable() {
        @Override
        public void run() {
            bResetZoomAndScroll = true;
            rootRenderer().requestRender();
        }
    };

    /**
     * Builds the boundary checker, both interpolators and the peel renderer; the peel renderer
     * receives this instance.
     */
    private Sv2SlideRenderer(Context context, IRootRenderer rootRenderer) {
        super(context, rootRenderer);

        viewportBoundary = new ViewportBoundarySingleSlide();
        bUpdateDataFlag = false;

        mAccDecPositionInterpolator = AccDecPositionInterpolator.newInstance(context);
        mFlipPositionInterpolator = FlipPositionInterpolator.newInstance();

        mPeelRenderer = new PeelRenderer(context, rootRenderer, this);
    }

    public static Sv2SlideRenderer newInstance(Context context, IRootRenderer rootRenderer) {
        return new Sv2SlideRenderer(context, rootRenderer);
    }

    @Override
    public void initGLResources() {
        super.initGLResources();
    }

    @Override
    public void releaseGLResources() {
        super.releaseGLResources();
    }

    /**
     * Draws one page quad using the matrix at matrixOffset and the texture and VBO at index (0
     * left, 1 current, 2 right in draw()). It returns without drawing if the page, texture, VBO,
     * matrix or bitmap is missing. The bitmap is uploaded and the quad resized only when
     * isUpdated() is true. Tap areas and dog-ears are drawn afterwards, over the page.
     */
    private void drawPage( int matrixOffset, int index, ISv2PageData pageData, boolean bDrawMarkers ) {
        if ( pageData == null ) {
            return;
        }

        IDrawPageTextureProgram drawProgram = rootRenderer().getDrawPageTextureProgram();

        TextureSource texture = texture(index);
        IPageVBO pageVbo = pageVbo(index);

        float[] matrix = matrix();

        if ( texture == null || pageVbo == null || matrix == null ) {
            return;
        }

        Bitmap bitmap = pageData.getBitmap();

        if ( bitmap == null ) {
            return;
        }

        if ( pageData.isUpdated() ) {
            texture.setBitmap(bitmap, GLES20.GL_LINEAR, GLES20.GL_LINEAR);
            pageVbo.setPageRect(pageData.getRect(), bitmap.getWidth(), bitmap.getHeight() );
        }

        pageVbo.bind();
        drawProgram.useProgram();
        // The page texture uses unit 0; drawAreaTexture uses unit 1, so the two bindings do not
        // overwrite each other.
        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getTexId());
        drawProgram.set_uTex(0);
        drawProgram.set_uPVMatrix(matrix, matrixOffset);
        drawProgram.set_uBitmapSize(bitmap.getWidth(), bitmap.getHeight());
        // Position attributes start at offset 0 within each vertex stride, and texture coordinates
        // start at offset 3.
        drawProgram.set_aPosition(pageVbo.stride(),0);
        drawProgram.set_aTexCoord(pageVbo.stride(),3);
        // Markers are shown only when the caller asks for them (only the current page does) and
        // app flag 1024 is set.
        if (bDrawMarkers && rootRenderer().checkAppFlags(1024)) {
            drawProgram.set_uMarkFlag(1);
        }
        else {
            drawProgram.set_uMarkFlag(0);
        }
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, pageVbo.counts());
        drawProgram.release();
        pageVbo.unbind();

        drawTapArea(matrixOffset, pageData);

    }

    /**
     * Draws a textured quad over one area of a page, mapping the area into the page rect through
     * the bitmap size, with the texture bound on unit 1.
     */
    private void drawAreaTexture(int matrixOffset, RectF pageRect, ISv2Area area, TextureSource textureSource, float bitmap_width, float bitmap_height) {

        IAreaVBO areaVbo = areaVbo();
        IDrawDogEarProgram dogEarProgram = rootRenderer().getDrawDogEarProgram();

        if ( areaVbo == null ) {
            return;
        }

        areaVbo.setArea( pageRect, area, bitmap_width, bitmap_height );
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureSource.getTexId());
        areaVbo.bind();
        dogEarProgram.useProgram();
        dogEarProgram.set_uTex(1);
        dogEarProgram.set_uPVMatrix(matrix(), matrixOffset);
        dogEarProgram.set_aPosition( areaVbo.stride(), 0);
        dogEarProgram.set_aTexCoord(areaVbo.stride(), 3);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, areaVbo.counts());
        dogEarProgram.release();
        areaVbo.unbind();

    }

    /**
     * Fills one area of a page with a flat colour read from color at colorOffset, using the
     * tap-area program and the page matrix at matrixOffset.
     */
    private void drawAreaMarker(int matrixOffset, RectF pageRect, ISv2Area area, int bitmap_width, int bitmap_height, float[] color, int colorOffset) {
        IAreaVBO areaVbo = areaVbo();
        float[] matrix = matrix();
        IDrawTapAreaProgram programTapArea = rootRenderer().getDrawTapAreaProgram();

        if ( areaVbo == null ) {
            return;
        }

        areaVbo.setArea( pageRect, area, bitmap_width, bitmap_height );
        areaVbo.bind();
        programTapArea.useProgram();
        programTapArea.set_uPVMatrix(matrix, matrixOffset);
        programTapArea.set_aPosition(areaVbo.stride(), 0);
        programTapArea.set_uColor(color, colorOffset);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, areaVbo.counts());
        programTapArea.release();
        areaVbo.unbind();

    }

    /**
     * For each tap area, in list order, draws its texture if it has one, a link outline when app
     * flag 8192 is set, a kTapAreaColor marker when flag 2 is set, and a grey highlight while its
     * animation value is positive. Then the dog-ear area gets a marker under flag 2 and, on a
     * bookmarked page, the left or right bookmark texture.
     */
    private void drawTapArea( int matrixOffset, ISv2PageData pageData ) {
        if ( pageData == null ) {
            return;
        }

        Bitmap bitmap = pageData.getBitmap();

        if ( bitmap == null ) {
            return;
        }

        int bitmap_width = bitmap.getWidth();
        int bitmap_height = bitmap.getHeight();
        final RectF pageRect = pageData.getRect();

        List<ISv2Area> areas = pageData.getSv2TapAreas();

        Iterator<ISv2Area> it = areas.iterator();
        while ( it.hasNext() ) {
            ISv2Area area = it.next();

            TextureSource textureSource = area.getTexture();
            if ( textureSource != null ) {
                drawAreaTexture( matrixOffset, pageRect, area, textureSource, bitmap_width, bitmap_height );
            }

            if ( rootRenderer().checkAppFlags(8192) ) {
                IDrawUtils drawUtils = rootRenderer().drawUtils();

                if ( drawUtils != null ) {
                    drawUtils.drawLink( matrix(), matrixOffset, pageRect, area, bitmap_width, bitmap_height, rootRenderer().getLinkColor(), 0);
                }
            }

            if ( rootRenderer().checkAppFlags(2) ) {
                drawAreaMarker( matrixOffset, pageRect, area, bitmap_width, bitmap_height, ISv2Renderer.kTapAreaColor, 0 );
            }

            float a = area.getAnimation();
            if ( a > 0.0f ) {
                // The highlight alpha is cos((1 - a) * pi / 2) * 0.8: a = 1 gives 0.8, a = 0.5
                // gives about 0.57, and the alpha falls toward 0 as a approaches 0.
                float[] color = {0.5f, 0.5f, 0.5f, (float) (Math.cos( (1.0 - a) * Math.PI / 2.0 ) * 0.8)};
                drawAreaMarker(matrixOffset, pageRect, area, bitmap_width, bitmap_height, color, 0);
            }
        }

        calcDogEarArea(pageData, new ICalcDogEarArea() {
            @Override
            public boolean onResult(ISv2Area dogEarArea, boolean bLeft) {

                if ( rootRenderer().checkAppFlags(2) ) {
                    drawAreaMarker( matrixOffset, pageRect, dogEarArea, bitmap_width, bitmap_height, ISv2Renderer.kDogEarAreaColor, 0 );
                }

                if ( pageData.isBookmarked() ) {

                    IRootRenderer pageTurn = rootRenderer();

                    TextureSource bookmarkTexture = bLeft ? pageTurn.getLeftDogEarTexture() : pageTurn.getRightDogEarTexture();

                    if ( bookmarkTexture != null ) {
                        drawAreaTexture(matrixOffset, pageRect, dogEarArea, bookmarkTexture, bitmap_width, bitmap_height);
                    }

                }

                return false;
            }
        }, getForceSpreadCenter() );
    }

    /**
     * Gap between full-width pages, divided by the zoom scale because the zoom multiplies it back
     * when drawn: 0.02 at scale 1, 0.01 at scale 2.
     */
    private float gap() {
        float[] matrix = matrix();
        float a = matrix[48];

        return 0.02f / a;
    }

    /**
     * Returns the x scale in the zoom slot (element 48). It is exactly 1 when not zoomed, and this
     * class uses the same element for all its zoom checks.
     */
    @Override
    public float getScaleFactor() {
        float[] matrix = matrix();
        float a = matrix[48];

        return a;
    }

    /**
     * Neighbour drawn to the right: the next page for content direction 0, the previous page
     * otherwise; null for a null page.
     */
    private ISv2PageData rightPage( ISv2PageData pageData ) {
        if ( pageData == null ) {
            return null;
        }

        if ( rootRenderer().getContentDirection() == 0 ) {
            return pageData.nextPageData();
        }
        else {
            return pageData.prevPageData();
        }
    }

    /**
     * Neighbour drawn to the left, the opposite choice to rightPage.
     */
    private ISv2PageData leftPage( ISv2PageData pageData ) {
        if ( pageData == null ) {
            return null;
        }

        if ( rootRenderer().getContentDirection() == 0 ) {
            return pageData.prevPageData();
        }
        else {
            return pageData.nextPageData();
        }
    }

    /**
     * A double tap toggles zoom. At scale 1 it sets slot 48 to a 2x zoom about the pivot
     * (translate to the pivot, scale, translate back), so the pivot keeps its screen position. At
     * any other scale it requests a full reset, which draw() applies.
     */
    public class DoubleTapRunnable implements Runnable {
        private float mPivotX;
        private float mPivotY;

        public DoubleTapRunnable( float pivotX, float pivotY ) {
            mPivotX = pivotX;
            mPivotY = pivotY;
        }

        @Override
        public void run() {
            float[] matrix = matrix();
            float scale = matrix[48];

            if ( scale == 1.0f ) {
                Matrix.setIdentityM(matrix, 48);
                Matrix.translateM(matrix, 48, mPivotX, mPivotY, 0.0f);
                Matrix.scaleM(matrix, 48, 2.0f, 2.0f, 1.0f);
                Matrix.translateM(matrix, 48, -mPivotX, -mPivotY, 0.0f);
            }
            else {
                bResetZoomAndScroll = true;
            }

            rootRenderer().requestRender();
        }
    }

    /**
     * A zoomed fling, ignored while an animation runs. The target is the current position plus 0.2
     * times the velocity (y subtracted for the GL axis), with x limited to twice the viewport
     * width either way. For example, vx 5 from x 0 aims at 1.0, while vx 30 with viewport 2 is
     * limited to 4.0. The animation lasts 300 ticks.
     */
    public class ZoomScrollerRunnable implements Runnable {
        private float mVelocityX;
        private float mVelocityY;

        public ZoomScrollerRunnable(float vx, float vy) {
            mVelocityX = vx;
            mVelocityY = vy;
        }

        @Override
        public void run() {

            if ( getInterpolator().isCompleted() == false ) {
                return;
            }

            Logger2.log(mVelocityX, mVelocityY);

            float[] a = {current_position_x, current_position_y};
            float[] b = new float[2];

            b[0] = current_position_x;
            b[1] = current_position_y;

            b[0] += mVelocityX * 0.2f;
            b[1] -= mVelocityY * 0.2f;

            if (b[0] > getViewportWidth() * 2.0f) {
                b[0] = getViewportWidth() * 2.0f;
            }
            else if (b[0] < -getViewportWidth() * 2.0f) {
                b[0] = -getViewportWidth() * 2.0f;
            }

            startTick = rootRenderer().getCurrentTick();

            getInterpolator().setInitialPosition(a, b, 300);
            rootRenderer().requestRender();
        }
    }

    /**
     * Applies one interpolated animation position. If no direction is set yet, it takes it from
     * the sign of goal minus start, with zero or negative counting as 1. It then clamps the
     * position through checkBoundary and passes the raw values to the peel renderer.
     */
    public class ScrollAbsRunnable implements Runnable {

        private float   mX;
        private float   mY;
        private float   mStartX;
        private float   mStartY;
        private float   mGoalX;
        private float   mGoalY;

        public ScrollAbsRunnable(float x, float y, float startX, float startY, float goalX, float goalY ) {

            mX = x;
            mY = y;
            mStartX = startX;
            mStartY = startY;
            mGoalX = goalX;
            mGoalY = goalY;
        }

        @Override
        public void run() {
            if ( mPageTransitionDirection == 0 ) {
                if ( mGoalX - mStartX > 0.0f ) {
                    mPageTransitionDirection = 2;
                }
                else {
                    mPageTransitionDirection = 1;
                }
            }

            checkBoundary( mX, mY );

            mPeelRenderer.onScrollAbs( mX, mY, mStartX, mStartY, mGoalX, mGoalY );

            rootRenderer().requestRender();
        }

    }

    /**
     * One pinch step: s is the scale factor applied on top of the current zoom, and px, py is the
     * focus, converted with cvtFocusX/Y.
     */
    public class ScaleRunnable implements Runnable {

        private float s;
        private float pX, pY;

        public ScaleRunnable(float s1, float px, float py) {
            s = s1;
            pX = px;
            pY = py;
        }

        @Override
        public void run() {

            float[] matrix = matrix();

            float u = cvtFocusX(pX);
            float v = cvtFocusY(pY);
            float w = s;

            /*
             *  4    5    6    7
             *  x'   y'  0'   1'
             *  0.0, 0.0, 0.0, 1.0,
             *
             */

            float[] p = { u, v, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f };

            // The focus is mapped back through the inverse of slot 16 times slot 48 (the product
            // goes in slot 32, its inverse in slot 80). p holds the input point in its first four
            // floats and receives the result in its last four.
            Matrix.multiplyMM(matrix, 32, matrix, 16, matrix, 48 );
            Matrix.invertM(matrix, 80, matrix, 32);
            Matrix.multiplyMV(p, 4, matrix, 80, p, 0);

            float x = p[4];
            float y = p[5];
            // The total scale includes the slot 16 factor. With a factor of 1 and zoom 3, a pinch
            // of 2 gives s2 = 6, which is cut to 4 by setting w = 4/3.
            float shrinkRatio = matrix[16];
            float scale = matrix[48] * shrinkRatio;
            float s2 = scale * w;

            if ( s2 > 1.0f ) {
                /* scale up */
                if ( s2 > maxScale ) {
                    w = maxScale / scale;
                    s2 = maxScale;
                }

                // The pivot is kept within 1 - 1/s2 of the centre on each axis; at s2 = 4 that
                // range is [-0.75, 0.75].
                final float padding1 = 1.0f / s2;
                final float ax = 1.0f - padding1;
                if ( x > ax ) {
                    x = ax;
                }

                final float ax1 = padding1 - 1.0f;
                if ( x < ax1 ) {
                    x = ax1;
                }

                if ( y > ax ) {
                    y = ax;
                }

                if ( y < ax1 ) {
                    y = ax1;
                }

                // Scales about the pivot: a copy of the zoom in slot 64 is translated to the
                // pivot, scaled into slot 48, then translated back, so the new factor is composed
                // onto the existing zoom.
                System.arraycopy(matrix, 48, matrix, 64, 16);
                Matrix.translateM(matrix, 64, x, y, 0.0f);
                Matrix.scaleM(matrix, 48, matrix, 64, w, w, 1.0f);
                Matrix.translateM(matrix, 48, -x, -y, 0.0f);
            }
            else {
                // A combined scale of 1 or less snaps straight back to no zoom, so the view never
                // shrinks below its unzoomed size.
                Matrix.setIdentityM(matrix, 48);
            }

            // Re-clamps the unchanged position against the new zoom.
            float cur_x = current_position_x;
            float cur_y = current_position_y;
            checkBoundary(cur_x, cur_y);

            rootRenderer().requestRender();
        }
    }

    /**
     * Handles fling release, ignored while an animation runs. Unzoomed, a horizontal speed above
     * 0.3 (squared above 0.09) turns toward the left neighbour when x and velocity are both
     * positive, toward the right when both are negative, and cancels otherwise; slower flings use
     * static_shift. Zoomed, vertical velocity is weighted by 0.8, so vx 0.6 and vy 1 give exactly
     * 1.0, not above 1, and the page only settles.
     */
    @Override
    public boolean onFling(float x, float y, float velocityX, float velocityY) {

        if ( getInterpolator().isCompleted() == false ) {
            return true;
        }

        float scale = matrix()[48];

        if ( scale == 1.0f ) {
            float v2 = velocityX * velocityX;

            if ( v2 > 0.09f ) {

                if ( velocityX > 0.0f && x > 0.0f ) {
                    scrollRight();
                }
                else if ( velocityX < 0.0f && x < 0.0f ) {
                    scrollLeft();
                }
                else {
                    scrollCancel();
                }
            }
            else {
                static_shift();
            }
        }
        else {
            float s2 = velocityX * velocityX + 0.8f * velocityY * 0.8f * velocityY;

            if ( s2 > kZoomScrollThreshold * kZoomScrollThreshold ) {
                rootRenderer().queueEvent(new ZoomScrollerRunnable(velocityX, velocityY));
            }
            else {
                rootRenderer().queueEvent(mAdjustPagePositionRunnable);
            }
        }

        rootRenderer().requestRender();
        // Clears the scroll flag set in onScroll; onScrollUp does the same.
        bScrollFlag = false;
        return true;
    }

    /**
     * Moves to a neighbour once the current page is dragged past half its width. With width 2, x
     * below -1 shifts toward the right neighbour and x above 1 toward the left one. The shift code
     * depends on content direction, and the matching callback rebases the position. The peel
     * renderer is reset whenever a current page exists, even if no shift happens.
     */
    private void adjustPagePosition() {

        ISv2PageData pageData = rootRenderer().getCurrentPageData();

        if (pageData == null) {
            return;
        } else {
            float width2 = pageData.getWidth();

            if (current_position_x < -width2 / 2.0f) {
                if (rootRenderer().getContentDirection() == 0) {
                    rootRenderer().shift(1, goRightCallback );
                } else {
                    rootRenderer().shift(2, goRightCallback );
                }
            } else if (current_position_x > width2 / 2.0f) {
                if (rootRenderer().getContentDirection() == 0) {
                    rootRenderer().shift(2, goLeftCallback );
                } else {
                    rootRenderer().shift(1, goLeftCallback );
                }
            }

            resetPeelRenderer();
            rootRenderer().requestRender();
        }
    }

    /**
     * Runs when a shift toward the right neighbour completes, and does nothing for reason 0. At
     * scale 1 the position snaps to 0. When zoomed, dx = x + viewport width + 2g, so x -2.1 with
     * viewport 2 and g 0.01 gives -0.08. The clamped result becomes the new drag base, and the
     * page two steps back or ahead is cleaned up.
     */
    private ISv2RenderingInfo.IShiftCallback goRightCallback = new ISv2RenderingInfo.IShiftCallback() {
        @Override
        public void onCompleted(int reason) {
            ISv2PageData pageData = rootRenderer().getCurrentPageData();

            if ( pageData != null && reason != 0 ) {

                float dx;

                float[] matrix = matrix();
                float scale = matrix[48];

                if (scale == 1.0f) {
                    dx = 0.0f;
                } else {
                    float g;

                    if (reason == 1) {
                        g = leftGap(pageData.prevPageData(), pageData);
                    } else {
                        g = leftGap(pageData.nextPageData(), pageData);
                    }

                    float x = current_position_x;

                    dx = g * 2.0f + rootRenderer().getViewportWidth() + x;
                }

                checkBoundary(dx, current_position_y);
                current_base_x = current_position_x;
                current_base_y = current_position_y;

                cleanUpPageData(reason);
            }
        }
    };

    /**
     * The counterpart for a shift toward the left neighbour. When zoomed, dx = x - (viewport width
     * + 2g) with g taken from rightGap, so x 2.1 with viewport 2 and g 0.01 gives 0.08.
     */
    private ISv2RenderingInfo.IShiftCallback goLeftCallback = new ISv2RenderingInfo.IShiftCallback() {
        @Override
        public void onCompleted(int reason) {
            ISv2PageData pageData = rootRenderer().getCurrentPageData();
            if ( pageData != null && reason != 0 ) {

                float dx;

                float[] matrix = matrix();
                float scale = matrix[48];

                if (scale == 1.0f) {
                    dx = 0.0f;
                } else {
                    float g;

                    if (reason == 1) {
                        g = rightGap(pageData, pageData.prevPageData());
                    } else {
                        g = rightGap(pageData, pageData.nextPageData());
                    }

                    float x = current_position_x;

                    dx = x - (g * 2.0f + rootRenderer().getViewportWidth());
                }

                checkBoundary(dx, current_position_y);
                current_base_x = current_position_x;
                current_base_y = current_position_y;

                cleanUpPageData(reason);
            }
        }
    };

    /**
     * Calls cleanup on the page two steps away: the next page's next page for reason 2, and the
     * previous page's previous page for any other reason. Nothing is cleaned up if either step is
     * missing. Whenever a current page exists, bUpdateDataFlag is set, so draw() refreshes the
     * pages now around it.
     */
    private void cleanUpPageData(int reason) {

        ISv2PageData pageData = rootRenderer().getCurrentPageData();

        if ( pageData == null ) {
            return;
        }

        if ( reason == 2 ) {

            ISv2PageData newPage = pageData.nextPageData();

            if ( newPage != null ) {
                newPage = newPage.nextPageData();

                if (newPage != null) {
                    newPage.cleanup();
                }
            }
        }
        else {

            ISv2PageData newPage = pageData.prevPageData();

            if ( newPage != null ) {
                newPage = newPage.prevPageData();

                if ( newPage != null ) {
                    newPage.cleanup();
                }
            }
        }

        bUpdateDataFlag = true;
    }

    /**
     * Reports code 2 when the missing right neighbour is the next page (direction 0) and code 3
     * when it is the previous page. Across both sides, 2 means no next page and 3 means no
     * previous page.
     */
    private void no_more_right_page() {
        if ( rootRenderer().getContentDirection() == 0 ) {
            rootRenderer().onPageTurnCompleted(2);
        }
        else {
            rootRenderer().onPageTurnCompleted(3);
        }
    }

    /**
     * The same mapping for the left side: 3 with content direction 0 (no previous page), and 2
     * otherwise (no next page).
     */
    private void no_more_left_page() {
        if ( rootRenderer().getContentDirection() == 0 ) {
            rootRenderer().onPageTurnCompleted(3);
        }
        else {
            rootRenderer().onPageTurnCompleted(2);
        }
    }

    /**
     * Hit-tests a screen point against one page. The point is converted to centred viewport
     * coordinates, mapped through the inverse of that page's matrix at offset (stored in slot 80),
     * then scaled into bitmap pixels using the VBO's model and bitmap sizes. The first area that
     * contains the point and accepts onTap ends the search. The dog-ear is tested in every case,
     * and any hit calls update on the page.
     */
    private boolean processTap( ISv2PageData pageData, int offset, IPageVBO pageVbo, float x, float y, ISv2Area.ITapCallback tapCallback ) {

        boolean bUpdate = false;
        boolean bResult = false;

        if ( pageData == null || pageVbo == null ) {
            return false;
        }

        float viewportWidth = rootRenderer().getViewportWidth();
        float viewportHeight = rootRenderer().getViewportHeight();

        Matrix.invertM(this.matrix(), 80, matrix(), offset );

        // For example, screen width 1080, viewport width 2 and x 540 give u = 0, the horizontal
        // centre.
        float u = x / rootRenderer().getScreenWidth() * viewportWidth - 1.0f;
        float v = 1.0f - y / rootRenderer().getScreenHeight() * viewportHeight;

        float[] p = { 0.0f, 0.0f, 0.0f, 0.0f, u, v, 0.0f, 1.0f };

        Matrix.multiplyMV(p, 0, matrix(), 80, p, 4 );

        // A model x of 0 maps to the bitmap's centre column; with model width equal to viewport
        // width, p[0] = 1 maps to the bitmap's right edge.
        u = pageVbo.getBitmapWidth() / 2.0f +  viewportWidth * p[0] / pageVbo.getModelWidth() * pageVbo.getBitmapWidth() / 2.0f;
        v = pageVbo.getBitmapHeight() / 2.0f - viewportHeight * p[1] / pageVbo.getModelHeight() * pageVbo.getBitmapHeight() / 2.0f;

        List<ISv2Area> areas = pageData.getSv2TapAreas();

        Iterator<ISv2Area> it = areas.iterator();

        while ( it.hasNext() ) {
            ISv2Area area = it.next();
            // Reset for each area, so after the loop bResult is true only if the loop stopped at
            // an area that accepted the tap.
            bResult = false;

            if ( area.contains(u, v) ) {
                bResult |= area.onTap(u, v, tapCallback);

                if ( bResult ) {
                    bUpdate = true;
                    break;
                }
            }
        }

        // A dog-ear hit is reported as a bookmark tap and counts as handled, even if a tap area
        // has already taken the tap.
        if ( checkTapDogEar(pageData, u, v, getForceSpreadCenter()) ) {
            bResult = true;
            tapCallback.tapBookmark(pageData);
            bUpdate = true;
        }

        if ( bUpdate ) {
            pageData.update(this);
        }

        return bResult;
    }

    /**
     * Tries the current page first, then the left and right neighbours, each with the matrix slot
     * and VBO index the slide drawing uses for it (112/1, 96/0, 128/2). It stops at the first page
     * that handles the tap.
     */
    @Override
    public boolean onTap(float x, float y, ISv2Area.ITapCallback tapCallback) {

        boolean bResult = false;

        ISv2PageData currentPageData = rootRenderer().getCurrentPageData();

        if ( currentPageData == null ) {
            return false;
        }

        bResult = processTap(currentPageData, 112, pageVbo(1), x, y, tapCallback);

        if ( bResult == false ) {
            ISv2PageData leftPageData = leftPage(currentPageData);

            bResult = processTap(leftPageData, 96, pageVbo(0), x, y, tapCallback );
        }

        if ( bResult == false ) {
            ISv2PageData rightPageData = rightPage(currentPageData);

            bResult = processTap(rightPageData, 128, pageVbo(2), x, y, tapCallback );
        }

        return bResult;
    }

    /**
     * The pivot is converted to centred coordinates before queuing, so DoubleTapRunnable can use
     * it directly.
     */
    @Override
    public boolean onDoubleTap(float x, float y) {
        final float u = cvtFocusX(x);
        final float v = cvtFocusY(y);

        rootRenderer().queueEvent(new DoubleTapRunnable(u, v));

        return true;
    }

    /**
     * Each call queues a ScaleRunnable, which multiplies the existing zoom by the given factor.
     */
    @Override
    public boolean onScale(float scale, float focusX, float focusY) {
        rootRenderer().queueEvent(new ScaleRunnable(scale, focusX, focusY));
        return true;
    }

    /**
     * Finger lifted without a fling: unzoomed, static_shift decides by position alone; zoomed,
     * adjustPagePosition is queued to settle the page.
     */
    @Override
    public boolean onScrollUp(float x, float y) {

        float[] matrix = matrix();

        float a = matrix[48];

        if ( a == 1.0f ) {
            static_shift();
        }
        else {
            rootRenderer().queueEvent(mAdjustPagePositionRunnable);
        }

        rootRenderer().requestRender();
        bScrollFlag = false;
        return true;
    }

    @Override
    public boolean onScaleBegin(float x, float y, float scale) {
        rootRenderer().queueEvent(mScaleBeginRunnable);
        return true;
    }

    @Override
    public boolean onScaleEnd(float focusX, float focusY, float scale) {
        rootRenderer().queueEvent(mScaleEndRunnable);
        return true;
    }

    /**
     * A drag update with deltas measured from the drag start, ignored during a pinch or a running
     * animation. Unzoomed, a move longer than the square root of 0.001 sets bScrollFlag under
     * effect 1, and no scroll is queued under effect 2. Zoomed, the deltas are divided by the
     * scale because the zoom multiplies the page offset in slot 112, so the page moves the same
     * on-screen distance at any zoom.
     */
    @Override
    public boolean onScroll(float x, float y) {

        if ( bPinchFlag ) {
            return true;
        }

        if ( getInterpolator().isCompleted() == false ) {
            return true;
        }

        float[] matrix = matrix();
        float scale = matrix[48];

        if ( scale == 1.0f ) {
            float s2 = x * x + y * y;
            if ( s2 > kScrollThreshold ) {
                if ( mPageTransitionEffect == 1 ) {
                    bScrollFlag = true;
                }
            }

            if ((bPinchFlag==false) && (mPageTransitionEffect!=2)) {
                rootRenderer().queueEvent(new ScrollRunnable(x, y));
            }
        }
        else {
            rootRenderer().queueEvent( new ScrollRunnable(x/scale, y/scale ));
        }

        return true;
    }

    private void resetPeelRenderer() {
        mPeelRenderer.reset();
    }

    /**
     * Each touch down ends the pinch state and queues mSetBaseRunnable, which finishes any running
     * animation and records the drag base.
     */
    @Override
    public boolean onDown( float x, float y ) {

        bPinchFlag = false;
        rootRenderer().queueEvent(mSetBaseRunnable);
        return true;
    }

    /**
     * In either content direction, type 0 targets the next page in data order and any other type
     * targets the previous page, because left and right swap with the direction.
     */
    @Override
    public void nextPosition(int type ) {
        if ( type == 0 ) {
            if ( rootRenderer().getContentDirection() == 0 ) {
                scrollLeft();
            }
            else {
                scrollRight();
            }
        }
        else {
            if ( rootRenderer().getContentDirection() == 0 ) {
                scrollRight();
            }
            else {
                scrollLeft();
            }
        }
    }

    /**
     * The reset is queued, then deferred by draw() until the screen width is positive.
     */
    @Override
    public void resetZoomAndScroll() {
        rootRenderer().queueEvent(mResetZoomAndScroll);
    }

    /**
     * Per-frame work, in this order: advance any running animation, refresh page data, advance
     * frame animations, apply a pending reset, recompute peel permissions, draw through the peel
     * renderer or as three slid pages, then drain one queued scroll request. Page data is updated
     * before drawing, so drawPage sees this frame's bitmaps.
     */
    @Override
    public void draw() {
        if ( getInterpolator().isCompleted() == false ) {
            // Elapsed time is the frame tick minus startTick. Each interpolated position is
            // applied through a queued ScrollAbsRunnable, and when getPosition returns true the
            // page is settled with adjustPagePosition. Frames keep being requested while the
            // animation is incomplete.
            if ( getInterpolator().getPosition(rootRenderer().getFrameTick() - startTick, new IPositionInterpolator.IResult() {
                @Override
                public void onPosition(float x, float y, float startX, float startY, float goalX, float goalY) {
                    rootRenderer().queueEvent(new ScrollAbsRunnable(x, y, startX, startY, goalX, goalY));
                }
            }) ) {
                rootRenderer().queueEvent(mAdjustPagePositionRunnable);
            }
            rootRenderer().requestRender();
        }

        float[] matrix = matrix();

        ISv2PageData currentPageData = rootRenderer().getCurrentPageData();
        ISv2PageData leftPageData = leftPage(currentPageData);
        ISv2PageData rightPageData = rightPage(currentPageData);

        if ( currentPageData != null ) {

            if ( bUpdateDataFlag || currentPageData.isValid() == false) {
                // Only the current page's update result is reported back to the root renderer.
                if ( currentPageData.update(this) ) {
                    rootRenderer().currentPageUpdated();
                }
            }

            if ( leftPageData != null ) {
                if ( bUpdateDataFlag || leftPageData.isValid() == false) {
                    leftPageData.update(this);
                }
            }

            if ( rightPageData != null ) {
                if ( bUpdateDataFlag || rightPageData.isValid() == false ) {
                    rightPageData.update(this);
                }
            }

            bUpdateDataFlag = false;

            // The current page's frame animation advances only while the page is within 0.1 of its
            // rest position (squared offset below 0.01), so a drag of 0.2 pauses it.
            if ( currentPageData.isValid() ) {
                float s2 = current_position_x * current_position_x + current_position_y * current_position_y;
                if ( s2 < 0.01 ) {
                    if ( currentPageData.updateFrame( rootRenderer().getFrameTick() ) ) {
                        rootRenderer().requestRender();
                    }
                }
            }

            // While the screen width is still 0, the reset stays pending and another frame is
            // requested.
            if ( bResetZoomAndScroll ) {
                if ( rootRenderer().getScreenWidth() > 0f ) {
                    showCurrentPageTop();
                    bResetZoomAndScroll = false;
                }
                else {
                    rootRenderer().requestRender();
                }
            }

            checkPageTransitionEffect(leftPageData, currentPageData, rightPageData);

            // Peel path: each available page is first rendered into its own framebuffer at the
            // current viewport size, and then the peel renderer composes them.
            if ( isPeelRendererSelected() ) {
                int viewport[] = new int[]{0, 0, 0, 0};
                GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewport, 0);
                setupFbo(viewport, 1, currentPageData);
                if (leftPageData != null) {
                    setupFbo(viewport, 0, leftPageData);
                }
                if (rightPageData != null) {
                    setupFbo(viewport, 2, rightPageData);
                }
                mPeelRenderer.draw(bCanPeelLeft, bCanPeelRight );
            }
            else {

                // Slot 32 gets the zoom times slot 16. The current page matrix in slot 112 adds
                // the offset on the right, so the zoom scales the offset. Unzoomed, the vertical
                // offset is ignored.
                Matrix.multiplyMM(matrix, 32, matrix, 48, matrix, 16);

                System.arraycopy(matrix, 32, matrix, 112, 16);

                if (matrix[48] == 1.0f) {
                    Matrix.translateM(matrix, 112, current_position_x, 0.0f, 0.0f);
                } else {
                    Matrix.translateM(matrix, 112, current_position_x, current_position_y, 0.0f);
                }

                drawPage(112, 1, currentPageData, true);

                // The left page sits half of each page's width plus both gaps to the left.
                // Full-width pages of width 2 at scale 1 land at x - 2.04, the same offset
                // scrollTo(1) aims for.
                if (leftPageData != null) {
                    System.arraycopy(matrix, 32, matrix, 96, 16);
                    float x = current_position_x;
                    float g = leftGap(leftPageData, currentPageData);
                    float d = currentPageData.getWidth();
                    float X = d + leftPageData.getWidth();

                    float x1 = X / 2.0f;
                    float gap = rightGap(leftPageData, currentPageData);

                    x -= x1 + g + gap;
                    Matrix.translateM(matrix, 96, x, current_position_y, 0.0f);
                    drawPage(96, 0, leftPageData, false);
                }

                // The right page mirrors the left: x plus rightGap, the two half-widths and
                // leftGap, which is x + 2.04 for full-width pages at scale 1.
                if (rightPageData != null) {
                    System.arraycopy(matrix, 32, matrix, 128, 16);
                    float x = current_position_x + rightGap(currentPageData, rightPageData);

                    float d = currentPageData.getWidth();
                    float X = d + rightPageData.getWidth();
                    float g = leftGap(currentPageData, rightPageData);

                    x = X / 2.0f + x + g;
                    Matrix.translateM(matrix, 128, x, current_position_y, 0.0f);
                    drawPage(128, 2, rightPageData, false);
                }
            }
        }
        else {
            Logger2.log();
        }

        // Runs after drawing whether or not a current page exists, so queued scroll requests keep
        // draining.
        checkScrollRequestQueue();
    }

    /**
     * Renders one page into pageFbo(index), reallocating the framebuffer when its size differs
     * from the viewport's. The page is drawn with the matrix at slot 0, and afterwards framebuffer
     * 0 is bound again so later drawing goes to the screen.
     */
    private void setupFbo( int viewport[], int index, ISv2PageData pageData ) {
        RenderTarget renderTarget = pageFbo(index);
        if ( renderTarget == null ) {
            return;
        }

        FrameBuffer fbo = (FrameBuffer)renderTarget;

        int width = viewport[2] - viewport[0];
        int height = viewport[3] - viewport[1];

        if ( fbo.width != width || fbo.height != height ) {
            fbo.allocate( viewport[2] - viewport[0], viewport[3] - viewport[1] );
        }

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo.framebufferId);
        // The clear colour fills any part of the framebuffer that the page does not cover.
        GLES20.glClearColor(0.4f,0.0f,0.4f,1.0f);
        GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT );
        GLES20.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);

        drawPage(0, index, pageData, false);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * Page info is built with the same spread-centring setting used for gaps and dog-ears.
     */
    @Override
    public IEpubPageInfo makeEpubPageInfo(ISv2PageData pageData ) {
        return new EpubPageInfoSlide( pageData, getForceSpreadCenter() );
    }

    /**
     * The last direction latched by a drag or animation: 0 for none, 1 for negative x, 2 for
     * positive x.
     */
    @Override
    public int getPageTransitionDirection() {
        return mPageTransitionDirection;
    }

    /**
     * Decides a slow release by position alone. Beyond 0.15 to the right it turns toward the left
     * neighbour, beyond 0.15 to the left it turns toward the right neighbour, and otherwise it
     * returns to zero. For example, x = -0.2 queues scrollLeft.
     */
    private void static_shift() {

        final float threshold = 0.15f;

        if ( current_position_x > threshold ) {
            scrollRight();
        }
        else if ( current_position_x < -threshold ) {
            scrollLeft();
        }
        else {
            scrollCancel();
        }
    }


    /**
     * Only the current page counts as shown, and the comparison is by reference.
     */
    @Override
    public boolean isShownPage(ISv2PageData pageData) {
        return pageData == rootRenderer().getCurrentPageData();
    }

    /**
     * Makes draw() update the current page and both neighbours on the next frame.
     */
    @Override
    public void setUpdateDataFlag() {
        bUpdateDataFlag = true;
    }
}

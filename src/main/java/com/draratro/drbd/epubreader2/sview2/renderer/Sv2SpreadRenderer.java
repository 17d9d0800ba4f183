package com.draratro.drbd.epubreader2.sview2.renderer;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.draratro.drbd.epubreader2.IEpubPageInfo;
import com.draratro.drbd.epubreader2.sview2.IDogEarVBO;
import com.draratro.drbd.epubreader2.sview2.ISv2PageData;
import com.draratro.drbd.epubreader2.sview2.ISv2RenderingInfo;
import com.draratro.drbd.epubreader2.sview2.MatrixHelper;
import com.draratro.drbd.epubreader2.sview2.area.ISv2Area;

import app.gl.GlTexture;
import app.gl.TextureSource;

/**
 * Spread page turner: the current spread is drawn in the middle with the spreads beside it,
 * offset by current_position_x, and one instance serves the four spread effects. Gesture methods
 * only queue runnables through rootRenderer().queueEvent; position and matrices change inside
 * those runnables and draw(). Matrix slots: 16 drawing, 48 scaling, 96 boundary work, 112/128/144
 * left/center/right spread.
 */
public class Sv2SpreadRenderer implements ISv2SpreadRenderer, ISv2SpreadSlideRenderer {

    private final Context mContext;
    private final IRootRenderer mRootRenderer;
    private final IViewportBoundary viewportBoundary = new ViewportBoundarySpreadSlide();
    private final IPositionInterpolator mPositionInterpolator;

    /**
     * Guards the init and release pair so that repeated calls do nothing.
     */
    private boolean bInitGLResources = false;
    /**
     * Each 16-float slot sits at the offset listed in the class comment.
     */
    private final float[] mMatrix = new float[kMatrixCounts * 16];
    private IPageVBO[] mVbo;
    private TextureSource[] mTexture;
    private int[] mTexName;
    private IAreaVBO mAreaVbo;
    private IDrawWhitePageProgram mDrawWhitePageProgram;

    private boolean bUpdateDataFlag = false;
    private boolean bResetZoomAndScroll = false;
    private int mPageTransitionDirection = kGotoUnsettle;
    private long startTick = 0;

    private float current_base_x = 0.0f;
    private float current_base_y = 0.0f;
    private float current_position_x = 0.0f;
    private float current_position_y = 0.0f;

    private Sv2SpreadRenderer(Context context, IRootRenderer rootRenderer) {
        mContext = context;
        mRootRenderer = rootRenderer;
        mPositionInterpolator = AccDecPositionInterpolator.newInstance(context);
        initMatrix();
    }

    public static ISv2Renderer newInstance(Context context, IRootRenderer rootRenderer) {
        return new Sv2SpreadRenderer(context, rootRenderer);
    }

    private void initMatrix() {
        for (int i = 0; i < kMatrixCounts; i++) {
            Matrix.setIdentityM(mMatrix, i * 16);
        }
    }

    @Override
    public void initGLResources() {
        if (!bInitGLResources) {
            mVbo = new IPageVBO[kVboCounts];
            mTexture = new TextureSource[kVboCounts];
            mTexName = new int[kVboCounts];
            // The texture names are generated together here and deleted together in
            // releaseGLResources.
            GLES20.glGenTextures(mTexName.length, mTexName, 0);
            for (int i = 0; i < kVboCounts; i++) {
                mVbo[i] = new PageVBO();
                mTexture[i] = GlTexture.wrap(mTexName[i]);
            }
            mAreaVbo = new AreaVBO();
            mDrawWhitePageProgram = DrawWhitePageProgram.newInstance(mContext);
            // Matrices go back to identity whenever GL resources are created or dropped, so a new
            // context starts unzoomed.
            initMatrix();
            bInitGLResources = true;
        }
    }

    @Override
    public void releaseGLResources() {
        if (bInitGLResources) {
            bInitGLResources = false;
            GLES20.glDeleteTextures(mTexName.length, mTexName, 0);
            mVbo = null;
            mTexture = null;
            mTexName = null;
            mAreaVbo = null;
            mDrawWhitePageProgram = null;
            initMatrix();
        }
    }

    @Override
    public TextureSource[] texture() {
        return mTexture;
    }

    @Override
    public float[] matrix() {
        return mMatrix;
    }

    @Override
    public IPageVBO[] vbo() {
        return mVbo;
    }

    @Override
    public IAreaVBO areaVBO() {
        return mAreaVbo;
    }

    @Override
    public IDrawUtils drawUtils() {
        return mRootRenderer.drawUtils();
    }

    @Override
    public IDrawPageTextureProgram getDrawPageTextureProgram() {
        return mRootRenderer.getDrawPageTextureProgram();
    }

    @Override
    public IDrawWhitePageProgram getDrawWhitePageProgram() {
        return mDrawWhitePageProgram;
    }

    @Override
    public IDrawTapAreaProgram getDrawTapAreaProgram() {
        return mRootRenderer.getDrawTapAreaProgram();
    }

    @Override
    public IDrawDogEarProgram getDrawDogEarProgram() {
        return mRootRenderer.getDrawDogEarProgram();
    }

    @Override
    public IDogEarVBO getDogEarVBO() {
        return mRootRenderer.getDogEarVBO();
    }

    @Override
    public TextureSource getLeftDogEarTexture() {
        return mRootRenderer.getLeftDogEarTexture();
    }

    @Override
    public TextureSource getRightDogEarTexture() {
        return mRootRenderer.getRightDogEarTexture();
    }

    @Override
    public float[] getLinkColor() {
        return mRootRenderer.getLinkColor();
    }

    @Override
    public boolean checkAppFlags(int renderFlags) {
        return mRootRenderer.checkAppFlags(renderFlags);
    }

    /**
     * The spread shown on the left: the previous one for left-to-right content, the next one for
     * right-to-left.
     */
    @Override
    public ISpreadPage leftPage(ISpreadPage page) {
        if (page == null) {
            return null;
        }
        // Content direction 0 is left-to-right.
        return getContentDirection() == 0 ? page.prev() : page.next();
    }

    @Override
    public ISpreadPage rightPage(ISpreadPage page) {
        if (page == null) {
            return null;
        }
        return getContentDirection() == 0 ? page.next() : page.prev();
    }

    /**
     * Stores (x, y) as the current position, clamped to the current spread's viewport boundary,
     * measured in the space of the scaling times the drawing matrix.
     */
    @Override
    public void checkBoundary(float x, float y) {
        ISpreadPage spreadPage = mRootRenderer.getCurrentSpreadPage();
        if (spreadPage == null || !spreadPage.isValid()) {
            return;
        }
        float[] bounds = {0.0f, 0.0f, 0.0f, 0.0f};
        // The product goes into the boundary work slot so that the drawing slots are left
        // untouched.
        Matrix.multiplyMM(mMatrix, kBoundaryWork, mMatrix, kScalingMatrix, mMatrix, kDrawingMatrix);
        // If no boundary can be calculated, the position stays as it was.
        if (MatrixHelper.calcViewportBoundary(bounds, 0, mMatrix, kBoundaryWork)) {
            viewportBoundary.boundaryCheck(mRootRenderer, bounds, 0, spreadPage.getWidth(), spreadPage.getHeight(), x, y, new IViewportBoundary.IBoundaryCheckCallback() {
                @Override
                public void onResult(float dx, float dy) {
                    current_position_x = dx;
                    current_position_y = dy;
                }
            });
        }
    }

    /**
     * After a shift, the spread two steps behind the new current one is cleaned up: the next ones
     * for a backward shift (2), the previous ones otherwise.
     */
    @Override
    public void cleanUpPageData(int pageKey) {
        ISpreadPage spreadPage = mRootRenderer.getCurrentSpreadPage();
        if (spreadPage == null) {
            return;
        }
        // Example: spreads A B C D with B current after a backward shift; D, two steps next, is
        // cleaned up.
        ISpreadPage old = (pageKey == 2) ? spreadPage.next() : spreadPage.prev();
        if (old != null) {
            old = (pageKey == 2) ? old.next() : old.prev();
            if (old != null) {
                old.cleanup();
            }
        }
        bUpdateDataFlag = true;
    }

    private float gap() {
        // Dividing by the scale keeps the gap at 0.02 on screen at any zoom; scale 2 gives 0.01 in
        // content units.
        return 0.02f / mMatrix[kScalingMatrix];
    }

    /** Distance between the centres of two neighbouring spreads. */
    private float distance(ISpreadPage a, ISpreadPage b) {
        // Example: widths 1.0 and 1.2 at scale 1 give 0.5 + 0.6 + 0.02 = 1.12.
        return a.getWidth() / 2.0f + b.getWidth() / 2.0f + gap();
    }

    private final Runnable mSetBaseRunnable = new Runnable() {
        @Override
        public void run() {
            // A touch during an animation jumps straight to its final position, then turns the
            // spread if that position is past half.
            if (!mPositionInterpolator.isCompleted()) {
                mPositionInterpolator.getPosition(Long.MAX_VALUE, new IPositionInterpolator.IResult() {
                    @Override
                    public void onPosition(float x, float y, float startX, float startY, float goalX, float goalY) {
                        current_position_x = x;
                        current_position_y = y;
                    }
                });
                adjustPagePosition();
            }
            // Later scroll deltas are measured from this base.
            current_base_x = current_position_x;
            current_base_y = current_position_y;
            // The direction stays unsettled until a scroll moves clearly to one side.
            mPageTransitionDirection = kGotoUnsettle;
            mRootRenderer.requestRender();
        }
    };

    private class ScrollRunnable implements Runnable {
        private final float mdx;
        private final float mdy;

        ScrollRunnable(float dx, float dy) {
            mdx = dx;
            mdy = dy;
        }

        @Override
        public void run() {
            // Only the first scroll beyond ±0.0001 fixes the direction; later scrolls that way do
            // not change it.
            if (mPageTransitionDirection == kGotoUnsettle) {
                if (mdx > 0.0001f) {
                    mPageTransitionDirection = kGotoRight;
                } else if (mdx < -0.0001f) {
                    mPageTransitionDirection = kGotoLeft;
                }
            }
            // y is subtracted because gesture y and drawing y run opposite ways.
            checkBoundary(current_base_x + getViewportWidth() * mdx, current_base_y - getViewportHeight() * mdy);
            mRootRenderer.requestRender();
        }
    }

    private final Runnable mAdjustPagePositionRunnable = new Runnable() {
        @Override
        public void run() {
            adjustPagePosition();
        }
    };

    /**
     * Turns to the neighbouring spread once the current one has moved more than half its width
     * off centre; the callback then re-centres on the new current spread.
     */
    private void adjustPagePosition() {
        ISpreadPage spreadPage = mRootRenderer.getCurrentSpreadPage();
        if (spreadPage == null) {
            return;
        }
        float half = spreadPage.getWidth() / 2.0f;
        // Example: width 2 gives half 1. At x below -1 the spread on the right becomes current,
        // which is forward for left-to-right content.
        if (current_position_x < -half) {
            mRootRenderer.shiftSpreadPage(getContentDirection() == 0 ? ISv2RenderingInfo.kForward : ISv2RenderingInfo.kBackward, mShiftCallback);
        } else if (current_position_x > half) {
            mRootRenderer.shiftSpreadPage(getContentDirection() == 0 ? ISv2RenderingInfo.kBackward : ISv2RenderingInfo.kForward, mShiftCallback);
        }
        mRootRenderer.requestRender();
    }

    private final ISv2RenderingInfo.IShiftCallback mShiftCallback = new ISv2RenderingInfo.IShiftCallback() {
        @Override
        public void onCompleted(int reason) {
            // Reason 0 means no shift took place. Otherwise the new current spread sits at the
            // centre, so position and base start again from zero.
            if (reason != 0) {
                current_position_x = 0.0f;
                current_position_y = 0.0f;
                current_base_x = 0.0f;
                current_base_y = 0.0f;
                cleanUpPageData(reason);
            }
        }
    };

    /**
     * Animates toward the right spread (kShiftLeft: the content moves left), the left spread
     * (kShiftRight) or back to the centre (kShiftCancel). With no spread on that side, the page
     * turn is reported as refused and the content returns to the centre.
     */
    private void scrollTo(@ShiftDirection int shiftTo) {
        ISpreadPage spreadPage = mRootRenderer.getCurrentSpreadPage();
        float x = 0.0f;
        if (spreadPage != null) {
            if (shiftTo == kShiftLeft) {
                ISpreadPage right = rightPage(spreadPage);
                if (right != null) {
                    // The goal is negative so that the right spread slides into the centre.
                    x = -distance(spreadPage, right);
                } else {
                    // x stays 0, so the content animates back to the centre.
                    mRootRenderer.onPageTurnCompleted(getContentDirection() == 0 ? ISv2RenderingInfo.kPageTurnNoNextPage : ISv2RenderingInfo.kPageTurnNoPrevPage);
                }
            } else if (shiftTo == kShiftRight) {
                ISpreadPage left = leftPage(spreadPage);
                if (left != null) {
                    x = distance(left, spreadPage);
                } else {
                    mRootRenderer.onPageTurnCompleted(getContentDirection() == 0 ? ISv2RenderingInfo.kPageTurnNoPrevPage : ISv2RenderingInfo.kPageTurnNoNextPage);
                }
            }
        }
        float[] start = {current_position_x, current_position_y};
        float[] goal = {x, current_position_y};
        // 100 ticks per screen unit. For example, moving 1.12 from 0 takes 112 ticks, and a zero
        // distance takes 0.
        long duration = Math.round(Math.abs(x - current_position_x) * 100.0f);
        // draw() passes ticks elapsed since this value to the interpolator.
        startTick = mRootRenderer.getCurrentTick();
        mPositionInterpolator.setInitialPosition(start, goal, duration);
        mRootRenderer.requestRender();
    }

    private void queueScroll(final int shiftTo) {
        mRootRenderer.queueEvent(new Runnable() {
            @Override
            public void run() {
                scrollTo(shiftTo);
            }
        });
    }

    /** A slow release past ±0.15 turns the spread; otherwise it snaps back. */
    private void staticShift() {
        // Measured in screen units of current_position_x.
        final float threshold = 0.15f;
        if (current_position_x > threshold) {
            queueScroll(kShiftRight);
        } else if (current_position_x < -threshold) {
            queueScroll(kShiftLeft);
        } else {
            queueScroll(kShiftCancel);
        }
    }

    @Override
    public boolean onDown(float x, float y) {
        mRootRenderer.queueEvent(mSetBaseRunnable);
        return true;
    }

    @Override
    public boolean onScroll(float distanceX, float distanceY) {
        // Drags are ignored while an animation runs, so they cannot fight it.
        if (!mPositionInterpolator.isCompleted()) {
            return true;
        }
        // Dividing by the scale turns the drag into content units.
        float scale = mMatrix[kScalingMatrix];
        mRootRenderer.queueEvent(new ScrollRunnable(distanceX / scale, distanceY / scale));
        return true;
    }

    @Override
    public boolean onScrollUp(float x, float y) {
        staticShift();
        mRootRenderer.requestRender();
        return true;
    }

    @Override
    public boolean onFling(float distanceX, float distanceY, float velocityX, float velocityY) {
        if (!mPositionInterpolator.isCompleted()) {
            return true;
        }
        // This is the same as |velocityX| > 0.3. The spread turns only when the velocity and the
        // drag point the same way.
        if (velocityX * velocityX > 0.09f) {
            if (velocityX > 0.0f && distanceX > 0.0f) {
                queueScroll(kShiftRight);
            } else if (velocityX < 0.0f && distanceX < 0.0f) {
                queueScroll(kShiftLeft);
            } else {
                queueScroll(kShiftCancel);
            }
        } else {
            staticShift();
        }
        mRootRenderer.requestRender();
        return true;
    }

    @Override
    public void nextPosition(int direction) {
        boolean ltr = getContentDirection() == 0;
        if (direction == kPositionForward) {
            queueScroll(ltr ? kShiftLeft : kShiftRight);
        } else {
            queueScroll(ltr ? kShiftRight : kShiftLeft);
        }
    }

    @Override
    public boolean onTap(float x, float y, ISv2Area.ITapCallback callback) {
        ISpreadPage spreadPage = mRootRenderer.getCurrentSpreadPage();
        return spreadPage != null && spreadPage.onTap(this, x, y, callback);
    }

    @Override
    public boolean onDoubleTap(float x, float y) {
        return false;
    }

    @Override
    public boolean onScaleBegin(float x, float y, float scaleFactor) {
        return false;
    }

    @Override
    public boolean onScale(float x, float y, float scaleFactor) {
        return false;
    }

    @Override
    public boolean onScaleEnd(float x, float y, float scaleFactor) {
        return false;
    }

    @Override
    public void resetZoomAndScroll() {
        mRootRenderer.queueEvent(new Runnable() {
            @Override
            public void run() {
                bResetZoomAndScroll = true;
                mRootRenderer.requestRender();
            }
        });
    }

    @Override
    public void setUpdateDataFlag() {
        bUpdateDataFlag = true;
    }

    private boolean updateSpread(ISpreadPage spreadPage) {
        if (spreadPage != null && (bUpdateDataFlag || !spreadPage.isValid())) {
            return spreadPage.update(this);
        }
        return false;
    }

    @Override
    public void draw() {
        if (!mPositionInterpolator.isCompleted()) {
            // When getPosition returns true, adjustPagePosition runs as a queued event and not
            // inside this draw.
            if (mPositionInterpolator.getPosition(mRootRenderer.getFrameTick() - startTick, new IPositionInterpolator.IResult() {
                @Override
                public void onPosition(float x, float y, float startX, float startY, float goalX, float goalY) {
                    current_position_x = x;
                    current_position_y = y;
                }
            })) {
                mRootRenderer.queueEvent(mAdjustPagePositionRunnable);
            }
            // Frames keep being requested until the interpolator completes.
            mRootRenderer.requestRender();
        }

        ISpreadPage current = mRootRenderer.getCurrentSpreadPage();
        if (current == null) {
            return;
        }
        ISpreadPage left = leftPage(current);
        ISpreadPage right = rightPage(current);

        if (updateSpread(current)) {
            mRootRenderer.currentPageUpdated();
        }
        updateSpread(left);
        updateSpread(right);
        // Cleared only after the current spread and both neighbours have had the chance to update.
        bUpdateDataFlag = false;

        if (bResetZoomAndScroll) {
            // The reset waits until the screen width is known, requesting frames until then.
            if (getScreenWidth() > 0f) {
                Matrix.setIdentityM(mMatrix, kScalingMatrix);
                Matrix.setIdentityM(mMatrix, kDrawingMatrix);
                current_position_x = 0.0f;
                current_position_y = 0.0f;
                bResetZoomAndScroll = false;
            } else {
                mRootRenderer.requestRender();
            }
        }

        // Frame updates happen only when the spread is within 0.1 of the centre (squared distance
        // below 0.01).
        if (current.isValid() && current_position_x * current_position_x + current_position_y * current_position_y < 0.01f) {
            if (current.updateFrame(mRootRenderer.getFrameTick())) {
                mRootRenderer.requestRender();
            }
        }

        // Each spread below copies this product and adds its own offset.
        Matrix.multiplyMM(mMatrix, kDrawingWork, mMatrix, kScalingMatrix, mMatrix, kDrawingMatrix);

        System.arraycopy(mMatrix, kDrawingWork, mMatrix, kCenterMatrix, 16);
        Matrix.translateM(mMatrix, kCenterMatrix, current_position_x, current_position_y, 0.0f);
        current.draw(this, kCenterMatrix, kCL, kCR, true);

        if (left != null) {
            System.arraycopy(mMatrix, kDrawingWork, mMatrix, kLeftMatrix, 16);
            Matrix.translateM(mMatrix, kLeftMatrix, current_position_x - distance(left, current), current_position_y, 0.0f);
            left.draw(this, kLeftMatrix, kLL, kLR, false);
        }
        if (right != null) {
            System.arraycopy(mMatrix, kDrawingWork, mMatrix, kRightMatrix, 16);
            Matrix.translateM(mMatrix, kRightMatrix, current_position_x + distance(current, right), current_position_y, 0.0f);
            right.draw(this, kRightMatrix, kRL, kRR, false);
        }
    }

    @Override
    public boolean isShownPage(ISv2PageData pageData) {
        ISpreadPage spreadPage = mRootRenderer.getCurrentSpreadPage();
        return spreadPage != null && spreadPage.hasPageData(pageData);
    }

    @Override
    public IEpubPageInfo makeEpubPageInfo(ISv2PageData pageData) {
        return new EpubPageInfoSpreadSlide(pageData);
    }

    @Override
    public int getPageTransitionDirection() {
        return mPageTransitionDirection;
    }

    @Override
    public int getContentDirection() {
        return mRootRenderer.getContentDirection();
    }

    @Override
    public float getScaleFactor() {
        return mMatrix[kScalingMatrix];
    }

    @Override
    public float getViewportWidth() {
        return mRootRenderer.getViewportWidth();
    }

    @Override
    public float getViewportHeight() {
        return mRootRenderer.getViewportHeight();
    }

    @Override
    public float getScreenWidth() {
        return mRootRenderer.getScreenWidth();
    }

    @Override
    public float getScreenHeight() {
        return mRootRenderer.getScreenHeight();
    }
}

/*
 * Renders a vertical strip of page images with OpenGL ES 2.0. It keeps five consecutive pages (two
 * before, the current one and two after) in the slot array mPageDataSet, and draws each page as
 * one or more textures stacked above and below the current position. Gesture callbacks mostly wrap
 * their work in Runnables handed to mRootRenderer.queueEvent, so matrix and position state changes
 * where draw() runs; draw() steps the position interpolator, which feeds ScrollAbsRunnable, then
 * refreshes page data and calls drawImpl. When mCurrent_position_y passes beyond the current
 * page's half height, shiftPageData rotates the slots, loads the newly exposed neighbour and
 * rebases the position into the new page's frame. The scroll position is reported to
 * Sv2WebtoonUniqueDataBridge as a per-page fraction, and the bridge's answer sets mOutOfRange,
 * which refuses scrolling past the content ends and triggers onPageTurnCompleted.
 */
package com.draratro.drbd.epubreader2.sview2.renderer;

import com.draratro.drbd.epubreader2.sview.CFIUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import app.gl.GlTexture;
import app.gl.TextureSource;

import com.draratro.drbd.epubreader2.IEpubPageInfo;
import com.draratro.drbd.epubreader2.sview2.BitmapPool;
import com.draratro.drbd.epubreader2.sview2.ISv2PageData;
import com.draratro.drbd.epubreader2.sview2.MatrixHelper;
import com.draratro.drbd.epubreader2.sview2.Sv2WebtoonUniqueDataBridge;
import com.draratro.drbd.epubreader2.sview2.area.ISv2Area;

import java.util.concurrent.ConcurrentLinkedDeque;

public class Sv2WebtoonRenderer implements ISv2OmfVerticalRenderer {

    //////////////////////////////////////////////////////////////////////////////////////////////
    // マトリクス配列の要素数
    //////////////////////////////////////////////////////////////////////////////////////////////
    static private final int kMatrixCounts = 11;

    /**
     * Upper bound on the total zoom, which ScaleRunnable takes as the product of element 0 of the
     * drawing matrix and element 0 of the scaling matrix.
     */
    static private final float maxScale = 4.0f;
    /**
     * When zoomed, onFling starts an inertial scroll only if velocityY squared times 0.64 plus
     * velocityX squared exceeds this value.
     */
    static private final float kZoomScrollThreshold = 1.0f;
    static private final float kMargin = 0;

    //////////////////////////////////////////////////////////////////////////////////////////////
    // 変換マトリクスのインデックス
    //////////////////////////////////////////////////////////////////////////////////////////////
    static private final int kDrawingMatrix = 0;
    /**
     * Float offset in mMatrix of the zoom matrix. Its element 0 is read as the current zoom factor
     * by getScaleFactor, onScroll, onFling and DoubleTapRunnable. Every offset here is a multiple
     * of 16, from 0 to 160, so the kMatrixCounts matrices fill mMatrix exactly.
     */
    static private final int kScalingMatrix = 32;

    /**
     * Holds the scaling matrix times the drawing matrix. drawImpl rebuilds it each frame and
     * drawTexture copies it into a page's display matrix before translating that copy.
     */
    static private final int kDrawingWork = 16;
    /**
     * Scratch copy of the scaling matrix. ScaleRunnable translates it to the pivot and then writes
     * the scaled result back into kScalingMatrix.
     */
    static private final int kScalingWork = 48;
    /**
     * hitTest reuses this slot for the inverse of a page's display matrix, so the value here only
     * lasts until the next inversion.
     */
    static private final int kDrawingInvert = 64;           // タッチ位置計算用逆マトリクス

    /**
     * checkBoundary fills this slot with the scaling matrix times the drawing matrix before asking
     * MatrixHelper for the visible bounds.
     */
    static private final int kBoundaryWork = 160;           // 境界判定用行列

    /**
     * drawTexture overwrites these five slots every frame, and hitTest inverts them, so a tap is
     * tested against the placement of the last drawn frame.
     */
    static private final int kPrev2Matrix = 80;                 // prev2用の表示用マトリクス
    static private final int kPrev1Matrix = 96;                 // prev1用の表示用マトリクス
    static private final int kCurMatrix = 112;                  // cur用の表示用マトリクス
    static private final int kNext1Matrix = 128;                // next1用の表示用マトリクス
    static private final int kNext2Matrix = 144;                // next2用の表示用マトリクス

    /**
     * These equal the option values passed to updatePageData: 0 rebuilds all slots, 1 rotates them
     * forward and 2 rotates them backward.
     */
    final int UPDATE_ALL = 0;
    final int UPDATE_FORWARD = 1;
    final int UPDATE_BACKWORD = 2;

    //////////////////////////////////////////////////////////////////////////////////////////////
    // 表示領域外へのスクロール
    //////////////////////////////////////////////////////////////////////////////////////////////
    private final int OUT_OF_RANGE_NONE = 0;
    /**
     * Set when the bridge reports the content end, or by alignWithTheEdge. While it is set, any
     * scroll request with a Y value of 0 or less is refused and reported as code 2 through
     * onPageTurnCompleted.
     */
    private final int OUT_OF_RANGE_FORWARD = 1;
    /**
     * Set when the bridge reports the content top. While it is set, requests with a Y value of 0
     * or more are refused and reported as code 3.
     */
    private final int OUT_OF_RANGE_BACKWARD = 2;

    // Scroll速度調整
    private long mDurationPerPage = 500L;
    /**
     * scrollTo multiplies mDurationPerPage by the travel in viewport heights and clamps the result
     * between mMinDuration and mMaxDuration. init replaces all three with the root renderer's
     * values.
     */
    private long mMinDuration = 500L;
    private long mMaxDuration = 1000L;
    /**
     * Cap, in viewport heights, on the distance of one velocity or key scroll in scrollTo.
     */
    private float mMaxScrollDistance = 2.5f;
    /**
     * Distance in viewport heights that scrollTo uses when no movement since onDown is counted, as
     * for nextPosition.
     */
    private float mDistanceForVolumeKey = 0.67f;
    /**
     * Set by scrollTo. draw() clears it and calls onPageTurnCompleted(1) on the first frame after
     * the interpolator has completed.
     */
    private boolean mScrollingInProgress = false;

    /**
     * ScrollWithVelocity requests from scrollUp and scrollDown wait here. They are added by
     * gesture callbacks and taken out by mScrollRequest, which checkScrollRequestQueue queues
     * through the root renderer, hence the concurrent deque.
     */
    private final ConcurrentLinkedDeque<Runnable> mScrollRequestQueue;
    /**
     * Runs at most one queued request per call, and only when the interpolator has completed, so a
     * new scroll never replaces one in flight. checkScrollRequestQueue queues this again on each
     * drawn frame while requests remain.
     */
    private final Runnable mScrollRequest = new Runnable(){
        public void run() {
            if ( !mScrollRequestQueue.isEmpty() ) {
                if ( mPositionInterpolator.isCompleted() ) {
                    Runnable scrollRequest = mScrollRequestQueue.poll();
                    if (scrollRequest != null) {
                        scrollRequest.run();
                    }
                }
            }
        }
    };
    /**
     * Pan position of the current page in model units. drawImpl translates the current page's
     * centre by it, and the neighbours are placed relative to its Y.
     */
    private float mCurrent_position_x;
    private float mCurrent_position_y;
    /**
     * Position at the start of a drag. mSetBaseRunnable sets it on onDown and shiftPageData sets
     * it after rebasing; ScrollRunnable adds the drag offset to it.
     */
    private float mCurrent_base_x;
    private float mCurrent_base_y;

    /**
     * Flat store of kMatrixCounts 4x4 matrices in android.opengl.Matrix column-major layout,
     * addressed by the k* offsets.
     */
    private final float[] mMatrix;
    /**
     * Holds one of the OUT_OF_RANGE_* values and gates scroll requests at the content ends.
     */
    private int mOutOfRange;
    /**
     * Lets a refused scroll at a content end report onPageTurnCompleted once. onDown sets it only
     * when the bridge says the view is at the top or end, nextPosition always sets it, and each
     * report clears it.
     */
    private boolean mCallbackAllowed;
    /**
     * Tick of the last animated frame in draw(). ScrollAbsRunnable subtracts mStartTick from it to
     * find how much of the animation has already run.
     */
    private long mLastFrameTick;
    private long lastDrawTick = 0;
    private float lastPosition = 0;

    /**
     * Five slots indexed by the PAGE_* constants. init creates the PageDataSet objects once;
     * updatePageData afterwards only permutes them, so each texture moves along with its page.
     */
    private PageDataSet mPageDataSet[];
    /**
     * Only asks for another frame when a pinch ends; mPinchFlag stays set until the next onDown.
     */
    private final Runnable mScaleEndRunnable = new Runnable() {
        public void run() {
            mRootRenderer.requestRender();
        }
    };
    private final int MAX_PAGE_NUM = 5;
    private final int PAGE_PREV2 = 0;
    private final int PAGE_PREV1 = 1;
    private final int PAGE_CUR = 2;
    private final int PAGE_NEXT1 = 3;
    private final int PAGE_NEXT2 = 4;
    private float mScreenHeight = 0;
    private float mScreenWidth = 0;
    /**
     * Builds textures for slots whose bitmap has not been loaded yet. onDown queues it after
     * cancelling an animation, and draw queues it when the interpolator's getPosition returns
     * true.
     */
    private final Runnable mLazyLoadingBitmapRunnable = new Runnable() {
        @Override
        public void run() {
            lazyLoadingBitmap();
        }
    };

    /**
     * Set by onScaleBegin and cleared by onDown. While it is set, onScroll and onFling do nothing.
     */
    private boolean mPinchFlag = false;

    /**
     * Queued by onDown, so that ScrollRunnable measures the drag from where the finger went down.
     */
    private final Runnable mSetBaseRunnable = new Runnable() {
        public void run() {
            mCurrent_base_x = mCurrent_position_x;
            mCurrent_base_y = mCurrent_position_y;
            mRootRenderer.requestRender();
        }
    };
    /**
     * Set through setUpdateDataFlag. updatePageData does nothing unless this is set or the current
     * slot has no page data, and it clears the flag after running.
     */
    private boolean bUpdateDataFlag = false;

    private final IPositionInterpolator mPositionInterpolator;
    /**
     * Tick at which the current interpolation started. draw passes the ticks elapsed since then to
     * getPosition.
     */
    private long mStartTick = 0;
    /**
     * Bridge absolute position captured at onDown. scrollTo subtracts it from the position at
     * scroll time, but only when both bOnDownOccurred and bOnFlingOccured are set.
     */
    private float mOnDownPosition = 0;
    private boolean bOnDownOccurred = false;
    private boolean bOnFlingOccured = false;
    private final IViewportBoundary mViewportBoundary;
    /**
     * Drag offset already consumed by a page shift during the current drag. ScrollRunnable
     * subtracts it because the base was rebased at the shift; onDown resets it to 0.
     */
    private float mMovedLengthY;
    /**
     * When set, the next draw in which the current page has a VBO of non-zero width calls
     * showCurrentPageTop and clears the flag. Until then draw keeps requesting frames.
     */
    private boolean bResetZoomAndScroll = false;

    private final Runnable mResetZoomAndScroll = new Runnable() {
        public void run() {
            Sv2WebtoonUniqueDataBridge.getInstance().setScaleFactor(1.0f);
            bResetZoomAndScroll = true;
            mRootRenderer.requestRender();
        }
    };
    /**
     * One VBO shared by all tap areas. drawAreaTexture refills it for each area right before
     * drawing.
     */
    private final IAreaVBO mVboArea;

    /**
     * init replaces this with the root renderer's value. scrollTo multiplies the fling Y velocity
     * by it.
     */
    private float mVelocityAdjust = 0.5f;              // フリックでスクロールする時の調整率
    private final Context mContext;
    private final IRootRenderer mRootRenderer;
    // コンストラクタ
    private Sv2WebtoonRenderer(Context context, IRootRenderer rootRenderer) {
        // Each matrix needs 16 floats. mRootRenderer is assigned before init runs, because init
        // reads the scroll tuning from it.
        mMatrix = new float[kMatrixCounts * 16];
        mViewportBoundary = new ViewportBoundaryOmfVertical();
        mScrollRequestQueue = new ConcurrentLinkedDeque<>();

        mContext = context;
        mRootRenderer = rootRenderer;

        mPositionInterpolator = AccDecPositionInterpolator.newInstance(mContext);

        mVboArea = new AreaVBO();
        init();
    }

    static public Sv2WebtoonRenderer newInstance(Context context, IRootRenderer rootRenderer) {
        return new Sv2WebtoonRenderer(context, rootRenderer);
    }

    /// ページ・ユニットの情報保持
    public class PageDataSet {
        ISv2PageData mPageData = null;                        // ページ・ユニット
        int mTextureCount = 0;                              // テクスチャ数
        TextureSource[] mTextures = null;
        int[] mTextureIds = null;                           // テクスチャID
        /**
         * With a single texture, mVbos[0] and mTextureRects[0] are the same objects as mWholeVbo
         * and mWholeRect.
         */
        IPageVBO mWholeVbo = null;                            // ページ全体のVBO
        IPageVBO[] mVbos = null;                              // 各テクスチャごとのVBO
        RectF mWholeRect = new RectF();                     // ページ全体のレクト
        RectF[] mTextureRects = null;                       // 各テクスチャごとのレクト
        Size mWholeSize = null;                             // ページ全体のサイズ
        Size[] mSizes = null;                               // 各テクスチャごとのサイズ
        /**
         * Becomes true only after setupTexture has run for the slot's current page. drawImpl skips
         * slots where it is false, and lazyLoadingBitmap retries them.
         */
        Boolean mValid = Boolean.FALSE;                     // ビットマップロード済みか

        /**
         * Deletes the GL textures named in mTextureIds. On a fresh slot mTextureCount is 0, so the
         * loop never touches the still-null id array.
         */
        public void purgeTextures() {
            for (int i = 0; i < mTextureCount; i++) {
                GLES20.glDeleteTextures(mTextureIds.length, mTextureIds, 0);
            }
        }

        /**
         * Splits a bitmap taller than the GL maximum texture size into horizontal strips, one
         * texture each, then rebuilds the VBOs. Example: a height of 5000 with a maximum of 2048
         * gives 2 + 1 = 3 strips of 2048, 2048 and 904 rows.
         */
        public void setupTexture(Bitmap tex, int filter) {
            // The slot's old textures are freed first, because new ids are generated for the new
            // bitmap.
            purgeTextures();

            int totalHeight = tex.getHeight();
            int totalWidth = tex.getWidth();
            int maxTextureSize = BitmapPool.getInstance().getMaxTextureSize();
            // Ceiling division: a remainder adds one more strip.
            mTextureCount = totalHeight / maxTextureSize + (totalHeight % maxTextureSize == 0 ? 0 : 1);

            mTextureIds = new int[mTextureCount];
            mTextures = new GlTexture[mTextureCount];
            mTextureRects = new RectF[mTextureCount];
            mWholeSize = new Size((float) totalWidth, (float) totalHeight);
            mSizes = new Size[mTextureCount];
            GLES20.glGenTextures(mTextureCount, mTextureIds, 0);

            for (int i = 0; i < mTextureCount; i++) {
                mTextures[i] = GlTexture.wrap(mTextureIds[i]);
            }

            // A single texture takes the bitmap itself, with no sub-bitmap copy.
            if (mTextureCount == 1) {
                mTextures[0].setBitmap(tex, filter, filter);
                mSizes[0] = new Size((float) totalWidth, (float) totalHeight);
            } else {
                int vy = 0;
                int h;
                for (int i = 0; i < mTextureCount; i++) {
                    if (i != mTextureCount - 1) {
                        h = maxTextureSize;
                    } else {
                        // The last strip takes whatever rows remain, so the strip heights sum to
                        // totalHeight.
                        h = totalHeight - vy;
                    }
                    // Each strip is copied out of the source as its own bitmap and recycled right
                    // after setBitmap. The source bitmap itself is not recycled here.
                    Bitmap bm = Bitmap.createBitmap(tex, 0, vy, totalWidth, h);
                    mTextures[i].setBitmap(bm, filter, filter);
                    bm.recycle();
                    mSizes[i] = new Size((float) totalWidth, (float) h);
                    vy += h;
                }
            }
            setupVBO();
        }

        /**
         * Builds the whole-page VBO, then one VBO per strip, stacked downward from the page top so
         * that the strips meet. It relies on setupTexture having filled mSizes and mTextureRects.
         */
        public void setupVBO() {
            // 全体とテクスチャごとのVBOを作成
            calcPageRect(mWholeRect, mWholeSize.width(), mWholeSize.height());
            mWholeVbo = new PageVBO();
            mWholeVbo.setPageRect(mWholeRect, mWholeSize.width(), mWholeSize.height());

            mVbos = new PageVBO[mTextureCount];
            if (mTextureCount == 1) {
                mTextureRects[0] = mWholeRect;
                mVbos[0] = mWholeVbo;
                return;
            }

            // All strips share the page width, so calcPageRect gives each the same x extent. Only
            // the vertical extent is rebased, and vtop moves down by each strip's model height.
            float vtop = mWholeRect.top;
            for (int i = 0; i < mTextureCount; i++) {
                mTextureRects[i] = new RectF();
                calcPageRect(mTextureRects[i], mSizes[i].width(), mSizes[i].height());

                float modelHeight = Math.abs(mTextureRects[i].height());
                mTextureRects[i].top = vtop;
                // Model Y grows upward, so a strip's bottom lies below its top.
                mTextureRects[i].bottom = vtop - modelHeight;
                mVbos[i] = new PageVBO();
                mVbos[i].setPageRect(mTextureRects[i], mSizes[i].width(), mSizes[i].height());
                vtop -= mVbos[i].getModelHeight();
            }
        }
    }

    /// ピンチ用Runnable
    public class ScaleRunnable implements Runnable {
        private final float scale;
        private final float pX;
        private final float pY;

        /**
         * pX and pY are mapped by cvtFocusX and cvtFocusY, which compute width * x - 1 and 1 -
         * height * y.
         */
        public ScaleRunnable(float s, float px, float py) {
            scale = s;
            pX = px;
            pY = py;
        }

        /**
         * Maps the focus point back through the inverse of the combined matrix to get the pivot in
         * model space. It clamps the pivot so the zoomed view stays inside -1 to 1, then scales
         * the zoom matrix about that pivot. It ends with the X bounds check.
         */
        public void run() {
            float[] focusVector = {
                    cvtFocusX(pX), cvtFocusY(pY), 0.0f, 1.0f,
                    0.0f, 0.0f, 0.0f, 1.0f
            };
            Matrix.multiplyMM(mMatrix, kDrawingWork, mMatrix, kDrawingMatrix, mMatrix, kScalingMatrix);
            Matrix.invertM(mMatrix, kDrawingInvert, mMatrix, kDrawingWork);
            // The result is written to focusVector[4..7]; the input w of 1 makes the vector a
            // point.
            Matrix.multiplyMV(focusVector, 4, mMatrix, kDrawingInvert, focusVector, 0);

            float pivot_x = focusVector[4];
            float pivot_y = focusVector[5];
            float toScale = scale;
            // Element 0 of each matrix is its X scale, so the product of the two is the total
            // zoom.
            float currentTotalScale = mMatrix[kDrawingMatrix] * mMatrix[kScalingMatrix];
            float nextScale = currentTotalScale * toScale;

            // A result of 1 or less snaps the zoom matrix back to identity, so the page is never
            // shown smaller than its fitted size.
            if (nextScale > 1.0f) {
                // Example: a current total of 2 with a pinch scale of 3 would give 6, which is
                // above 4, so toScale becomes 4 / 2 = 2.
                toScale = (nextScale > maxScale) ? (maxScale / (mMatrix[kDrawingMatrix] * mMatrix[kScalingMatrix])) : toScale;

                // The pivot clamp uses nextScale, which is computed before the maxScale limit.
                // With nextScale 2, the pivot is held between -0.5 and 0.5.
                if (pivot_x > 1.0f - 1.0f / nextScale) pivot_x = 1.0f - 1.0f / nextScale;
                if (pivot_x < -1.0f + 1.0f / nextScale) pivot_x = -1.0f + 1.0f / nextScale;
                if (pivot_y > 1.0f - 1.0f / nextScale) pivot_y = 1.0f - 1.0f / nextScale;
                if (pivot_y < -1.0f + 1.0f / nextScale) pivot_y = -1.0f + 1.0f / nextScale;

                // To scale about the pivot, the zoom matrix is copied, translated to the pivot,
                // scaled back into kScalingMatrix and then translated back.
                System.arraycopy(mMatrix, kScalingMatrix, mMatrix, kScalingWork, 16);
                Matrix.translateM(mMatrix, kScalingWork, pivot_x, pivot_y, 0.0f);
                Matrix.scaleM(mMatrix, kScalingMatrix, mMatrix, kScalingWork, toScale, toScale, 1.0f);
                Matrix.translateM(mMatrix, kScalingMatrix, -pivot_x, -pivot_y, 0.0f);

                // The bridge receives the total zoom after clamping.
                Sv2WebtoonUniqueDataBridge.getInstance().setScaleFactor(currentTotalScale * toScale);
            } else {
                Matrix.setIdentityM(mMatrix, kScalingMatrix);
                Sv2WebtoonUniqueDataBridge.getInstance().setScaleFactor(1.0f);
            }

            // checkBoundary then pulls X back inside the page's horizontal limits for the new
            // zoom.
            checkBoundary();
            mRootRenderer.requestRender();
        }
    }

    /// ダブルタップ用Runnable
    public class DoubleTapRunnable implements Runnable {
        /**
         * The double-tap zoom always pivots on the model origin.
         */
        private final float mPivotX = 0;
        private final float mPivotY = 0;
        public DoubleTapRunnable(float x, float y) {
            ;
        }

        /**
         * Toggles the zoom: exactly 1 in element 0 of the zoom matrix means unzoomed and leads to
         * 2x. Any other level, including 1.5 left by a pinch, resets to 1.
         */
        public void run() {
            Sv2WebtoonUniqueDataBridge bridge = Sv2WebtoonUniqueDataBridge.getInstance();
            float scale = (mMatrix[kScalingMatrix] == 1.0f) ? 2.0f : 1.0f;

            if (scale != 1.0f) {
                Matrix.setIdentityM(mMatrix, kScalingMatrix);
                Matrix.translateM(mMatrix, kScalingMatrix, mPivotX, mPivotY, 0.0f);
                Matrix.scaleM(mMatrix, kScalingMatrix, scale, scale, 1.0f);
                Matrix.translateM(mMatrix, kScalingMatrix, -mPivotX, -mPivotY, 0.0f);
                bridge.setScaleFactor(scale);
            } else {
                Matrix.setIdentityM(mMatrix, kScalingMatrix);
                bridge.setScaleFactor(1.0f);
            }
            // The zoom changes the outer frame margin, so the page fraction is recomputed and sent
            // to the bridge.
            updateAbsolutePositionY();
            mRootRenderer.requestRender();
        }
    }

    /// スクロールRunnable
    public class ScrollAbsRunnable implements Runnable {
        private final float mX;
        private final float mY;

        /**
         * Receives each interpolated position that draw() obtains from the interpolator.
         */
        public ScrollAbsRunnable(float posX, float posY) {
            mX = posX;
            mY = posY;
        }
        public void run() {

            // At a content end, a step that heads further out is refused. With
            // OUT_OF_RANGE_FORWARD a rising Y is refused, and with OUT_OF_RANGE_BACKWARD a falling
            // Y. The one-time callback reports the end reached.
            if ( (mOutOfRange == OUT_OF_RANGE_FORWARD  && mCurrent_position_y - mY <= 0)
                    || (mOutOfRange == OUT_OF_RANGE_BACKWARD && mCurrent_position_y - mY >= 0) ) {

                if (mCallbackAllowed) {
                    mRootRenderer.onPageTurnCompleted(mOutOfRange == OUT_OF_RANGE_FORWARD ? 2 : 3);
                    mCallbackAllowed = false;
                }
                return;
            }

            // Signed step since the previous frame; shiftPageData uses its sign to choose the
            // shift direction.
            float distance = mY - mCurrent_position_y;
            mCurrent_position_x = mX;
            mCurrent_position_y = mY;

            IPositionInterpolator interpolator = getInterpolator();


            // When the new position already lies outside the current page, drawImpl runs once
            // before the slots are rotated.
            if (checkIfNeedShift() != 0) {
                drawImpl();
            }

            //! [その他] スクロールUP/DOWN
            if (shiftPageData(distance, false) != 0 ) {

                // After a shift the position is rebased into the new page, so the interpolator
                // restarts from there with the distance it still had to go. Example: a run of 3.0
                // that started at 1.0 and reached 2.0 (before rebasing) restarts with 2.0 left,
                // keeping its direction.
                float remainingDistance = interpolator.getDistanceY() - Math.abs(mY - interpolator.getStartY());
                float startPositionY = mCurrent_position_y + (interpolator.isUpward() ? remainingDistance : -remainingDistance);
                float[] start = new float[]{mCurrent_position_x, mCurrent_position_y};
                float[] end = new float[]{mCurrent_position_x, startPositionY};

                // The remaining time is the original duration minus the elapsed ticks, floored at
                // 300. For example, a 1000 duration with 800 elapsed gives 200, raised to 300.
                long duration = (interpolator.getDuration() - (mLastFrameTick - mStartTick));
                duration = (duration < 300L ? 300L : duration);
                mStartTick = mRootRenderer.getCurrentTick();
                Sv2WebtoonUniqueDataBridge.getInstance();
                interpolator.setInitialPosition(start, end, duration, Sv2WebtoonUniqueDataBridge.getInstance().getAbsolutePosition(false));
            }
            // If the bridge rejects the position, updateAbsolutePositionY has already snapped it
            // through alignWithTheEdge. The animation is then cancelled and any missing bitmaps
            // are loaded.
            if (!updateAbsolutePositionY()) {
                interpolator.cancel();
                lazyLoadingBitmap();
            }
            mRootRenderer.requestRender();
        }
    }

    /// 慣性スクロールRunnable
    public class ZoomScrollerRunnable implements Runnable {

        private final float mVelocityX;
        private final float mVelocityY;

        /**
         * Velocities come straight from onFling. This runs only while zoomed, and only when the
         * weighted speed passes kZoomScrollThreshold.
         */
        public ZoomScrollerRunnable(float velocityX, float velocityY) {
            mVelocityX = velocityX;
            mVelocityY = velocityY;
        }

        /**
         * Inertial scroll while zoomed. Y moves by a third of the velocity, capped by the bridge's
         * remaining distance plus the outer frame margin, and X moves by a fifth, over a fixed 300
         * ticks. Example: velocityY 3 with 0.5 descentable gives dy 0.99, capped to 0.5, so Y ends
         * 0.5 lower.
         */
        public void run() {
            ISv2PageData pageData = (mPageDataSet[PAGE_CUR] != null) ? mPageDataSet[PAGE_CUR].mPageData : null;

            if (pageData == null) {
                return;
            }

            float[] start = new float[]{mCurrent_position_x, mCurrent_position_y};
            float[] end = new float[]{mCurrent_position_x, mCurrent_position_y};

            Sv2WebtoonUniqueDataBridge bridge = Sv2WebtoonUniqueDataBridge.getInstance();
            float margin = getOuterFrameHeight();
            float descentable = margin + Math.abs(bridge.getDescentableDistance(pageData.getPageIndex()));
            float ascendable = margin + Math.abs(bridge.getAscendableDistance(pageData.getPageIndex()));

            float dy = Math.abs(mVelocityY * 0.33f);

            // A positive velocity lowers Y and is limited by the descentable distance; a negative
            // one raises Y and is limited by the ascendable distance.
            if (mVelocityY > 0) {
                dy = dy > descentable ? descentable : dy;
                end[1] = mCurrent_position_y - dy;
            } else {
                dy = dy > ascendable ? ascendable : dy;
                end[1] = mCurrent_position_y + dy;
            }
            end[0] += mVelocityX * 0.2f;
            mStartTick = mRootRenderer.getFrameTick();
            getInterpolator().setInitialPosition(start, end, 300L);
            mRootRenderer.requestRender();
        }
    }

    /**
     * Wraps a queued scrollTo call. Shift 1 lowers Y (scrollDown) and shift 0 raises it
     * (scrollUp).
     */
    public class ScrollWithVelocity implements Runnable {
        final private int mShift;
        final private float mVelocityX;
        final private float mVelocityY;

        public ScrollWithVelocity(int shift, float velocityX, float velocityY) {
            mShift = shift;
            mVelocityX = velocityX;
            mVelocityY = velocityY;
        }

        public void run() {
            scrollTo(mShift, mVelocityX, mVelocityY);
        }
    }

    /**
     * Applies one drag event. mdx and mdy come from onScroll already divided by the zoom factor
     * and are multiplied here by the viewport size.
     */
    public class ScrollRunnable implements Runnable {
        final private float mdx;
        final private float mdy;

        public ScrollRunnable(float dx, float dy) {
            mdx = dx;
            mdy = dy;
        }

        /**
         * The position is recomputed from the base each time, not accumulated, so repeated events
         * with the same offset give the same result.
         */
        public void run() {
            mCurrent_position_x = mCurrent_base_x + mdx * mRootRenderer.getViewportWidth();
            // mMovedLengthY removes the part of the drag that a page shift has already consumed.
            // Example: a drag reaching dy -0.6 triggers a shift and mMovedLengthY becomes -0.6, so
            // the next event at -0.7 moves the rebased base by only 0.1 of the viewport height.
            mCurrent_position_y = mCurrent_base_y - (mdy - mMovedLengthY) * mRootRenderer.getViewportHeight();

            // The drag's negated dy gives the shift direction: a negative drag raises Y and can
            // shift forward. ignore is true, so the incoming page loads its bitmap at once.
            if (shiftPageData(-mdy, true) != 0) {
                mMovedLengthY = mdy;
            }

            updateAbsolutePositionY();
            mRootRenderer.requestRender();
        }
    }

    /**
     * Width and height pair in bitmap pixels.
     */
    public class Size {
        float mWidth;
        float mHeight;

        public Size(float width, float height) {
            mWidth = width;
            mHeight = height;
        }

        public float height() { return mHeight; }

        public float width() { return mWidth; }
    }

    /**
     * Tells whether this slot's page lies between the pages that hold absolute positions ratio_s
     * and ratio_e, in either order. A page the animation will cross is then loaded at once, and
     * the others are left to lazyLoadingBitmap. Positions are truncated to int before the lookup,
     * and the slot must hold page data.
     */
    private boolean shouldLoadBitmapNow(PageDataSet pageDataSet, float ratio_s, float ratio_e) {
        if (pageDataSet == null) return false;

        int currentPageIndex = pageDataSet.mPageData.getPageIndex();
        Sv2WebtoonUniqueDataBridge bridge = Sv2WebtoonUniqueDataBridge.getInstance();
        int s_index = bridge.posToPageIndex((int) ratio_s);
        int e_index = bridge.posToPageIndex((int) ratio_e);

        if (s_index <= e_index) {
            return (s_index <= currentPageIndex && currentPageIndex <= e_index);
        } else {
            return (s_index >= currentPageIndex && currentPageIndex >= e_index);
        }
    }

    /**
     * Maps a top-down fraction to a bottom-up coordinate. With a height of 2, y 0.25 gives 0.5.
     */
    private float cvtFocusY(float y) {
        return 1.0f - mRootRenderer.getViewportHeight() * y;
    }

    /**
     * With a width of 2, x 0.25 gives -0.5.
     */
    private float cvtFocusX(float x) {
        return mRootRenderer.getViewportWidth() * x - 1.0f;
    }

    /**
     * Element 0 of the zoom matrix, which is its X scale.
     */
    @Override
    public float getScaleFactor() {
        return mMatrix[kScalingMatrix];
    }

    /**
     * Half of the viewport height cut off by the zoom. For example, a height of 2 at scale 2 gives
     * (2 - 1) / 2 = 0.5, and the margin is 0 when unzoomed. It is added as extra travel room at
     * the content ends and to the page fraction.
     */
    private float getOuterFrameHeight() {
        float scale = getScaleFactor();
        float vh = mRootRenderer.getViewportHeight();

        return (vh - (vh / scale)) / 2.0f;
    }

    /**
     * Option 0 rebuilds all five slots around the root renderer's current page. Options 1 and 2
     * rotate the slots one step forward or backward, reusing the slot that leaves at one end for
     * the new page at the other. ignore makes the new page's bitmap load now rather than only when
     * it lies in the animation's range.
     */
    private void updatePageData(int option, boolean ignore) {
        // draw() calls this on every frame with option 0, so this early return is what keeps the
        // rebuild to frames after a shift, a reset or an empty current slot.
        if (!bUpdateDataFlag && mPageDataSet[PAGE_CUR].mPageData != null) {
            return;
        }

        if (option == 0) {
            PageDataSet cur_data_set = mPageDataSet[PAGE_CUR];
            PageDataSet prev1_data_set = mPageDataSet[PAGE_PREV1];
            PageDataSet prev2_data_set = mPageDataSet[PAGE_PREV2];
            PageDataSet next1_data_set = mPageDataSet[PAGE_NEXT1];
            PageDataSet next2_data_set = mPageDataSet[PAGE_NEXT2];
            // Every slot is cleared first, so a neighbour missing at either end of the content
            // stays null.
            cur_data_set.mPageData = null;
            prev1_data_set.mPageData = null;
            prev2_data_set.mPageData = null;
            next1_data_set.mPageData = null;
            next2_data_set.mPageData = null;

            cur_data_set.mValid = prev1_data_set.mValid = prev2_data_set.mValid = next1_data_set.mValid = next2_data_set.mValid = Boolean.FALSE;

            // ページ更新
            cur_data_set.mPageData = mRootRenderer.getCurrentPageData();
            if ( cur_data_set.mPageData != null ) {

                prev1_data_set.mPageData = cur_data_set.mPageData.prevPageData();
                if ( prev1_data_set.mPageData != null ) {
                    prev2_data_set.mPageData = prev1_data_set.mPageData.prevPageData();
                }

                next1_data_set.mPageData = cur_data_set.mPageData.nextPageData();
                if ( next1_data_set.mPageData != null ) {
                    next2_data_set.mPageData = next1_data_set.mPageData.nextPageData();
                }

                // An animated current page asks for another frame when updateFrame reports a
                // change for this tick.
                if ( cur_data_set.mPageData.isValid() && cur_data_set.mPageData.updateFrame(mRootRenderer.getFrameTick()) ) {
                    mRootRenderer.requestRender();
                }

                // A true result from the current page's update is passed on through
                // currentPageUpdated.
                if ( cur_data_set.mPageData.update(this) ) {
                    mRootRenderer.currentPageUpdated();
                }

                Bitmap bitmap = cur_data_set.mPageData.getBitmap();
                // A texture is rebuilt only when the page reports a fresh bitmap. Otherwise mValid
                // stays false here and lazyLoadingBitmap tries again later.
                if (bitmap != null && cur_data_set.mPageData.isUpdated()) {
                    cur_data_set.setupTexture(bitmap, GLES20.GL_LINEAR );
                    cur_data_set.mValid = Boolean.TRUE;
                }

                if (prev1_data_set.mPageData != null) {
                    prev1_data_set.mPageData.update(this);

                    bitmap = prev1_data_set.mPageData.getBitmap();
                    if (bitmap != null && prev1_data_set.mPageData.isUpdated()) {
                        prev1_data_set.setupTexture(bitmap, GLES20.GL_LINEAR );
                        prev1_data_set.mValid = Boolean.TRUE;
                    }
                }
                if (next1_data_set.mPageData != null) {
                    next1_data_set.mPageData.update(this);
                    bitmap = next1_data_set.mPageData.getBitmap();
                    if (bitmap != null && next1_data_set.mPageData.isUpdated()) {
                        next1_data_set.setupTexture(bitmap, GLES20.GL_LINEAR );
                        next1_data_set.mValid = Boolean.TRUE;
                    }
                }
                if (prev2_data_set.mPageData != null) {
                    prev2_data_set.mPageData.update(this);
                    bitmap = prev2_data_set.mPageData.getBitmap();
                    if (bitmap != null && prev2_data_set.mPageData.isUpdated()) {
                        prev2_data_set.setupTexture(bitmap, GLES20.GL_LINEAR );
                        prev2_data_set.mValid = Boolean.TRUE;
                    }
                }
                if (next2_data_set.mPageData != null) {
                    next2_data_set.mPageData.update(this);
                    bitmap = next2_data_set.mPageData.getBitmap();
                    if (bitmap != null && next2_data_set.mPageData.isUpdated()) {
                        next2_data_set.setupTexture(bitmap, GLES20.GL_LINEAR );
                        next2_data_set.mValid = Boolean.TRUE;
                    }
                }
            }
        } else if (option == 1) {
            PageDataSet prev1_data_set = mPageDataSet[PAGE_PREV1];
            PageDataSet cur_data_set = mPageDataSet[PAGE_CUR];
            PageDataSet next1_data_set = mPageDataSet[PAGE_NEXT1];
            PageDataSet next2_data_set = mPageDataSet[PAGE_NEXT2];
            PageDataSet prev2_data_set = mPageDataSet[PAGE_PREV2];
            // 下(2)->上(0)
            if (next2_data_set.mPageData != null) {
                prev2_data_set.mPageData = next2_data_set.mPageData.nextPageData();
            } else {
                prev2_data_set.mPageData = null;
            }

            if (prev2_data_set.mPageData != null) {
                // In the forward case, the window end is pushed one screen height further before
                // the range test.
                if (ignore || shouldLoadBitmapNow(prev2_data_set, getInterpolator().getStartAbsPos(), getInterpolator().getEndAbsPos() + getScreenHeight())) {
                    prev2_data_set.mPageData.update(this);
                    Bitmap bitmap = prev2_data_set.mPageData.getBitmap();
                    if (bitmap != null && prev2_data_set.mPageData.isUpdated()) {
                        prev2_data_set.setupTexture(bitmap,  GLES20.GL_LINEAR);
                        prev2_data_set.mValid = Boolean.TRUE;
                    }
                } else {
                    // A page outside the animation's range is left invalid, to be loaded later by
                    // lazyLoadingBitmap.
                    prev2_data_set.mValid = Boolean.FALSE;
                }
            }
            mPageDataSet[PAGE_NEXT2] = prev2_data_set;
            mPageDataSet[PAGE_NEXT1] = next2_data_set;
            mPageDataSet[PAGE_CUR] = next1_data_set;
            mPageDataSet[PAGE_PREV1] = cur_data_set;
            mPageDataSet[PAGE_PREV2] = prev1_data_set;
        } else {
            PageDataSet prev1_data_set = mPageDataSet[PAGE_PREV1];
            PageDataSet cur_data_set = mPageDataSet[PAGE_CUR];
            PageDataSet next1_data_set = mPageDataSet[PAGE_NEXT1];
            PageDataSet next2_data_set = mPageDataSet[PAGE_NEXT2];
            PageDataSet prev2_data_set = mPageDataSet[PAGE_PREV2];
            // 上(0)->下(2)
            if (prev2_data_set.mPageData != null) {
                next2_data_set.mPageData = prev2_data_set.mPageData.prevPageData();
            } else {
                next2_data_set.mPageData = null;
            }

            if (next2_data_set.mPageData != null) {
                if (ignore || shouldLoadBitmapNow(next2_data_set, getInterpolator().getStartAbsPos(), getInterpolator().getEndAbsPos())) {
                    next2_data_set.mPageData.update(this);
                    Bitmap bitmap = next2_data_set.mPageData.getBitmap();
                    if (bitmap != null && next2_data_set.mPageData.isUpdated()) {
                        next2_data_set.setupTexture(bitmap, GLES20.GL_LINEAR);
                        next2_data_set.mValid = Boolean.TRUE;
                    }
                } else {
                    next2_data_set.mValid = Boolean.FALSE;
                }
            }
            mPageDataSet[PAGE_PREV1] = prev2_data_set;
            mPageDataSet[PAGE_PREV2] = next2_data_set;
            mPageDataSet[PAGE_CUR] = prev1_data_set;
            mPageDataSet[PAGE_NEXT1] = cur_data_set;
            mPageDataSet[PAGE_NEXT2] = next1_data_set;
        }
        // Clearing the flag makes the per-frame option 0 call return early until the next shift or
        // reset.
        bUpdateDataFlag = false;
    }

    private void calcPageRect(RectF rect, Bitmap tex) {
        calcPageRect(rect, tex.getWidth(), tex.getHeight());
    }

    /**
     * Fits the page to the screen width. The scale factor makes the width equal the root
     * renderer's screen width, so x comes to 1 and y becomes the scaled height over the screen
     * height. Example: a 1000x3000 image on a 1080x1920 screen gives y = 3000 * 1.08 / 1920 =
     * 1.6875, so the rect spans -1 to 1 across and 1.6875 to -1.6875 down.
     */
    private void calcPageRect(RectF rect, float width, float height) {
        float scaleFactor = mRootRenderer.getScreenWidth() / width;
        float x = (width * scaleFactor / getScreenWidth() * 2.0f) / 2.0f;
        float y = (height * scaleFactor / getScreenHeight() * 2.0f) / 2.0f;
        rect.left = -x;
        rect.right = x;
        rect.top = y;
        rect.bottom = -y;
    }

    /**
     * Resets the positions and every matrix to identity, creates the five slots on the first call
     * only, and copies the scroll tuning from the root renderer. Setting bResetZoomAndScroll makes
     * the first usable frame place the page through showCurrentPageTop.
     */
    private void init() {
        mCurrent_base_x = 0.0f;
        mCurrent_position_x = 0.0f;
        mCurrent_base_y = 0.0f;
        mCurrent_position_y = 0.0f;
        bResetZoomAndScroll = true;

        for (int i = 0; i < kMatrixCounts; i++) {
            Matrix.setIdentityM(mMatrix, i * 16);
        }

        if ( mPageDataSet == null ) {
            mPageDataSet = new PageDataSet[MAX_PAGE_NUM];
            for (int i = 0; i < MAX_PAGE_NUM; i++) {
                mPageDataSet[i] = new PageDataSet();
            }
        }

        //////////////////////////////////////////////////////////////////////////////////////////
        // スクロール速度の指定
        //////////////////////////////////////////////////////////////////////////////////////////
        mVelocityAdjust = mRootRenderer.getVelocityAdjust();
        mDurationPerPage = mRootRenderer.getDurationPerPage();
        mMinDuration = mRootRenderer.getMinDuration();
        mMaxDuration = mRootRenderer.getMaxDuration();

        mMaxScrollDistance = mRootRenderer.getMaxScrollDistance();
        mDistanceForVolumeKey = mRootRenderer.getDistanceForVolumeKey();
    }

    /**
     * Returns 1 when Y is above the current page's half height and a later image exists, 2 when it
     * is below and an earlier image exists, and 0 otherwise. Unlike shiftPageData, it changes no
     * state. Example: a page of model height 3 has thresholds of 1.5 and -1.5.
     */
    private int checkIfNeedShift() {
        PageDataSet pageDataSet = mPageDataSet[PAGE_CUR];

        if (pageDataSet == null || pageDataSet.mPageData == null || pageDataSet.mWholeVbo == null) {
            return 0;
        }

        float position_y = 0.0f;
        if (mCurrent_position_y > pageDataSet.mWholeVbo.getModelHeight() / 2.0f + gap() + position_y &&
                pageDataSet.mPageData.getPageIndex() + 1 < Sv2WebtoonUniqueDataBridge.getInstance().getImageCount()) {
            return 1;
        }

        if (mCurrent_position_y < -(pageDataSet.mWholeVbo.getModelHeight() / 2.0f + gap() + position_y) &&
                pageDataSet.mPageData.getPageIndex() - 1 >= 0) {
            return 2;
        }

        return 0;
    }

    /**
     * Moves the window by one page when Y has passed the current page's half height in the
     * direction of deltaY (a deltaY of 0 allows either direction), then rebases Y so the same
     * content stays in view. Returns 1 for a forward shift, 2 for a backward one and 0 for none. A
     * forward shift also needs the bridge not to report overscroll and next1 to have a laid-out
     * VBO.
     */
    private int shiftPageData(float deltaY, boolean ignore) {
        PageDataSet pageDataSet = mPageDataSet[PAGE_CUR];

        if (pageDataSet == null || pageDataSet.mPageData == null || pageDataSet.mWholeVbo == null) {
            return 0;
        }

        float position_y = 0.0f;
        Sv2WebtoonUniqueDataBridge bridge = Sv2WebtoonUniqueDataBridge.getInstance();

        // 下方向へスクロール
        if (deltaY >= 0.0f
                && mCurrent_position_y > pageDataSet.mWholeVbo.getModelHeight() / 2.0f + gap() + position_y
                && pageDataSet.mPageData.getPageIndex() + 1 < bridge.getImageCount()
                && !bridge.isOverScroll()
                && mPageDataSet[PAGE_NEXT1].mWholeVbo != null) {

            // forceShift is called first, then cleanup of the page leaving the window.
            // cleanUpPageData also sets the update flag, without which updatePageData would return
            // early.
            mRootRenderer.forceShift(1);
            cleanUpPageData(1);
            updatePageData(1, ignore);

            float deltaTop = mPageDataSet[PAGE_CUR].mWholeVbo.getModelHeight() / 2.0f;
            float viewportHeight = mRootRenderer.getViewportHeight();
            float halfViewport = viewportHeight / 2.0f;

            float deltaBottom = 0;
            PageDataSet prev1PageDataSet = mPageDataSet[PAGE_PREV1];
            if (prev1PageDataSet != null && prev1PageDataSet.mWholeVbo != null) {
                deltaBottom = prev1PageDataSet.mWholeVbo.getModelHeight();
            }

            // This reduces to Y minus half the sum of the new page's height and the old page's
            // height. Example: an old page of 3, a new page of 2 and Y 1.6 give 1.6 - 2.5 = -0.9.
            // drawImpl then draws the old page as prev1 at -0.9 + 2.5 = 1.6, exactly where it was.
            mCurrent_position_y = -deltaTop + halfViewport - ((viewportHeight + deltaBottom) / 2.0f - mCurrent_position_y);
            mCurrent_base_y = mCurrent_position_y;

            updateAbsolutePositionY();

            return 1;

        } else if (deltaY <= 0.0f
                && mCurrent_position_y < -(pageDataSet.mWholeVbo.getModelHeight() / 2.0f + gap() + position_y)
                && pageDataSet.mPageData.getPageIndex() > 0) {

            mRootRenderer.forceShift(2);
            cleanUpPageData(2);
            updatePageData(2, ignore);

            float deltaTop = mPageDataSet[PAGE_CUR].mWholeVbo.getModelHeight() / 2.0f;
            float halfViewport = mRootRenderer.getViewportHeight() / 2.0f;

            float deltaBottom = 0;
            PageDataSet next1PageDataSet = mPageDataSet[PAGE_NEXT1];
            if (next1PageDataSet != null && next1PageDataSet.mWholeVbo != null) {
                deltaBottom = next1PageDataSet.mWholeVbo.getModelHeight() / 2.0f;
            }
            // This reduces to Y plus half the sum of the new and old page heights. Example: an old
            // page of 3, a new page of 2 and Y -1.6 give -1.6 + 2.5 = 0.9, and the old page, now
            // next1, stays at -1.6.
            mCurrent_position_y = deltaTop - halfViewport - ((-deltaBottom - halfViewport) - mCurrent_position_y);
            mCurrent_base_y = mCurrent_position_y;

            updateAbsolutePositionY();

            return 2;
        }

        return 0;
    }

    /**
     * Calls cleanup on the page about to drop out of the window (prev2 on a forward shift, next2
     * on a backward one), whose slot is then reused for the incoming page.
     */
    private void cleanUpPageData(int shift) {
        PageDataSet pageDataSet = (shift == 1) ? mPageDataSet[PAGE_PREV2] : mPageDataSet[PAGE_NEXT2];

        if (pageDataSet != null && pageDataSet.mPageData != null) {
            pageDataSet.mPageData.cleanup();
        }
        setUpdateDataFlag();
    }

    private IPositionInterpolator getInterpolator() {
        return mPositionInterpolator;
    }

    /**
     * Runs when the bridge rejects a position. It snaps Y to the first image's top, or to the last
     * image's bottom plus overscroll. For a middle page it uses the bridge's distance to an edge:
     * pages with an index of at least half the image count go toward the end, earlier ones toward
     * the top. It then re-registers the position and sets mOutOfRange to match. With a single
     * image, the sign of Y chooses the edge.
     */
    public void alignWithTheEdge() {
        PageDataSet pageDataSet = mPageDataSet[PAGE_CUR];
        ISv2PageData page = pageDataSet.mPageData;
        IPageVBO vbo = pageDataSet.mWholeVbo;

        if ( mRootRenderer == null
            || page == null || vbo == null )  {
            return;
        }

        int imageIndex = page.getPageIndex();
        float vh  = mRootRenderer.getViewportHeight();
        float vh2 = vh / 2.0f;
        float ih = vbo.getModelHeight();
        float ih2 = ih / 2.0f;

        float gh2 = getOuterFrameHeight();
        Sv2WebtoonUniqueDataBridge bridge = Sv2WebtoonUniqueDataBridge.getInstance();
        int contentCount = bridge.getImageCount();
        // Converts the overscroll length from pixels to model units: the length over the image's
        // screen height, times 2.
        float overScroll = (bridge.getOverScrollLength() / bridge.getScreenHeight(imageIndex)) * 2.0f;
        int dir = 2;

        if ( contentCount == 1 ) {
            if ( mCurrent_position_y < 0 ) {
                dir = 3;
                // At the top, Y = vh/2 - ih/2 - margin, which getAbsolutePositionInPercent turns
                // into a fraction of exactly 0.
                mCurrent_position_y = -ih2 + vh2 - gh2;
            } else {
                dir = 2;
                mCurrent_position_y = ih2 - vh2 + gh2 + overScroll;
            }
        } else if ( imageIndex == 0 ) {
            dir = 3;
            mCurrent_position_y = -ih2 + vh2 - gh2;
        } else if ( imageIndex == contentCount -1 ) {
            dir = 2;
            mCurrent_position_y = ih2 - vh2 + gh2 + overScroll;
        } else if ( imageIndex >= (contentCount / 2) ) {
            float distanceToTheBottom = bridge.getDistanceToTheEdge( imageIndex, true );
            mCurrent_position_y = vh2 + ih2 - (ih - (distanceToTheBottom - vh))
                    + gh2 + overScroll;
            dir = 2;
        } else {
            float distanceToTheTop = bridge.getDistanceToTheEdge( imageIndex, false );
            mCurrent_position_y = vh2 - ih2 - distanceToTheTop - gh2;
            dir = 3;
        }
        bridge.setAbsolutePositionWithIndex( page.getPageIndex(), getAbsolutePositionInPercent() );
        mOutOfRange = (dir == 3) ? OUT_OF_RANGE_BACKWARD : OUT_OF_RANGE_FORWARD;
    }

    /**
     * Spacing between neighbouring pages in model units. Every layout and shift test adds it, and
     * it is 0 here.
     */
    private float gap() {
        return 0.0f;
    }

    /**
     * Clamps only X to the page's horizontal limits at the current zoom; vertical limits come from
     * updateAbsolutePositionY and alignWithTheEdge. Nothing happens without a VBO, or when
     * calcViewportBoundary returns false.
     */
    private void checkBoundary() {
        PageDataSet pageDataSet = mPageDataSet[PAGE_CUR];
        IPageVBO vbo = pageDataSet.mWholeVbo;

        if (vbo != null) {
            float valX = mCurrent_position_x;
            float valY = mCurrent_position_y;
            float[] boundary = new float[]{0.0f, 0.0f, 0.0f, 0.0f};

            Matrix.multiplyMM(mMatrix, kBoundaryWork, mMatrix, kScalingMatrix, mMatrix, kDrawingMatrix);

            if (MatrixHelper.calcViewportBoundary(boundary, 0, mMatrix, kBoundaryWork)) {
                // 補正後のX座標のみ反映する
                mViewportBoundary.boundaryCheck(mRootRenderer, boundary, 0, vbo.getModelWidth(), vbo.getModelHeight(), valX, valY,
                        (x, y) -> mCurrent_position_x = x);
            }
        }
    }

    /**
     * Tries again to build textures for every slot that holds page data but has no valid texture,
     * going from prev2 down to next2.
     */
    private void lazyLoadingBitmap() {
        PageDataSet[] currentList = {mPageDataSet[PAGE_PREV2], mPageDataSet[PAGE_PREV1], mPageDataSet[PAGE_CUR], mPageDataSet[PAGE_NEXT1], mPageDataSet[PAGE_NEXT2]};

        for (int i = 0; i < MAX_PAGE_NUM; i++) {
            PageDataSet pageDataSet = currentList[i];

            if ( (pageDataSet.mPageData != null && !pageDataSet.mValid)  ) {
                pageDataSet.mPageData.update(this);
                Bitmap bitmap = pageDataSet.mPageData.getBitmap();

                if ( bitmap != null && pageDataSet.mPageData.isUpdated()) {
                    pageDataSet.setupTexture(bitmap, GLES20.GL_LINEAR);
                    pageDataSet.mValid = Boolean.TRUE;
                }
            }
        }
    }

    /**
     * Jumps to the page at position: it becomes current in the root renderer, and all five slots
     * are rebuilt with their bitmaps loaded at once.
     */
    private void resetPageData(int position) {
        if (mRootRenderer == null) {
            return;
        }
        mRootRenderer.setCurrentPageData(position, false);
        setUpdateDataFlag();
        updatePageData(0, true);
    }

    /**
     * Steps one screen from a key or a program call: 0 raises Y through scrollUp and 1 lowers it
     * through scrollDown. It enables the end-of-content callback first, so a refusal at an end is
     * reported.
     */
    @Override
    public void nextPosition(int direction) {
        mCallbackAllowed = true;

        switch (direction) {
            case 0:
                scrollUp(0, -1.0f);
                break;
            case 1:
                scrollDown(0, 1.0f);
                break;
        }
    }

    /// 上方向にスクロールする
    private void scrollUp(float velocityX, float velocityY) {
        // A scroll is queued rather than started, so it waits for any running animation. At a
        // content end it is refused in the same way as in onScroll.
        if ( (mOutOfRange == OUT_OF_RANGE_FORWARD  && velocityY <= 0)
                || (mOutOfRange == OUT_OF_RANGE_BACKWARD && velocityY >= 0) ) {

            if (mCallbackAllowed) {
                mRootRenderer.onPageTurnCompleted(mOutOfRange == OUT_OF_RANGE_FORWARD ? 2 : 3);
                mCallbackAllowed = false;
            }
            return;
        }

        mScrollRequestQueue.addLast( new ScrollWithVelocity( 0, velocityX, velocityY ) );
        mRootRenderer.requestRender();
    }

    /// 下方向にスクロールする
    private void scrollDown(float velocityX, float velocityY) {

        // Same refusal rule as scrollUp; the queued request uses shift 1, which lowers Y.
        if ( (mOutOfRange == OUT_OF_RANGE_FORWARD  && velocityY <= 0)
                || (mOutOfRange == OUT_OF_RANGE_BACKWARD && velocityY >= 0) ) {

            if (mCallbackAllowed) {
                mRootRenderer.onPageTurnCompleted(mOutOfRange == OUT_OF_RANGE_FORWARD ? 2 : 3);
                mCallbackAllowed = false;
            }
            return;
        }

        mScrollRequestQueue.addLast( new ScrollWithVelocity( 1, velocityX, velocityY ) );
        mRootRenderer.requestRender();
    }

    /// Scroll with slide transition animation
    private void scrollTo( int shift, float velocityX, float velocityY ) {
        // Starts an animated scroll. The distance comes from the fling velocity or the key
        // distance, reduced by the movement since onDown, capped by what the bridge says remains,
        // and timed by distance.
        ISv2PageData pageData = mPageDataSet[PAGE_CUR].mPageData;

        if (pageData == null || mRootRenderer.getCurrentPageData() == null) {
            return;
        }

        Sv2WebtoonUniqueDataBridge bridge = Sv2WebtoonUniqueDataBridge.getInstance();

        // onDownを実行した時の位置を取得
        float remainder = (bOnDownOccurred && bOnFlingOccured) ? bridge.getAbsolutePosition(false) - mOnDownPosition : 0f;
        // スクロールをし終わった位置からスクロール幅を決定
        float ratio = Math.abs(remainder) / mRootRenderer.getScreenHeight();
        // Example: a remainder of 480 px on a 1920 px screen gives a ratio of 0.25; with a
        // viewport height of 2, moved_amount is 0.25.
        float moved_amount = mRootRenderer.getViewportHeight() * ratio / 2f;

        float vy = velocityY * mVelocityAdjust;
        // Example: velocity 4 with an adjust of 0.5 gives a distance of 2, within the 2.5 cap.
        // Subtracting 0.25 leaves 1.75, which is 3.5 in model units at a viewport height of 2.
        float distance = (moved_amount != 0) ? Math.abs(vy) : mDistanceForVolumeKey;

        distance = (distance > mMaxScrollDistance) ? mMaxScrollDistance : distance;

        float scroll_amount;
        // The drag already done is subtracted only if some distance remains; otherwise the full
        // distance is used.
        if ((distance - moved_amount) > 0) {
            scroll_amount = mRootRenderer.getViewportHeight() * (distance - moved_amount);
        } else {
            scroll_amount = mRootRenderer.getViewportHeight() * distance;
        }

        float outerFrameHeight = getOuterFrameHeight();

        float descentable = outerFrameHeight + Math.abs(bridge.getDescentableDistance(pageData.getPageIndex()));
        float ascendable = outerFrameHeight + Math.abs(bridge.getAscendableDistance(pageData.getPageIndex()));
        float internal_position;
        float total_position;

        // Shift 1 lowers Y and is limited by the descentable distance; shift 0 raises Y and is
        // limited by the ascendable distance. Each limit includes the zoom margin.
        if (shift == 1) {
            internal_position = (scroll_amount > descentable) ? descentable : scroll_amount;
            total_position = mCurrent_position_y - internal_position;
        } else {
            internal_position = (scroll_amount > ascendable) ? ascendable : scroll_amount;
            total_position = mCurrent_position_y + internal_position;
        }

        // The fling state is cleared so that a later key scroll does not subtract this gesture's
        // movement.
        mOnDownPosition = 0f;
        bOnDownOccurred = false;
        bOnFlingOccured = false;

        // 座標設定
        float[] start = new float[]{mCurrent_position_x, mCurrent_position_y};
        float[] end = new float[]{mCurrent_position_x, total_position};
        // Example: a travel of 3.5 at a viewport height of 2 is 1.75 pages, times 500 gives 875,
        // which lies within the 500 to 1000 bounds.
        long duration = (long) ((Math.abs(end[1] - start[1]) / mRootRenderer.getViewportHeight()) * mDurationPerPage);

        duration = (duration < mMinDuration) ? mMinDuration : ((duration > mMaxDuration) ? mMaxDuration : duration);

        mStartTick = mRootRenderer.getCurrentTick();

        float abs_sy = Sv2WebtoonUniqueDataBridge.getInstance().getAbsolutePosition(false);
        float guard_range_y = ((end[1] - mCurrent_position_y) / 2f)                 // 対象は半分。
                *mRootRenderer.getScreenHeight()                                     // 内部座標値から実座標値（画面サイズ）に変換
                *Sv2WebtoonUniqueDataBridge.getInstance().getImageRatio(pageData.getPageIndex()); // 実座標値から画像上の対応箇所の座標値に変換

        float velocity_guard_end = abs_sy + guard_range_y;

        getInterpolator().setInitialPosition( start, end, duration, abs_sy, velocity_guard_end );
        mRootRenderer.requestRender();
        // Cleared by draw() once the interpolator completes, which then reports
        // onPageTurnCompleted(1).
        mScrollingInProgress = true;
    }

    /**
     * The pinch is applied by ScaleRunnable in the root renderer's queue.
     */
    @Override
    public boolean onScale(float scale, float pX, float pY) {
        mRootRenderer.queueEvent(new ScaleRunnable(scale, pX, pY));
        return true;
    }

    /**
     * Ignored during a pinch or while an animation runs. At a content end, a drag heading further
     * out is refused with a one-time callback. Otherwise the offsets are divided by the zoom
     * factor and queued for ScrollRunnable.
     */
    @Override
    public boolean onScroll(float x, float y) {
        if ( !mPinchFlag && mPositionInterpolator.isCompleted() ) {

            // continuous scrolling at the top or end.
            // send an event to stop scrolling.
            if ( (mOutOfRange == OUT_OF_RANGE_FORWARD  && y <= 0)
                    || (mOutOfRange == OUT_OF_RANGE_BACKWARD && y >= 0) ) {
                if (mCallbackAllowed) {
                    int wchid = (mOutOfRange == OUT_OF_RANGE_FORWARD ? 2 : 3);
                    mRootRenderer.onPageTurnCompleted(wchid);
                    mCallbackAllowed = false;
                }
                return true;
            }

            float scaleFactor = mMatrix[kScalingMatrix];
            mRootRenderer.queueEvent(new ScrollRunnable( x / scaleFactor, y / scaleFactor ));
        }
        return true;
    }

    /**
     * Unzoomed, a fling with |velocityY| above 0.3 (its square above 0.09) becomes a queued page
     * scroll, where positive values scroll down. Zoomed, a fast enough fling starts a
     * ZoomScrollerRunnable. bOnFlingOccured lets the later scrollTo subtract the drag already
     * made.
     */
    @Override
    public boolean onFling(float x, float y, float velocityX, float velocityY) {

        if ( !mPinchFlag && mPositionInterpolator.isCompleted() ) {

            if ( mMatrix[kScalingMatrix] == 1) {
                if ( velocityY*velocityY > 0.09f ) {
                    if ( velocityY > 0) {
                        scrollDown(velocityX, velocityY);
                    } else {
                        scrollUp(velocityX, velocityY);
                    }
                }
            } else {

                if ( (velocityY*0.8f*velocityY*0.8f + velocityX*velocityX)  > kZoomScrollThreshold ) {
                    mRootRenderer.queueEvent(new ZoomScrollerRunnable(velocityX, velocityY));
                }
            }
            bOnFlingOccured = true;
        }
        return true;
    }

    /**
     * Blocks onScroll and onFling until the next onDown.
     */
    @Override
    public boolean onScaleBegin(float scaleFactor, float pX, float pY) {
        mPinchFlag = true;
        return true;
    }

    @Override
    public boolean onScaleEnd(float scaleFactor, float pX, float pY) {
        mRootRenderer.queueEvent(mScaleEndRunnable);
        return true;
    }

    /**
     * Moves nothing; it only asks for a frame and reports code 1 through onPageTurnCompleted.
     */
    @Override
    public boolean onScrollUp(float distanceX, float distanceY) {
        mRootRenderer.requestRender();
        mRootRenderer.onPageTurnCompleted(1);
        return true;
    }

    /**
     * Begins a gesture. It clears the pinch flag, rebases the drag on the current position, stops
     * any running animation and loads the bitmaps skipped during it, and records the absolute
     * position for a later fling.
     */
    @Override
    public boolean onDown(float x, float y) {
        mPinchFlag = false;
        mRootRenderer.queueEvent(mSetBaseRunnable);

        if ( !mPositionInterpolator.isCompleted() ) {
            mPositionInterpolator.cancel();
            mRootRenderer.queueEvent(mLazyLoadingBitmapRunnable);
        }

        mOnDownPosition = Sv2WebtoonUniqueDataBridge.getInstance().getAbsolutePosition(false);
        bOnDownOccurred = true;
        mMovedLengthY = 0;

        // コンテントの端にいる時のみページ送り完了の通知を許可する
        Sv2WebtoonUniqueDataBridge bridge = Sv2WebtoonUniqueDataBridge.getInstance();
        mCallbackAllowed = (bridge.isContentTop() || bridge.isContentEnd())
                ? true
                : false;
        return true;
    }

    /**
     * Ignored while the interpolator reports cancelled, as happens when onDown stops an animation.
     * Otherwise the slots are hit-tested from the current page outward, stopping at the first area
     * that consumes the tap.
     */
    @Override
    public boolean onTap(float x, float y, ISv2Area.ITapCallback callback) {

        if ( getInterpolator().isCanceled() ) {
            return true;
        }

        boolean stopped;

        stopped = hitTest( x, y, callback, mPageDataSet[PAGE_CUR], kCurMatrix );
        if ( !stopped ) {
            stopped = hitTest( x, y, callback, mPageDataSet[PAGE_PREV1], kPrev1Matrix );
        }
        if ( !stopped ) {
            stopped = hitTest( x, y, callback, mPageDataSet[PAGE_NEXT1], kNext1Matrix );
        }
        if ( !stopped ) {
            stopped = hitTest( x, y, callback, mPageDataSet[PAGE_PREV2], kPrev2Matrix );
        }
        if ( !stopped ) {
            stopped = hitTest( x, y, callback, mPageDataSet[PAGE_NEXT2], kNext2Matrix );
        }
        return stopped;
    }

    /**
     * The tap point is converted and the zoom toggle is queued; false is returned to the caller.
     */
    @Override
    public boolean onDoubleTap(float distanceX, float distanceY) {
        float x = cvtFocusX( distanceX );
        float y = cvtFocusY( distanceY );
        mRootRenderer.queueEvent( new DoubleTapRunnable( x, y ) );
        return false;
    }

    /**
     * Lets the next updatePageData call run.
     */
    @Override
    public void setUpdateDataFlag() {
        bUpdateDataFlag = true;
    }

    /**
     * True when pageData is the very object held by any of the five slots; the comparison is by
     * reference, not by equals.
     */
    @Override
    public boolean isShownPage(ISv2PageData pageData) {
        PageDataSet pageDataSet = mPageDataSet[PAGE_CUR];

        if (pageDataSet == null || pageDataSet.mPageData != pageData) {
            pageDataSet = mPageDataSet[PAGE_PREV1];
            if (pageDataSet == null || pageDataSet.mPageData != pageData) {
                pageDataSet = mPageDataSet[PAGE_NEXT1];
                if (pageDataSet == null || pageDataSet.mPageData != pageData) {
                    pageDataSet = mPageDataSet[PAGE_PREV2];
                    if (pageDataSet == null || pageDataSet.mPageData != pageData) {
                        pageDataSet = mPageDataSet[PAGE_NEXT2];
                        if (pageDataSet == null || pageDataSet.mPageData != pageData) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /// テクスチャ破棄
    private void purgeTextures() {
        // Frees the GL textures of all five slots; releaseGLResources calls this.
        PageDataSet[] currentList = {mPageDataSet[PAGE_PREV2], mPageDataSet[PAGE_PREV1], mPageDataSet[PAGE_CUR], mPageDataSet[PAGE_NEXT1], mPageDataSet[PAGE_NEXT2]};

        for (int i = 0; i < MAX_PAGE_NUM; i++) {
            PageDataSet pageDataSet = currentList[i];
            if (pageDataSet != null) {
                pageDataSet.purgeTextures();
            }
        }
    }

    @Override
    public void initGLResources() {
        ;
    }
    /**
     * Runs once per frame. While an animation runs, it asks the interpolator for the position at
     * the elapsed ticks, which queues a ScrollAbsRunnable, and requests more frames; when the
     * animation has ended, it reports completion once. It then clamps X, refreshes page data,
     * applies a pending reset, draws, and queues the next scroll request.
     */
    @Override
    public void draw() {
        PageDataSet pageDataSet = mPageDataSet[PAGE_CUR];

        if (pageDataSet != null && pageDataSet.mPageData != null &&!getInterpolator().isCompleted()) {

            mLastFrameTick = mRootRenderer.getCurrentTick();

            // When getPosition returns true, a lazy bitmap load is queued as well.
            if (getInterpolator().getPosition(pageDataSet.mPageData.getPageIndex(), (mLastFrameTick - mStartTick),
                    (x, y, x1, y1, x2, y2) -> mRootRenderer.queueEvent(new ScrollAbsRunnable(x, y)) )) {
                mRootRenderer.queueEvent(mLazyLoadingBitmapRunnable);
            }
            mRootRenderer.requestRender();

        } else if ( mScrollingInProgress ) {

            mRootRenderer.onPageTurnCompleted(1);
            mScrollingInProgress = false;
        }
        checkBoundary();
        updatePageData(0, true);

        pageDataSet = mPageDataSet[PAGE_CUR];
        // Keeps rendering while the current page is missing, not yet valid or animated.
        if (pageDataSet != null && (pageDataSet.mPageData == null || !pageDataSet.mPageData.isValid() || pageDataSet.mPageData.hasAnimation())) {
            mRootRenderer.requestRender();
        }

        // The reset waits until the current page has a VBO with a positive width; before that it
        // only asks for another frame.
        if (bResetZoomAndScroll && pageDataSet.mWholeVbo != null && pageDataSet.mWholeVbo.getModelWidth() > 0 ) {
            showCurrentPageTop();

            bResetZoomAndScroll = false;
        } else if ( bResetZoomAndScroll ) {

            mRootRenderer.requestRender();
        }

        drawImpl();
        // A queued scroll is started only after this frame has drawn the current state.
        checkScrollRequestQueue();
    }

    /**
     * Draws the current page at mCurrent_position_y, with earlier pages above (Y added) and later
     * ones below. diff is the current page's full model height and stays 0 if the current page is
     * not drawn. Example: current page 3, prev1 2 and Y 0 put prev1's centre at (2 + 3) / 2 = 2.5;
     * a prev2 of 4 goes to 2 + (4 + 3) / 2 = 5.5.
     */
    private void drawImpl() {
        // The combined matrix is built once per frame and copied for each page in drawTexture.
        Matrix.multiplyMM(mMatrix, kDrawingWork, mMatrix, kScalingMatrix, mMatrix, kDrawingMatrix);

        PageDataSet prev2 = mPageDataSet[PAGE_PREV2];
        PageDataSet prev1 = mPageDataSet[PAGE_PREV1];
        PageDataSet cur = mPageDataSet[PAGE_CUR];
        PageDataSet next1 = mPageDataSet[PAGE_NEXT1];
        PageDataSet next2 = mPageDataSet[PAGE_NEXT2];

        Sv2WebtoonUniqueDataBridge bridge = Sv2WebtoonUniqueDataBridge.getInstance();
        // A slot is drawn only when its page is valid, the bridge lets that index be displayed,
        // and the slot's texture is loaded.
        boolean prev2Shouldbe = prev2 != null && prev2.mPageData != null && prev2.mPageData.isValid() && bridge.shouldDisplay( prev2.mPageData.getPageIndex() );
        boolean prev1Shouldbe = prev1 != null && prev1.mPageData != null && prev1.mPageData.isValid() && bridge.shouldDisplay( prev1.mPageData.getPageIndex() );
        boolean c2Shouldbe = cur != null && cur.mPageData != null && cur.mPageData.isValid() && bridge.shouldDisplay( cur.mPageData.getPageIndex() );
        boolean next1Shouldbe = next1 != null && next1.mPageData != null && next1.mPageData.isValid() && bridge.shouldDisplay( next1.mPageData.getPageIndex() );
        boolean next2Shouldbe = next2 != null && next2.mPageData != null && next2.mPageData.isValid() && bridge.shouldDisplay( next2.mPageData.getPageIndex() );

        RectF rect;
        float diff = 0.0f;
        if (c2Shouldbe && cur.mValid) {
            rect = cur.mWholeRect;
            float top = rect.top;
            float bottom = rect.bottom;
            diff = top - bottom;
            drawTexture( cur, kCurMatrix,  rect, mCurrent_position_y);
            drawTapArea(kCurMatrix, cur.mWholeRect, cur.mWholeSize.width(), cur.mWholeSize.height(), cur.mPageData);
        }
        if (prev1Shouldbe && prev1.mValid) {
            rect = prev1.mWholeRect;
            drawTexture( prev1, kPrev1Matrix, rect, mCurrent_position_y + gap() + (prev1.mWholeVbo.getModelHeight() + diff) / 2.0f);
            drawTapArea(kPrev1Matrix, prev1.mWholeRect, prev1.mWholeSize.width(), prev1.mWholeSize.height(), prev1.mPageData);
        }
        if ( next1Shouldbe && next1.mValid) {
            rect = next1.mWholeRect;
            drawTexture( next1, kNext1Matrix, rect, mCurrent_position_y - (gap() + (next1.mWholeVbo.getModelHeight() + diff) / 2.0f) );
            drawTapArea( kNext1Matrix, next1.mWholeRect, next1.mWholeSize.width(), next1.mWholeSize.height(), next1.mPageData );
        }
        if ( prev2Shouldbe && prev2.mValid) {
            rect = prev2.mWholeRect;
            drawTexture( prev2, kPrev2Matrix, rect, prev1.mWholeVbo.getModelHeight() + ((prev2.mWholeVbo.getModelHeight() + diff) / 2.0f + gap()) + mCurrent_position_y );
            drawTapArea(kPrev2Matrix, prev2.mWholeRect, prev2.mWholeSize.width(), prev2.mWholeSize.height(), prev2.mPageData);
        }
        if ( next2Shouldbe && next2.mValid) {
            rect = next2.mWholeRect;
            drawTexture( next2, kNext2Matrix, rect, mCurrent_position_y - (next1.mWholeVbo.getModelHeight() + ((next2.mWholeVbo.getModelHeight() + diff) / 2.0f + gap())) );
            drawTapArea( kNext2Matrix, next2.mWholeRect, next2.mWholeSize.width(), next2.mWholeSize.height(), next2.mPageData );
        }

    }

    /**
     * Draws each tap area's own texture when it has one. When app flag 8192 is set and draw utils
     * exist, it also draws the area's link in the root renderer's link colour. skew_x and skew_y
     * carry the page bitmap size.
     */
    private void drawTapArea(int drawingMatrix, RectF rect, float skew_x, float skew_y, ISv2PageData pageData) {
        if ( pageData != null ) {
            for (ISv2Area area : pageData.getSv2TapAreas()) {
                TextureSource textureSource = area.getTexture();
                if ( textureSource != null ) {
                    drawAreaTexture(drawingMatrix, rect, area, textureSource, skew_x, skew_y);
                }

                // リンク表示
                if (mRootRenderer.checkAppFlags(8192)) {
                    IDrawUtils drawUtils = mRootRenderer.drawUtils();

                    if ( drawUtils != null ) {
                        drawUtils.drawLink(mMatrix, drawingMatrix, rect, area, (int)skew_x, (int)skew_y, mRootRenderer.getLinkColor(), 0);
                    }
                }
            }
        }
    }

    /**
     * Draws each texture strip of a slot with the page program. Every strip gets the same
     * translation (the X pan and deltaY), because setupVBO has already placed each strip at its
     * own height within the page. The matrix offset passed in is overwritten.
     */
    private void drawTexture(PageDataSet pageDataSet, int drawingMatrix, RectF rect, float deltaY) {
        IDrawPageTextureProgram program = mRootRenderer.getDrawPageTextureProgram();

        if (pageDataSet != null && pageDataSet.mPageData != null) {

            for (int i = 0; i < pageDataSet.mTextureCount; i++) {
                IPageVBO vbo = pageDataSet.mVbos[i];
                int skewX = (int)pageDataSet.mTextureRects[i].width();
                int skewY = (int)pageDataSet.mTextureRects[i].height();

                System.arraycopy(mMatrix, kDrawingWork, mMatrix, drawingMatrix, 16);
                Matrix.translateM(mMatrix, drawingMatrix, mCurrent_position_x, deltaY, 0f);

                vbo.bind();

                program.useProgram();

                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, pageDataSet.mTextureIds[i]);
                program.set_uTex(0);
                program.set_uPVMatrix(mMatrix, drawingMatrix);

                // The strip rect's width and height in model units, truncated to int.
                program.set_uBitmapSize(skewX, skewY);
                program.set_aPosition(vbo.stride(), 0);
                // In each vertex of the stride, the position starts at offset 0 and the texture
                // coordinate at offset 3.
                program.set_aTexCoord(vbo.stride(), 3);
                program.set_uMarkFlag(0);

                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vbo.counts());
                program.release();

                vbo.unbind();
            }
        }
    }

    /**
     * Refills the shared area VBO with the area's quad in page space and draws it on texture unit
     * 1 with the dog-ear program, using the same matrix as the page it belongs to.
     */
    private void drawAreaTexture(int drawingMatrix, RectF rect, ISv2Area area, TextureSource textureSource, float skewX, float skewY) {
        mVboArea.setArea(rect, area, skewX, skewY);

        IDrawDogEarProgram program = mRootRenderer.getDrawDogEarProgram();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureSource.getTexId());
        mVboArea.bind();
        program.useProgram();
        program.set_uTex(1);
        program.set_uPVMatrix(mMatrix, drawingMatrix);

        program.set_aPosition(mVboArea.stride(), 0);
        program.set_aTexCoord(mVboArea.stride(), 3);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, mVboArea.counts());

        program.release();
        mVboArea.unbind();
    }

    /**
     * Converts a screen tap to page bitmap pixels with the origin at the top left. The pixel goes
     * to NDC, through the inverse of the slot's matrix from the last frame to model space, and
     * then to bitmap space. Example: model width 2 and bitmap width 1000 turn model x 0.5 into 250
     * + 500 = 750; model height 3, bitmap height 3000 and model y 1.5 give row 0.
     */
    private boolean hitTest(float x, float y, ISv2Area.ITapCallback callback, PageDataSet pageDataSet, int drawingMatrix) {
        boolean stopped = false;

        if ( pageDataSet != null && pageDataSet.mPageData!=null && pageDataSet.mWholeVbo != null) {

            Sv2WebtoonUniqueDataBridge bridge = Sv2WebtoonUniqueDataBridge.getInstance();
            if ( !bridge.shouldDisplay( pageDataSet.mPageData.getPageIndex() ) ) {
                return false;
            }

            ISv2PageData pageData = pageDataSet.mPageData;
            IPageVBO targetVbo = pageDataSet.mWholeVbo;

            Matrix.invertM(mMatrix, kDrawingInvert, mMatrix, drawingMatrix);
            // The screen point is stored in pos[4..7] with Y flipped; the multiply writes the
            // model point into pos[0..3].
            float pos[] = new float[]{0f, 0f, 0f, 0f, (2f* x/mRootRenderer.getScreenWidth()) - 1f, 1f - (2f*y/mRootRenderer.getScreenHeight()), 0f, 1f};
            Matrix.multiplyMV(pos, 0, mMatrix, kDrawingInvert, pos, 4);

            float bgp_x = ((2 * pos[0]) / targetVbo.getModelWidth())*(targetVbo.getBitmapWidth())/2.0f;
            bgp_x += targetVbo.getBitmapWidth() / 2.0f;

            float bgp_y =  ((2 * pos[1]) / (targetVbo.getModelHeight()))*(targetVbo.getBitmapHeight())/2.0f;
            bgp_y = targetVbo.getBitmapHeight() / 2.0f - bgp_y;

            if (pageData != null) {
                boolean cleanUp = false;

                for(ISv2Area area: pageData.getSv2TapAreas()) {

                    // The first area that contains the point and returns true from onTap ends the
                    // search. The page's update is then called.
                    if (area.contains( bgp_x, bgp_y )) {
                        stopped = area.onTap( bgp_x, bgp_y, callback );

                        if ( stopped ) {
                            cleanUp = true;
                            break;
                        }
                    }
                }

                if ( cleanUp ) {
                    pageData.update(this);
                }
            }
        }
        return stopped;
    }

    @Override
    public void releaseGLResources() {
        purgeTextures();
    }

    /// 表示領域クリア
    @Override
    public void resetZoomAndScroll() {
        // Queued, so that the bridge scale is reset to 1 and the next draw runs
        // showCurrentPageTop.
        mRootRenderer.queueEvent( mResetZoomAndScroll );
    }


    /**
     * Runs at the end of draw and queues mScrollRequest while requests remain, requesting another
     * frame so the queue keeps draining.
     */
    private void checkScrollRequestQueue() {
        if ( !mScrollRequestQueue.isEmpty() ) {
            mRootRenderer.queueEvent(mScrollRequest);
            mRootRenderer.requestRender();
        }
    }

    /// 表示開始位置を計算する
    public void showCurrentPageTop() {
        // Resets the zoom and places the view from the bridge's jump CFI. The page whose step
        // matches becomes current, and a number after the "@0.00:" marker sets how far down that
        // page the view starts; without one, the page top is shown.
        PageDataSet pageDataSet = mPageDataSet[PAGE_CUR];
        if (pageDataSet == null || pageDataSet.mPageData == null || pageDataSet.mWholeVbo == null) {
            return;
        }

        Matrix.setIdentityM(mMatrix, kScalingMatrix);
        Matrix.setIdentityM(mMatrix, kDrawingMatrix);

        float vh2 = mRootRenderer.getViewportHeight()/2.0f;
        float ih = pageDataSet.mWholeVbo.getModelHeight();
        float ih2 = ih/2.0f;

        String cfi = Sv2WebtoonUniqueDataBridge.getInstance().getCfiStringForJump();
        float percent = 0;
        if (cfi != null && !cfi.isEmpty() && cfi.indexOf("@0.00:") != -1) {
            try {
                // The number is read between the marker and the last character and taken as a
                // percentage. For example, 25 becomes 0.25, and with a viewport half height of 1
                // and ih 4, Y = 1 + 2 - 0.75 * 4 = 0. Unparsable text leaves 0.
                percent = Float.parseFloat(cfi.substring(cfi.indexOf("@0.00:") + "@0.00:".length(), cfi.length() - 1));
                percent = percent / 100.0f;
            } catch (NumberFormatException e) {
            }
        }

        if (cfi != null) {
            // When the CFI names another page, the window is rebuilt around it and the slot is
            // read again.
            int index = findPageDataIndexFromCfistep(cfi);
            if (pageDataSet.mPageData.getPageIndex() != index) {
                resetPageData(index);
                pageDataSet = mPageDataSet[PAGE_CUR];
            }
        }
        mCurrent_position_x = 0;

        if (percent > 0f) {
            mCurrent_position_y = vh2 + ih2 - (1.0f - percent) * ih;

            // If the computed Y falls outside the current page while the CFI step still names this
            // page, shiftPageData gets a deltaY of 0, which allows a shift in either direction.
            if (!isCenterContainsPos()) {
                String currentCfi = CFIUtils.normalizeStep(cfi);
                String expectedCfi = CFIUtils.normalizeStep(pageDataSet.mPageData.getCfiStep());
                if (currentCfi.equals(expectedCfi)) {
                    shiftPageData(0, true);
                }
            }
        } else {
            // Y = vh/2 - ih/2 gives the page fraction 0 when unzoomed.
            mCurrent_position_y = vh2 - ih2;
        }

        updateAbsolutePositionY();
        mRootRenderer.onPageChanged();
    }

    /**
     * Returns the index of the page whose normalized CFI step equals cfistep, checking the current
     * slot's page first. Returns -1 when the current slot has no laid-out page.
     */
    private int findPageDataIndexFromCfistep(String cfistep) {
        int result = -1;
        PageDataSet pageDataSet = mPageDataSet[PAGE_CUR];
        if (pageDataSet == null || pageDataSet.mPageData == null || pageDataSet.mWholeVbo == null) {
            return result;
        }
        String currentPage = CFIUtils.normalizeStep(cfistep);

        String page = CFIUtils.normalizeStep(pageDataSet.mPageData.getCfiStep());
        // Step strings are compared only to tell whether the target is another page. Both
        // directions of the linked pages are then walked, and a match is found by equality. If
        // none matches, the result is -1.
        int dif = currentPage.compareTo(page);
        if (dif != 0) {
            ISv2PageData pageData = pageDataSet.mPageData.prevPageData();
            while (pageData != null) {
                page = CFIUtils.normalizeStep(pageData.getCfiStep());
                if (currentPage.equals(page)) {
                    return pageData.getPageIndex();
                }
                pageData = pageData.prevPageData();
            }
            pageData = pageDataSet.mPageData.nextPageData();
            while (pageData != null) {
                page = CFIUtils.normalizeStep(pageData.getCfiStep());
                if (currentPage.equals(page)) {
                    return pageData.getPageIndex();
                }
                pageData = pageData.nextPageData();
            }
        } else {
            result = pageDataSet.mPageData.getPageIndex();
        }
        return result;
    }

    /**
     * True when Y lies within the current page's half height, that is, when no shift is due; false
     * when the slot has no VBO.
     */
    private boolean isCenterContainsPos() {
        PageDataSet pageDataSet = mPageDataSet[PAGE_CUR];
        if (pageDataSet == null || pageDataSet.mWholeVbo == null) {
            return false;
        }
        float value = pageDataSet.mWholeVbo.getModelHeight() / 2.0f;
        float pos = 0.0f;
        if (Sv2WebtoonRenderer.this.mCurrent_position_y > gap() + value + pos) {
            return false;
        }
        if (Sv2WebtoonRenderer.this.mCurrent_position_y < -(value + gap() + pos)) {
            return false;
        }
        return true;
    }

    /**
     * Maps Y to a fraction of the current page. The fraction is 0 at the placement that
     * showCurrentPageTop uses for the page top, and the zoom margin is added. Example: vh 2, ih 4,
     * Y 0 and no zoom give (0 - 1 + 2) / 4 = 0.25. Returns 0 without a VBO.
     */
    public float getAbsolutePositionInPercent() {
        PageDataSet pageDataSet = mPageDataSet[PAGE_CUR];
        IPageVBO vbo = (pageDataSet != null) ? pageDataSet.mWholeVbo : null;

        if (vbo == null || mRootRenderer == null) {
            return 0.0f;
        }
        float ih = vbo.getModelHeight();
        float vh = mRootRenderer.getViewportHeight();
        float mh = getOuterFrameHeight();
        float result = (mCurrent_position_y - (vh / 2.0f) + (ih / 2.0f) + mh) / ih;
        return result;
    }

    /**
     * Pushes the current fraction to the bridge. If the bridge accepts it, mOutOfRange follows the
     * bridge's top or end state; otherwise alignWithTheEdge snaps Y to an allowed edge. Returns
     * the bridge's answer.
     */
    public boolean updateAbsolutePositionY() {

        ISv2PageData pageData = mPageDataSet[PAGE_CUR].mPageData;

        if ( pageData == null ) {
            return false;
        }

        Sv2WebtoonUniqueDataBridge bridge = Sv2WebtoonUniqueDataBridge.getInstance();
        float percent = getAbsolutePositionInPercent();
        boolean result = bridge.setAbsolutePositionWithIndex( pageData.getPageIndex(), percent );

        if ( result ) {

            if ( bridge.isContentTop() ) {
                mOutOfRange = OUT_OF_RANGE_BACKWARD;
            } else if ( bridge.isContentEnd() ) {
                mOutOfRange = OUT_OF_RANGE_FORWARD;
            } else {
                mOutOfRange = OUT_OF_RANGE_NONE;
            }
        } else {
            alignWithTheEdge();
        }
        return result;
    }

    @Override
    public int getPageTransitionDirection() {
        return 0;
    }

    @Override
    public int getContentDirection() {
        return mRootRenderer.getContentDirection();
    }

    @Override
    public IEpubPageInfo makeEpubPageInfo(ISv2PageData pageData) {
        return new EpubPageInfoForWebtoon(pageData);
    }

    @Override
    public float getViewportHeight() {
        return mRootRenderer.getViewportHeight();
    }

    @Override
    public float getViewportWidth() {
        return mRootRenderer.getViewportWidth();
    }

    /**
     * Reads the root renderer on each call until it returns a non-zero value, then keeps that
     * value.
     */
    @Override
    public float getScreenHeight() {
        if ( mScreenHeight == 0 ) {
            mScreenHeight = mRootRenderer.getScreenHeight();
        }

        return mScreenHeight;
    }

    /**
     * Cached the same way as getScreenHeight.
     */
    @Override
    public float getScreenWidth() {
        if ( mScreenWidth == 0 ) {
            mScreenWidth = mRootRenderer.getScreenWidth();
        }
        return mScreenWidth;
    }
}

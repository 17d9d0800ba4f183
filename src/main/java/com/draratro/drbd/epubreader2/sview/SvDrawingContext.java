/*
 * Shared state between input handling and page rendering for a book-page viewer. It keeps a
 * three-slot window of page data (previous, current, next) loaded from the package's spine list, a
 * zoom and pan model built from three 4x4 matrices that yields the texture window, touch and
 * interpolation positions, and the selected transition effect and page option. Input code writes
 * "t"-prefixed pending values through setters, many of them synchronized, and the render side
 * publishes them with the apply methods, ending with applyChangePageData. A page option change, a
 * new CFI or a jump goes through cleanup(), which clears zoom and textures and flags a full reload
 * from mStartCfi on the next applyChangePageData. Gestures go to the vertical or horizontal OMF
 * renderer when effect 4 or 5 is active, and to tap areas and the built-in matrix logic otherwise.
 */
package com.draratro.drbd.epubreader2.sview;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.opengl.Matrix;
import android.os.Build;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;

import com.draratro.drbd.epubreader2.IEpubPackage;
import com.draratro.drbd.epubreader2.IEpubSetting;
import com.draratro.drbd.epubreader2.IEpubViewport;
import com.draratro.drbd.epubreader2.IMyScaleGestureDetectorExt;
import com.draratro.drbd.epubreader2.IPageData;
import com.draratro.drbd.epubreader2.IPageRenderer;
import com.draratro.drbd.epubreader2.IReaderApplication;
import com.draratro.drbd.epubreader2.IResourceProvider;
import com.draratro.drbd.epubreader2.ReaderApplication;
import com.draratro.drbd.epubreader2.media.IRdkMediaPlayer;
import com.draratro.drbd.epubreader2.media.IRdkMediaPlayerManager;
import com.draratro.drbd.epubreader2.opf.IAudioElement;
import com.draratro.drbd.epubreader2.opf.IMedia;
import com.draratro.drbd.epubreader2.opf.ISpine;
import com.draratro.drbd.epubreader2.opf.ISpineList;
import com.draratro.drbd.epubreader2.opf.ISvPage;
import com.draratro.drbd.epubreader2.renderer.IPageTexture;
import com.draratro.drbd.epubreader2.sview.area.ISvArea;
import com.draratro.drbd.epubreader2.sview.area.ISvAreaAudio;

import java.util.Locale;

import logging.LogHolder;
import logging.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drawing Context.<br>
 * Holds page data, matrices and input state shared by the renderers.<br>
 */
class SvDrawingContext implements ISvDrawingContext {
    /**
     * Bounds on the zoom factor enforced in scale(), where zoom is 1 divided by the fraction of
     * the page shown. 1.0 shows the whole page and 4.0 shows a quarter of its width.
     */
    private static final float mMaxScale = 4.0f;
    private static final float mMinScale = 1.0f;

    /**
     * Set by setInterpolatorValues and cleared by applyInterpolatorValues, so each set of pending
     * interpolation values is published exactly once.
     */
    private boolean bSetInterpolatorValues;
    private boolean bReady;
    /**
     * Recomputed by setCanPeelState at every canPeel call. They tell whether the neighbouring page
     * has a viewport of matching size.
     */
    private boolean bCanPeelPrev;
    private boolean bCanPeelNext;
    /**
     * When true, the next applyChangePageData reloads all three slots from the factory instead of
     * rotating them. Set by setupSpineList, cleanup and shift(..., true), and cleared once a
     * current slot exists.
     */
    private boolean bRefreshPageData;
    /**
     * Raised by cleanup. The renderer reads it through isRequestResetRenderer and lowers it with
     * setRequestResetRenderer.
     */
    private boolean bResetRenderer;
    /**
     * Keeps setupSpineList from running again while a call is still in progress.
     */
    private boolean bInSetup;
    /**
     * Allows one auto-start sound per page. It is raised when a forward or backward page change
     * succeeds, and lowered in setupMediaPlayers once a sound resumes or auto-starts.
     */
    private boolean bCheckAutoStart = true;

    /**
     * Live interpolation duration. tDuration holds the pending value until applyInterpolatorValues
     * copies it.
     */
    private long duration;
    private long tDuration;
    /**
     * Tick set from outside. frameChange measures animation delays against it.
     */
    private long currentTick;

    /**
     * Screen size in pixels from initScreenSize. It is zero until then, and deviceOrientation
     * falls back to the window decor view in that case.
     */
    private float mWidth;
    private float mHeight;
    private float mDensity;

    /**
     * Live values. The t-prefixed copies below hold pending values until the matching apply method
     * copies them.
     */
    private int mPageOption;
    private int mPageTransitionEffect;
    private int mPageDirection;
    /**
     * 0 stays on the page, 1 moves to the next page, 2 moves to the previous one. Set by shift,
     * consumed and reset to 0 by applyChangePageData.
     */
    private int mPageChangeRequest;

    private int tPageOption;
    private int tPageTransitionEffect;
    private int tPageDirection;

    /**
     * Direction decided for the running page-turn animation, published by applyInterpolatorValues.
     */
    private int mDecidedOperationDirection;
    private int tDecidedOperationDirection;


    /**
     * Projection-view matrix, filled once by setupPvMatrix in the constructor and handed to
     * renderers by getPvMatrix.
     */
    private float[] mPV = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, };
    /**
     * The nine setLookAtM arguments in order: eye at (0, 0, 2), looking toward (0, 0, -2), with +y
     * as the up vector.
     */
    private float[] mCamera = { 0, 0, 2.0f, 0f, 0f, -2.0f, 0f, 1.0f, 0.0f, };
    /**
     * Three column-major 4x4 matrices stored back to back. Tentative holds the gesture in
     * progress, base holds the committed zoom and pan, and drawing is tentative times base. All
     * work in texture space, where 0..1 spans the page.
     */
    private float[] matrix;
    private final int kTentativeMatrix = 0 * 16;
    private final int kBaseMatrix = 1 * 16;
    private final int kDrawingMatrix = 2 * 16;

    /**
     * Visible texture window derived from the drawing matrix by updateDrawingMatrix. The identity
     * gives {0, 0, 1, 1}, which is the whole page.
     */
    private float[] mTexCoord = { 0, 0, 1, 1 }; // left, top, right, bottom

    /**
     * Live touch and interpolation points read by renderers. The t-prefixed arrays are pending
     * copies written by input setters.
     */
    private float[] down = { 0, 0 };
    private float[] now = { 0, 0 };
    private float[] ipStart = { 0, 0 };
    private float[] ipGoal = { 0, 0 };
    private float[] tDown = { 0, 0 };
    private float[] tNow = { 0, 0 };
    private float[] tIpStart = { 0, 0 };
    private float[] tIpGoal = { 0, 0 };

    /**
     * Page data (previous, current, next).
     */
    private ISvPageData[] mPageData;
    /**
     * Slot indices into mPageData and mPageTextures.
     */
    private static final int idxPrev = 0;
    private static final int idxCurrent = 1;
    private static final int idxNext = 2;

    /**
     * Context.
     */
    private Context mContext;

    /**
     * IReaderApplication.
     */
    private IReaderApplication mApplication;

    /**
     * Page data factory.
     */
    private SvPageDataFactory mPageDataFactory;

    /**
     * {@link IEpubPackage}.
     */
    private IEpubPackage mEpubPackage;

    /**
     * Textures for page bitmap.
     */
    private IPageTexture[] mPageTextures;

    /**
     * renderer
     */
    private SvOmfVerticalRenderer mSvOmfVerticalRenderer;

    /**
     * renderer
     */
    private SvOmfHorizontalRenderer mSvOmfHorizontalRenderer;

    /**
     * {@link IRdkMediaPlayerManager}
     */
    private IRdkMediaPlayerManager mMediaPlayerManager;
    /**
     * Saved player state from restoreMediaPlayerStatus. setupMediaPlayers uses it once to resume a
     * sound and then clears it.
     */
    private JSONObject mMediaPlayerStatus;

    /**
     * A Page number which is currently loaded (center).
     */
    private int mCurrentPageId;

    /**
     * CFI of the page to start from.
     */
    private String mStartCfi = null;

    /**
     * Callback.
     */
    private ICallback mCallback;

    /**
     * Callback to SvOmfVerticalRenderer, SvOmfHorizontalRenderer.
     */
    private IEventCallback mEventCallback;

    /**
     * {@link IResourceProvider}.
     */
    private IResourceProvider mResourceProvider;


    /**
     * Orientation
     */
    private static final boolean bDetectScreenOrientationForOmfOptionMode = true;
    /**
     * Results of deviceOrientation. Unknown arises only when there is no screen size and the
     * context is not an Activity.
     */
    private static final int kPortrait = 0;
    private static final int kLandscape = 1;
    private static final int kUnknown = -1;


    /**
     * Live operation read by renderers. Only applyOperation changes it, copying from
     * tOperationDirection and tOperationAttitude.
     */
    private Operation operation = new Operation();

    /**
     * Holds the operation direction and attitude. The static setters keep writes inside this file,
     * while renderers see only the read-only IOperation interface.
     */
    public static class Operation implements IPageRenderer.IOperation {

        static void setDirection(Operation op, int direction) {
            op.mDirection = direction;
        }

        static void setAttitude(Operation op, int attitude) {
            op.mAttitude = attitude;
        }

        static int getDirection(Operation op) {
            return op.mDirection;
        }

        private int mDirection;
        private int mAttitude;

        @Override
        public int direction() {
            return mDirection;
        }

        @Override
        public int attitude() {
            return mAttitude;
        }
    }


    /**
     * Stores into the pending touch-down point. Renderers see it only after applyPosition copies
     * it into down.
     */
    @Override
    public synchronized void setDown(float[] d) {
        tDown[0] = d[0];
        tDown[1] = d[1];
    }

    @Override
    public synchronized void setNow(float[] n) {
        tNow[0] = n[0];
        tNow[1] = n[1];
    }

    /**
     * Builds the three-slot arrays, the PV matrix and three identity matrices. mCurrentPageId
     * starts at -1 so the first applyChangePageData locates the start page. The media manager and
     * resource provider are taken only when the application context implements IReaderApplication;
     * otherwise they stay null.
     */
    private SvDrawingContext(Context context) {
        mContext = context;
        mPageDataFactory = SvPageDataFactory.newInstance(mContext);
        mPageData = new ISvPageData[3];

        setupPvMatrix();
        mDensity = context.getResources().getDisplayMetrics().density;
        bRefreshPageData = false;
        mPageTextures = new IPageTexture[3];
        mCurrentPageId = -1;
        matrix = new float[4 * 4 * 3];

        Matrix.setIdentityM(matrix, kBaseMatrix);
        Matrix.setIdentityM(matrix, kTentativeMatrix);
        Matrix.setIdentityM(matrix, kDrawingMatrix);

        if (mContext.getApplicationContext() instanceof IReaderApplication) {
            mApplication = (IReaderApplication) mContext.getApplicationContext();
            mMediaPlayerManager = mApplication.getMediaPlayerManager();
            mResourceProvider = mApplication.getResourceProvider();
        }
    }

    /**
     * Public entry point; the constructor is private.
     */
    public static SvDrawingContext newInstance(Context context) {
        return new SvDrawingContext(context);
    }

    @Override
    public void setupSpineList() {
        if (!bInSetup) {
            bInSetup = true;
            bReady = false;
            if (mEpubPackage != null) {
                try {
                    mEpubPackage.initSpineList(mPageOption);
                    bRefreshPageData = true;
                    bReady = true;
                } catch (Exception e) {
                    // swallow
                }
            }
            bInSetup = false;
        }
    }

    @Override
    public boolean isReady() {
        return bReady;
    }


    @Override
    public int getMaxPageNumber() {
        // -1 means no package or no spine list for the current page option.
        int pageNumber = -1;
        if (mEpubPackage != null) {
            ISpineList spineList = mEpubPackage.getSpineList(mPageOption);
            if (spineList != null) {
                pageNumber = spineList.getMaxPageNumber();
            }
        }
        return pageNumber;
    }

    /**
     * Equality with tolerance: the squared differences of width and height must each be at most
     * 25, so each size may differ by up to 5 units. Widths 100 and 104 give 16 and match; 100 and
     * 106 give 36 and do not. A null rectangle gives false.
     */
    private boolean isSameSize(RectF a, RectF b) {

        if ((a != null) && (b != null)) {
            float wa = a.left - a.right;
            float ha = a.top - a.bottom;
            float wb = b.left - b.right;
            float hb = b.top - b.bottom;
            if (((wa - wb) * (wa - wb)) <= 25 && ((ha - hb) * (ha - hb)) <= 25) {
                return true;
            }
        }
        return false;
    }

    /**
     * For two-page spreads it compares the right viewport of the first page with the left viewport
     * of the second; otherwise it compares the center viewports. A null or invalid page, or no
     * comparable pair, gives false.
     */
    private boolean isSameViewport(final ISvPageData page_a, final ISvPageData page_b) {

        if (page_a != null && page_a.isValid() && page_b != null && page_b.isValid()) {

            IEpubViewport a = page_a.getViewport();
            IEpubViewport b = page_b.getViewport();

            if (a.getRightViewport() != null && b.getLeftViewport() != null) {
                return isSameSize(a.getRightViewport(), b.getLeftViewport());

            } else if (a.getCenterViewport() != null && b.getCenterViewport() != null) {
                return isSameSize(a.getCenterViewport(), b.getCenterViewport());
            }
        }
        return false;
    }


    /**
     * Direction -1 disables peeling both ways. Directions 0 and 1 compute both flags from the
     * neighbours of the current slot. Any other value keeps the flags from the last call.
     */
    private void setCanPeelState() {

        if (mEpubPackage != null) {

            switch (mEpubPackage.getDirection()) {
                case 0: {
                    bCanPeelPrev = isSameViewport(mPageData[idxPrev], mPageData[idxCurrent]);
                    bCanPeelNext = isSameViewport(mPageData[idxCurrent], mPageData[idxNext]);
                    break;
                }

                case 1: {
                    bCanPeelPrev = isSameViewport(mPageData[idxPrev], mPageData[idxCurrent]);
                    bCanPeelNext = isSameViewport(mPageData[idxCurrent], mPageData[idxNext]);
                    break;
                }

                case -1: {
                    bCanPeelPrev = false;
                    bCanPeelNext = false;
                    break;
                }

                default:
                    break;
            }
        }
    }

    @Override
    public boolean canPeel() {
        setCanPeelState();
        // Operation direction 1 moves forward and needs bCanPeelNext; direction 2 moves back and
        // needs bCanPeelPrev. Any other direction gives false.
        if (Operation.getDirection(operation) == 1 && bCanPeelNext) {
            return true;
        } else
        if (Operation.getDirection(operation) == 2 && bCanPeelPrev) {
            return true;
        }
        return false;
    }


    @Override
    public synchronized void setOperationDirection(int direction) {
        tOperationDirection = direction;
    }

    @Override
    public void applyOperation() {
        // Publishes the pending attitude and direction into the shared operation in one step, so
        // renderers read a matching pair.
        Operation.setAttitude(operation, tOperationAttitude);
        Operation.setDirection(operation, tOperationDirection);
    }

    /**
     * Pending operation direction, written by setOperationDirection and published by
     * applyOperation.
     */
    private int tOperationDirection;

    @Override
    public synchronized void setOperationAttitude(int attitude) {
        tOperationAttitude = attitude;
    }

    /**
     * Pending operation attitude, written by setOperationAttitude and published by applyOperation.
     */
    private int tOperationAttitude;


    @Override
    public IPageRenderer.IOperation getOperation() {
        return operation;
    }

    @Override
    public int getDecidedOperationDirection() {
        return mDecidedOperationDirection;
    }

    @Override
    public void setPageDirection(int pageDirection) {
        // Stores a pending direction. getPageDirection keeps returning the old value until
        // applyPageDirection runs.
        tPageDirection = pageDirection;
    }

    @Override
    public void applyPageDirection() {
        mPageDirection = tPageDirection;
    }


    /**
     * Only records the option. applyPageOption decides whether a rebuild is needed.
     */
    private void setPageOption(int option) {
        tPageOption = option;
    }


    private void applyPageOption() {
        // When the option changes, the current page's top CFI becomes mStartCfi, so the reload
        // after cleanup returns to the same content in the new layout. An unchanged option does
        // nothing.
        if (tPageOption != mPageOption) {
            mPageOption = tPageOption;
            ISvPageData page = mPageData[idxCurrent];
            if (page != null) {
                mStartCfi = page.getLowerPageTopCfi();
            }
            cleanup();
            return;
        }
    }


    @Override
    public synchronized void setPageTransitionEffect(int pageTransitionEffect) {
        tPageTransitionEffect = pageTransitionEffect;
    }

    @Override
    public boolean applyPageTransitionEffect() {
        // Effect 5 is replaced by 4 while the device is in landscape.
        if ((tPageTransitionEffect == 5) &&
                (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
                tPageTransitionEffect = 4;
        }

        if (mPageTransitionEffect != tPageTransitionEffect) {
            // Entering or leaving effect 4 or 5 goes with a page option change, so the pending
            // option is applied first, which may trigger cleanup.
            if (mPageTransitionEffect == 5 ||
                    mPageTransitionEffect == 4 ||
                    tPageTransitionEffect == 5 ||
                    tPageTransitionEffect == 4) {
                applyPageOption();
            }
            mPageTransitionEffect = tPageTransitionEffect;
            // Effects 4 and 5 initialise their renderer and receive gestures through it, so
            // initOmfVerticalRenderer or initOmfHorizontalRenderer must have run first. Effects 0
            // to 3 leave mEventCallback null.
            switch (mPageTransitionEffect) {
                case 0:
                case 1:
                case 2:
                case 3: {
                    setEventCallback(null);
                    break;
                }

                case 4: {
                    mSvOmfVerticalRenderer.init();
                    setEventCallback(mSvOmfVerticalRenderer);
                    break;
                }

                case 5: {
                    mSvOmfHorizontalRenderer.init();
                    setEventCallback(mSvOmfHorizontalRenderer);
                    break;
                }

                default:
                    break;
            }
            // True only when the effect changed.
            return true;
        }
        return false;
    }

    @Override
    public void requestRender() {
        // Does nothing until setCallback has been called.
        if (mCallback != null) {
            mCallback.requestRender();
        }
    }

    @Override
    public long getCurrentTick() {
        return currentTick;
    }

    @Override
    public void setCurrentTick(long tick) {
        currentTick = tick;
    }

    @Override
    public int getPageDirection() {
        return mPageDirection;
    }

    @Override
    public ISvPage getPage(String cfi) {
        // Each getPage overload resolves against the spine list of the current page option and
        // gives null without a package or list.
        if (mEpubPackage != null) {
            ISpineList spineList = mEpubPackage.getSpineList(mPageOption);
            if (spineList != null) {
                return spineList.getSvPageByCfi(cfi);
            }
        }
        return null;
    }

    @Override
    public ISvPage getPage(int pageNumber) {
        if (mEpubPackage != null) {
            ISpineList spineList = mEpubPackage.getSpineList(mPageOption);
            if (spineList != null) {
                return spineList.getPageByPageNumber(pageNumber);
            }
        }
        return null;
    }

    @Override
    public ISvPage getPage(Uri uri) {
        {
            LogHolder.log(uri != null? uri.toString(): "(null)");
        }
        if (uri != null && mEpubPackage != null) {

            // A URI without a scheme is taken as a local path as it stands; otherwise the package
            // maps its path to a local one.
            String localPath = (TextUtils.isEmpty(uri.getScheme())) ? uri.getPath() :
                    mEpubPackage.getLocalPath(uri.getPath());

            if (!TextUtils.isEmpty(localPath)) {
                ISpineList spineList = mEpubPackage.getSpineList(mPageOption);
                if (spineList != null) {
                    // The first spine whose base path plus href equals the local path, ignoring
                    // case, wins. For example "OEBPS/" + "p1.xhtml" matches "oebps/P1.xhtml".
                    for (ISpine spine : spineList) {
                        IMedia media = spine.getMedia();
                        String fullPath = media.getBasePath() + media.getHref();
                        if (localPath.equalsIgnoreCase(fullPath)) {
                            return spineList.getSvPageBySpineIndex(spine.getSpineIndex());
                        }
                    }
                }
            }
        }
        return null;
    }




    @Override
    public void mark(String cfi, boolean mark) {
        // A CFI that resolves to no spine does nothing.
        if (mEpubPackage != null) {
            ISpineList spineList = mEpubPackage.getSpineList(mPageOption);
            if (spineList != null) {
                ISpine spine = spineList.getSpineByCFI(cfi);
                if (spine != null) {
                    mark(spine, mark);
                }
            }
        }
    }


    @Override
    public boolean checkAppFlags(int flags) {
        // True if any bit of flags is set in the application's extended flags. For example flags
        // 0b0110 and extended flags 0b0100 give true. The extended flags count as 0 when the
        // application is not a ReaderApplication.
        int extFlags = 0;
        Context context = mContext.getApplicationContext();
        if (context instanceof ReaderApplication) {
            extFlags = ((ReaderApplication) context).getExtFlags();
        }
        return (flags & extFlags) != 0;
    }

    @Override
    public void initScreenSize(float width, float height) {
        mWidth = width;
        mHeight = height;
        // Applying the pending option here can trigger cleanup, so a size change that came with an
        // option change reloads pages.
        applyPageOption();
    }

    /**
     * @return current page CFI (lowerPageTopCfi)
     */
    @Override
    public String getCurrentCfi() {
        // Null until applyChangePageData fills the current slot.
        ISvPageData page = mPageData[idxCurrent];
        return (page == null ? null: page.getLowerPageTopCfi());
    }

    @Override
    public ISvPageData getCurrentSvPageData() {
        return mPageData[idxCurrent];
    }

    /**
     * Sets the callback.
     *
     * @param callback An ICallback object.
     */
    @Override
    public void setCallback(ISvDrawingContext.ICallback callback) {
        mCallback = callback;
    }

    /**
     * Gets IPageData objects.
     *
     * @return An array of IPageData objects.
     */
    @Override
    public IPageData[] getPageData() {
        // Returns the internal array itself, so callers see later slot changes.
        return mPageData;
    }

    /**
     * Gets a density value.
     *
     * @return Density value.
     */
    @Override
    public float getDensity() {
        return mDensity;
    }

    /**
     * Gets page transition effect ID.
     *
     * @return Page transition effect ID.
     */
    @Override
    public int getPageTransitionEffect() {
        return mPageTransitionEffect;
    }

    /**
     * Gets textures for page bitmap.
     *
     * @return Textures for page bitmap.
     */
    @Override
    public IPageTexture[] getPageTextures() {
        // Returns the internal array; cleanup resets its SvPageTexture entries in place.
        return mPageTextures;
    }

    @Override
    public SvOmfVerticalRenderer getOmfVerticalRenderer() {
        return mSvOmfVerticalRenderer;
    }

    @Override
    public SvOmfHorizontalRenderer getOmfHorizontalRenderer() {
        return mSvOmfHorizontalRenderer;
    }


    @Override
    public SvOmfVerticalRenderer initOmfVerticalRenderer() {
        // Each call creates a fresh renderer bound to this context and replaces the previous one.
        mSvOmfVerticalRenderer = SvOmfVerticalRenderer.newInstance(mContext, this);
        return mSvOmfVerticalRenderer;
    }

    @Override
    public SvOmfHorizontalRenderer initOmfHorizontalRenderer() {
        mSvOmfHorizontalRenderer = SvOmfHorizontalRenderer.newInstance(mContext, this);
        return mSvOmfHorizontalRenderer;
    }

    @Override
    public float getScreenWidth() {
        return mWidth;
    }

    @Override
    public float getScreenHeight() {
        return mHeight;
    }

    private int deviceOrientation() {
        // The stored screen size takes priority. Equal sides count as portrait; for example
        // 1080x1920 is portrait and 1920x1080 is landscape.
        if (mWidth != 0 && mHeight != 0) {
            return (mWidth > mHeight) ? kLandscape : kPortrait;
        }
        if (mContext instanceof Activity) {
            View decorView = ((Activity) mContext).getWindow().getDecorView();
            return (decorView.getWidth() > decorView.getHeight()) ? kLandscape : kPortrait;
        }
        return kUnknown;
    }

    /**
     * Turns settings into a pending effect and page option; the caller applies them later.
     * Transition 0 and 5 map to effect 2, 2 to 1, and 4 to 3. Transitions 1 and 3 with OMF view
     * map in portrait to 5 for option mode 0 and 4 for mode 1, and outside portrait to 4.
     * Everything else maps to 0. The result is true when OMF is entered or left, or when the page
     * option changes.
     */
    @Override
    public boolean updateSettings(IEpubSetting setting) {

        int tPageTransitionEffect;

        setting.getPageTransition();
        switch (setting.getPageTransition()) {
            case 0: {
                tPageTransitionEffect = 2;
                break;
            }
            case 2: {
                tPageTransitionEffect = 1;
                break;
            }
            case 4: {
                tPageTransitionEffect = 3;
                break;
            }
            case 5: {
                tPageTransitionEffect = 2;
                break;
            }
            case 1:
            case 3: {
                if (setting.getOmfView()) {
                    if (deviceOrientation() == kPortrait) {
                        switch (setting.getOmfOptionMode()) {
                            case 0:
                                tPageTransitionEffect = 5;
                                break;
                            case 1:
                                tPageTransitionEffect = 4;
                                break;
                            default:
                                tPageTransitionEffect = 0;
                                break;
                        }
                    } else {
                        tPageTransitionEffect = 4;
                    }
                } else {
                    tPageTransitionEffect = 0;
                }
                break;
            }
            default:
                tPageTransitionEffect = 0;
                break;

        }

        int current_page_transition = getPageTransitionEffect();

        // Dirty when effect 4 or 5 is entered or left. For example 2 to 5 is dirty, 4 to 4 is not,
        // and 1 to 3 is not.
        boolean dirty = (tPageTransitionEffect == 5
                && current_page_transition != 5)
                || (tPageTransitionEffect == 4
                && current_page_transition != 4)
                ||
                (current_page_transition == 5
                        && tPageTransitionEffect != 5)
                || (current_page_transition == 4
                && tPageTransitionEffect != 4);


        setPageTransitionEffect(tPageTransitionEffect);

        int tPageOption = getPageOption();

        // From API 30 on, the window size comes from the current window metrics; earlier it comes
        // from the default display. Without a WindowManager both sides are -1, which counts as
        // portrait below.
        int width;
        int height;
        WindowManager window = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        if (window != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Rect rect = window.getCurrentWindowMetrics()
                        .getBounds();
                width = rect.width();
                height = rect.height();
            } else {
                Point point = new Point();
                window.getDefaultDisplay().getSize(point);
                width = point.x;
                height = point.y;
            }
        } else {
            width = height = -1;
        }

        // OMF vertical forces page option 2 and OMF horizontal forces 3. Effects 0 to 3 derive the
        // option from the package spread and the window shape.
        switch (tPageTransitionEffect) {
            case 4: {
                tPageOption = 2;
                break;
            }
            case 5: {
                tPageOption = 3;
                break;
            }
            case 0:
            case 1:
            case 2:
            case 3: {

                // Spread 0 or 1 gives a single page (0) in portrait and two pages (1) in
                // landscape; for example 1920x1080 gives 1. Spread 2 is the reverse, 3 forces 1, 4
                // forces 0, and other values keep the current option. Spread counts as 0 without a
                // package.
                int spread = (mEpubPackage != null)? mEpubPackage.getSpread(): 0;
                switch (spread) {
                    case 0:
                    case 1: {
                        tPageOption = (width <= height) ? 0 : 1;
                        break;
                    }
                    case 2: {
                        tPageOption = (height <= width) ? 0 : 1;
                        break;
                    }
                    case 3: {
                        tPageOption = 1;
                        break;
                    }
                    case 4: {
                        tPageOption = 0;
                        break;
                    }
                    default:
                        break;
                }

                break;
            }
            default:
                break;
        }

        // Only the pending option is set here; applyPageOption later rebuilds pages.
        if (getPageOption() != tPageOption) {
            setPageOption(tPageOption);
            dirty = true;

        }

        requestRender();
        return dirty;
    }

    /**
     * Gets a current page option ID.
     *
     * @return Current page option ID.
     */
    @Override
    public int getPageOption() {
        return mPageOption;
    }

    @Override
    public IPageDataFactory getPageDataFactory() {
        return mPageDataFactory;
    }

    @Override
    public RectF getSystemTapArea() {
        return mApplication.getSystemTapArea();
    }

    @Override
    public void applyPosition() {
        now[0] = tNow[0];
        now[1] = tNow[1];

        down[0] = tDown[0];
        down[1] = tDown[1];
    }

    @Override
    public synchronized void resetPosition() {
        tNow[0] = tNow[1] = 0f;
        tDown[0] = tDown[1] = 0f;
    }

    @Override
    public void setInterpolatorValues(float[] start, float[] goal, long duration, int attitude, int direction) {

        // With attitude 1, asking to go past the last page reports result 2, and asking to go
        // before the first page reports 3, before the values are stored.
        if (attitude == 1) {
            ISvPageData pageData = getCurrentSvPageData();
            if (pageData != null) {
                if (direction == 1) {
                    if (pageData.isLastPage() && (mCallback != null)) {
                        mCallback.onPageTurnCompleted(2);
                    }
                } else
                if (direction == 2) {
                    if (pageData.isFirstPage() && (mCallback != null)) {
                        mCallback.onPageTurnCompleted(3);
                    }
                }
            }
        }

        // The values are stored as pending and published once by applyInterpolatorValues.
        bSetInterpolatorValues = true;
        tIpStart[0] = start[0];
        tIpStart[1] = start[1];

        tIpGoal[0] = goal[0];
        tIpGoal[1] = goal[1];

        tDuration = duration;
        tDecidedOperationAttitude = attitude;
        tDecidedOperationDirection = direction;
    }

    @Override
    public boolean applyInterpolatorValues() {
        if (bSetInterpolatorValues) {
            ipStart[0] = tIpStart[0];
            ipStart[1] = tIpStart[1];
            ipGoal[0] = tIpGoal[0];
            ipGoal[1] = tIpGoal[1];
            duration = tDuration;
            bSetInterpolatorValues = false;
            mDecidedOperationAttitude = tDecidedOperationAttitude;
            mDecidedOperationDirection = tDecidedOperationDirection;
            return true;
        }
        return false;
    }

    /**
     * Pending decided attitude, published with the other interpolation values.
     */
    private int tDecidedOperationAttitude;

    @Override
    public int getDecidedOperationAttitude() {
        return mDecidedOperationAttitude;
    }

    /**
     * Decided attitude read by renderers after applyInterpolatorValues.
     */
    private int mDecidedOperationAttitude;

    @Override
    public void mark(ISpine spine, boolean mark) {
        mPageDataFactory.mark(spine, mark);
        for (ISvPageData pageData : mPageData) {
            if (pageData != null) {
                pageData.update();
            }
        }
    }

    @Override
    public void forceUpdatePages() {
        for (ISvPageData pageData : mPageData) {
            if (pageData != null) {
                pageData.update();
            }
        }
        requestRender();
    }


    @Override
    public float getBookmarkSize() {
        // Fixed bookmark size, independent of density and screen.
        return 10f;
    }


    /**
     * Gets a pv matrix.
     *
     * @return A pv matrix.
     */
    @Override
    public float[] getPvMatrix() {
        return mPV;
    }


    /**
     * Formats the 16 values starting at index i as four rows. Because storage is column-major, row
     * one reads i, i+4, i+8 and i+12.
     */
    private static String printMatrix(String title, String prefix, float[] mat, int i) {
        return String.format(Locale.US,
                "%s %s\n" +
                        "%s %.2f %.2f %.2f %.2f\n" + // x * matrix
                        "%s %.2f %.2f %.2f %.2f\n" + // y * matrix
                        "%s %.2f %.2f %.2f %.2f\n" + // z * matrix
                        "%s %.2f %.2f %.2f %.2f\n" + // w * matrix
                        "%s ---- ---- ---- ----",
                prefix, title,
                prefix, mat[i + 0], mat[i + 4], mat[i + 8], mat[i + 12],
                prefix, mat[i + 1], mat[i + 5], mat[i + 9], mat[i + 13],
                prefix, mat[i + 2], mat[i + 6], mat[i + 10], mat[i + 14],
                prefix, mat[i + 3], mat[i + 7], mat[i + 11], mat[i + 15],
                prefix);
    }


    /**
     * Works in texture space, where element 0 of a matrix is the fraction of page width shown. The
     * new tentative scale is the previous tentative scale divided by scaleFactor, and zoom is
     * clamped to 1..4. For example base 1, tentative 1 and factor 2 give scale 0.5 (zoom 2);
     * factor 8 would give zoom 8, so scale is clamped to 0.25.
     */
    private synchronized void scale(float scaleFactor, float pivotX, float pivotY){

        float scale = 1.f / scaleFactor * matrix[kTentativeMatrix + 0];
        float baseScale = matrix[kBaseMatrix + 0];
        float zoom = 1.0f / (baseScale * scale);

        if (zoom > mMaxScale) {
            scale = 1.0f / mMaxScale / baseScale;
        }

        if (zoom < mMinScale) {
            scale = 1.0f / mMinScale / baseScale;
        }

        // Turns the pivot from a screen fraction into texture coordinates through the base matrix.
        // For example base scale 0.5, translation 0.25 and pivot 0.5 give 0.5.
        float x = baseScale * pivotX + matrix[kBaseMatrix + 12];
        float y = baseScale * pivotY + matrix[kBaseMatrix + 13];


        // Translate, scale, translate back, so the pivot point stays in place while the page
        // zooms.
        Matrix.setIdentityM(matrix, kTentativeMatrix);

        Matrix.translateM(matrix, kTentativeMatrix, x, y, 0.0f);
        Matrix.scaleM(matrix, kTentativeMatrix, scale, scale, 0.0f);
        Matrix.translateM(matrix, kTentativeMatrix, -x, -y, 0.0f);


        // keep the page inside the view, at most 5 passes
        int retry = 5;
        // Each pass pushes the window back inside 0..1. The left and top edges are bx*ss plus the
        // tentative translation, and the right and bottom edges add bs*ss. Correcting one edge can
        // move the other, so up to five passes run. For example ss 0.5, bx 0, bs 1 and translation
        // -0.1 move the translation back to 0.
        boolean bAdjusted;
        do {
            retry--;
            bAdjusted = false;

            float ss = matrix[kTentativeMatrix + 0];
            float bx = matrix[kBaseMatrix + 12];
            float by = matrix[kBaseMatrix + 13];

            if (matrix[kTentativeMatrix + 12] < -bx * ss) {
                matrix[kTentativeMatrix + 12] = -bx * ss;
                bAdjusted = true;
            }

            if (matrix[kTentativeMatrix + 13] < -by * ss) {
                matrix[kTentativeMatrix + 13] = -by * ss;
                bAdjusted = true;
            }

            float bs = matrix[kBaseMatrix + 0];

            if (bs * ss + (bx * ss + matrix[kTentativeMatrix + 12]) > 1.0f) { // right side beyond right edge
                matrix[kTentativeMatrix + 12] = 1.0f - bx * ss - bs * ss;
                bAdjusted = true;
            }

            if (bs * ss + (by * ss + matrix[kTentativeMatrix + 13]) > 1.0f) { // bottom beyond bottom edge
                matrix[kTentativeMatrix + 13] = 1.0f - by * ss - bs * ss;
                bAdjusted = true;
            }
        } while (bAdjusted && retry > 0);



        // The drawing matrix and texture window change only here, after the clamp.
        updateDrawingMatrix();
    }

    private void updateDrawingMatrix() {
        // Drawing is tentative times base. The texture window is then read from its translation
        // (indices 12 and 13) and x scale (index 0), used for both width and height. For example
        // scale 0.5 with translation 0.25 gives {0.25, 0.25, 0.75, 0.75}.
        Matrix.multiplyMM(matrix, kDrawingMatrix, matrix, kTentativeMatrix, matrix, kBaseMatrix);

        mTexCoord[0] = matrix[kDrawingMatrix + 12];
        mTexCoord[1] = matrix[kDrawingMatrix + 13];
        mTexCoord[2] = mTexCoord[0] + matrix[kDrawingMatrix + 0];
        mTexCoord[3] = matrix[kDrawingMatrix + 0] + mTexCoord[1];
    }

    @Override
    public float getScale() {
        // Index 0 is the drawing x scale: 1 when not zoomed and 0.5 at 2x zoom.
        return matrix[kDrawingMatrix + 5 - 5];
    }

    /**
     * Clears the tentative matrix so a gesture starts from the committed base.
     */
    private synchronized void scaleBegin(float scaleFactor, float pivotX, float pivotY) {
        Matrix.setIdentityM(matrix, kTentativeMatrix);
        updateDrawingMatrix();
    }

    /**
     * Commits the drawing matrix as the new base and resets the tentative matrix, so the visible
     * window does not change.
     */
    private synchronized void scaleEnd(float scaleFactor, float pivotX, float pivotY) {
        System.arraycopy(matrix, kDrawingMatrix, matrix, kBaseMatrix, 16);
        Matrix.setIdentityM(matrix, kTentativeMatrix);
        updateDrawingMatrix();
    }


    @Override
    public synchronized void scroll(float dx, float dy) {

        // Limits are the distances from the current window to each page edge, times the base
        // scale. For example base scale 0.5 and window {0.25, 0.25, 0.75, 0.75} give {-0.125,
        // -0.125, 0.125, 0.125}, so dx 0.3 becomes 0.125.
        float scale = matrix[kBaseMatrix + 0];

        float[] limits = new float[] {
                (0.0f - mTexCoord[0]) * scale,
                (0.0f - mTexCoord[1]) * scale,
                (1.0f - mTexCoord[2]) * scale,
                (1.0f - mTexCoord[3]) * scale,	};

        if (limits[3] > 1.0f) {
            limits[3] = 1.0f;
        }

        if (dx < limits[0]) {
            dx = limits[0];
        }
        if (limits[2] < dx) {
            dx = limits[2];
        }
        if (dy < limits[1]) {
            dy = limits[1];
        }

        if (limits[3] < dy) {
            dy = limits[3];
        }

        // translateM post-multiplies the base matrix, so the base translation moves by base scale
        // times the clamped dx and dy. Any tentative gesture is dropped.
        Matrix.setIdentityM(matrix, kTentativeMatrix);
        Matrix.translateM(matrix, kBaseMatrix, dx, dy, 0.0f);

        updateDrawingMatrix();
    }


    /**
     * Orthographic box of -1..1 in x and y with near 0.2 and far 10. The camera sits at z = 2
     * looking toward -z, so the z = 0 plane lies at distance 2, inside the range.
     */
    private void setupPvMatrix() {
        float[] ortho = new float[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, };
        Matrix.orthoM(ortho, 0, -1.0f, 1.0f, -1.0f, 1.0f, 0.2f, 10.0f);

        // camera
        float[] look = new float[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, };
        Matrix.setLookAtM(look, 0, mCamera[0], mCamera[1], mCamera[2], mCamera[3], mCamera[4], mCamera[5], mCamera[6], mCamera[7], mCamera[8]);

        Matrix.multiplyMM(mPV, 0, ortho, 0, look, 0);
    }


    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public float[] getGoalPos() {
        return ipGoal;
    }

    @Override
    public float[] getNow() {
        return now;
    }

    @Override
    public float[] getDown() {
        return down;
    }

    @Override
    public float[] getStartPos() {
        return ipStart;
    }

    @Override
    public void onStop() {
        // Drops readiness and clears zoom, textures and the factory cache; bRefreshPageData makes
        // the next applyChangePageData reload.
        bReady = false;
        cleanup();

    }

    /**
     * Pausing and resuming keep all state as it is.
     */
    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onSurfaceCreated() {

        // A new GL surface needs the active OMF renderer set up again. This matches how
        // applyPageTransitionEffect binds the event callback.
        switch (getPageTransitionEffect()) {
            case 4: {
                mSvOmfVerticalRenderer.init();
                setEventCallback(mSvOmfVerticalRenderer);
                break;
            }
            case 5: {
                mSvOmfHorizontalRenderer.init();
                setEventCallback(mSvOmfHorizontalRenderer);
                break;
            }

            case 0:
            case 1:
            case 2:
            case 3:
                setEventCallback(null);
                break;

            default:
                break;
        }
    }


    /**
     * Runs only with a current page and a media manager. First each player whose href does not
     * match the page's first audio area is stopped through the callback and removed. Then each
     * audio area either resumes from the saved status or, once per page, auto-starts. The saved
     * status is cleared afterwards, so it is used for one page only.
     */
    private void setupMediaPlayers() {

        {
            LogHolder.log();
        }
        if (mPageData[idxCurrent] != null
                && mMediaPlayerManager != null) {

            mMediaPlayerManager.foreach(new IRdkMediaPlayerManager.ILambda() {


                // only the first audio area of the current page is compared
                private boolean isPlaying(String href) {
                    if (href != null) {
                        for (ISvArea area : mPageData[idxCurrent].getSvTapAreas()) {
                            if (area instanceof ISvAreaAudio) {
                                {
                                    LogHolder.log(area.toString());
                                }
                                ISvAreaAudio audioArea = (ISvAreaAudio) area;
                                return href.equals(audioArea.getAudioElement().getHref());
                            }
                        }
                    }
                    return false;
                }
                @Override
                public void execute(final IRdkMediaPlayerManager manager, final IRdkMediaPlayer mediaPlayer) {

                    // Empty entries in the manager are skipped.
                    if (mediaPlayer == null) {
                        return;
                    }

                    boolean playing = isPlaying(mediaPlayer.getHref());

                    if (!playing) {
                        // The callback is told the element CFI before the player is removed from
                        // the manager.
                        if (mCallback != null) {
                            mCallback.stopSound(mediaPlayer.getAudioElementCfi());
                        }
                        mMediaPlayerManager.remove(mediaPlayer);
                    }
                }
            });

            for (ISvArea area : mPageData[idxCurrent].getSvTapAreas()) {
                if (area instanceof ISvAreaAudio) {
                    IAudioElement audioElement = ((ISvAreaAudio) area).getAudioElement();
                    IRdkMediaPlayerManager.IStatus status = mMediaPlayerManager.getStatus(mMediaPlayerStatus, audioElement);

                    // A saved status is used only when a callback exists. Using it also blocks
                    // auto-start for this page.
                    if (status != null && status.isResume()) {
                        if (mCallback != null) {
                            mMediaPlayerStatus = null;
                            mCallback.playSoundResume(audioElement, status);
                            bCheckAutoStart = false;
                        }
                    }
                    // Auto-start needs three things: the once-per-page flag, the package setting
                    // and the element's own flag.
                    if (bCheckAutoStart && mEpubPackage.getSetting().enableAutoStart() && audioElement.isAutoStart()) {
                        bCheckAutoStart = false;
                        if (mCallback != null) {
                            mCallback.playSoundAutoStart(audioElement);
                        }
                    }
                }
            }
            mMediaPlayerStatus = null;
        }
    }




    /**
     * Tick of the last animation advance. Starting at -1 lets the first advance happen once
     * currentTick exceeds delay minus 1; for example delay 100 advances at tick 100.
     */
    private long lastTick = -1;


    @Override
    public void frameChange(ISvPageData pageData) {
        boolean changed = false;

        ISvPage page = pageData.getSvPage();
        ISpine centerSpine = page.getCenterSpine();
        ISpine[] spines = new ISpine[] { centerSpine };

        if (centerSpine == null) {
            spines = new ISpine[] { page.getLeftSpine(), page.getRightSpine(), };
        }

        for (ISpine spine : spines) {
            if (spine != null && spine.hasAnimation() && spine.isAnimationActive()) {
                int duration = spine.getDelay();
                if (lastTick + duration < getCurrentTick()) {
                    spine.advance();
                    changed = true;
                }
            }
        }

        if (changed) {
            lastTick = getCurrentTick();
        }
    }

    @Override
    public boolean hasAnimation() {
        // Looks only at the current slot. A center spine decides alone; otherwise the left and
        // right spines are combined with OR.
        boolean hasAnimation = false;
        IPageData data = getPageData()[1];
        if (data instanceof ISvPageData) {
            ISvPageData pageData = (ISvPageData) data;
            ISpine centerSpine = pageData.getSvPage().getCenterSpine();
            if (centerSpine != null) {
                hasAnimation = centerSpine.hasAnimation();
            } else {
                ISpine leftSpine = pageData.getSvPage().getLeftSpine();
                if (leftSpine != null) {
                    hasAnimation |= leftSpine.hasAnimation();
                }
                ISpine rightSpine = pageData.getSvPage().getRightSpine();
                if (rightSpine != null) {
                    hasAnimation |= rightSpine.hasAnimation();
                }
            }
        }
        return hasAnimation;
    }


    @Override
    public void setEventCallback(final IEventCallback eCallback) {
        mEventCallback = eCallback;
    }

    @Override
    public boolean onTap(float x, float y, final ISvDrawingContext.ICallback callback) {

        // Effects 4 and 5 hand the tap to their renderer. Effects 0 to 3 convert the screen point
        // to page pixels and let the first tap area that contains it handle the tap; the current
        // page is then refreshed.
        boolean result = false;
        ISvPageData pageData = getCurrentSvPageData();
        if (pageData != null) {

            switch (getPageTransitionEffect()) {
                case 4: {
                    result = mSvOmfVerticalRenderer.onTap(this, x, y, callback);
                    break;
                }

                case 5: {
                    result = mSvOmfHorizontalRenderer.onTap(this, x, y, callback);
                    break;
                }

                case 0:
                case 1:
                case 2:
                case 3: {

                    // tap position in page coordinates
                    float tapX = x * getScale() + mTexCoord[0] * getScreenWidth();
                    float tapY = y * getScale() + mTexCoord[1] * getScreenHeight();

                    for (ISvArea area : pageData.getSvTapAreas()) {

                        if (area.contains(tapX, tapY)) {
                            result = area.onTap(tapX, tapY, callback);
                            getCurrentSvPageData().update();
                            break;
                        }
                    }
                    break;
                }

                default:
                    break;
            }
        }
        return result;
    }


    @Override
    public boolean onScroll(float dx, float dy) {
        // Each gesture forward returns false when no event callback is set, which is the case for
        // effects 0 to 3.
        return (mEventCallback != null) && mEventCallback.onScroll(this, dx, dy);
    }

    @Override
    public boolean onDown(float x, float y) {
        return (mEventCallback != null) && mEventCallback.onDown(this, x, y);
    }

    @Override
    public boolean onScrollUp(float x, float y) {
        return (mEventCallback != null) && (mEventCallback.onScrollUp(this, x, y));
    }

    @Override
    public boolean onScaleBegin(float scale, float pivotX, float pivotY) {
        return (mEventCallback != null) && mEventCallback.onScaleBegin(this, scale, pivotX, pivotY);
    }

    @Override
    public boolean onScale(float scale, float pivotX, float pivotY) {
        return (mEventCallback != null) && mEventCallback.onScale(this, scale, pivotX, pivotY);
    }

    @Override
    public boolean onScaleEnd(float scale, float pivotX, float pivotY) {

        return (mEventCallback != null) && mEventCallback.onScaleEnd(this, scale, pivotX, pivotY);
    }

    @Override
    public boolean onFling(float startX, float startY, float dx, float dy) {
        return (mEventCallback != null) && mEventCallback.onFling(this, startX, startY, dx, dy);
    }

    @Override
    public boolean onDoubleTap(float x, float y) {
        return (mEventCallback != null) && mEventCallback.onDoubleTap(this, x, y);
    }

    @Override
    public void initByDoubleTap(final MotionEvent e) {

        if (mEpubPackage != null && mEpubPackage.getSetting().useFitToPage()) {

            ISvPageData currentSvPageData = getCurrentSvPageData();

            if (currentSvPageData != null) {

                IEpubViewport v = currentSvPageData.getViewport();
                if (v.getCenterViewport() != null) {

                    RectF centerViewport = v.getCenterViewport();
                    {
                        LogHolder.log(centerViewport.left, centerViewport.top, centerViewport.right, centerViewport.bottom);
                    }

                    // Starting from identity makes the ratio an absolute zoom, not one relative to
                    // earlier zoom.
                    Matrix.setIdentityM(matrix, kBaseMatrix);
                    Matrix.setIdentityM(matrix, kTentativeMatrix);

                    float width = this.mWidth;
                    float height = this.mHeight;

                    // Height is capped at 1.6 times the width; zoom happens only if it would
                    // enlarge. For example 1000x2000 caps height at 1600, and a viewport 1200 high
                    // gives ratio 1.33.
                    if (height > width * 1.6f) {
                        height = width * 1.6f;
                    }

                    float ratio = height / (float) (centerViewport.bottom - centerViewport.top);

                    if (ratio > 1.f) {

                        float pivotX = 0.5f;
                        float pivotY = 0.5f;

                        scaleBegin(ratio, pivotX, pivotY);
                        scale(ratio, pivotX, pivotY);
                        scaleEnd(ratio, pivotX, pivotY);
                    }
                } else {

                    float width = this.mWidth;
                    float height = this.mHeight;

                    // Width is capped at 1.6 times the height. The span runs from the left
                    // viewport's left edge to the right viewport's right edge.
                    if (width > height * 1.6f) {
                        width = height * 1.6f;
                    }

                    RectF right = null;
                    RectF left = null;

                    if (v.getLeftViewport() != null) {
                        left = v.getLeftViewport();
                        {
                            LogHolder.log(left.left, left.top, left.right, left.bottom);
                        }
                    }

                    if (v.getRightViewport() != null) {
                        right = v.getRightViewport();
                        {
                            LogHolder.log(right.left, right.top, right.right, right.bottom);
                        }
                    }

                    float l = (left != null) ? left.left : 0;
                    float r = (right != null) ? right.right : 0;

                    // Neither edge found means no zoom. A missing edge is filled from the other.
                    // For example width 1600 with only l = 100 gives r = 900 and ratio 2.
                    if (l != 0 || r != 0) {
                        if (l == 0) {
                            l = width - r; // fill
                        }

                        if (r == 0) {
                            r = l + width / 2; // fill
                        }

                        float ratio = width / (r - l);

                        if (ratio > 1.f) {

                            float pivotX = 0.5f;
                            float pivotY = 0.5f;

                            scaleBegin(ratio, pivotX, pivotY);
                            scale(ratio, pivotX, pivotY);
                            scaleEnd(ratio, pivotX, pivotY);
                        }
                    }

                }

            }
        } else {
            // The tap point becomes a screen fraction. For example (300, 500) on 1000x2000 gives
            // pivot (0.3, 0.25), and factor 2 shows half the page around it, within the clamp.
            Matrix.setIdentityM(matrix, kBaseMatrix);
            Matrix.setIdentityM(matrix, kTentativeMatrix);

            float pivotX = e.getX() / mWidth;
            float pivotY = e.getY() / mHeight;

            scaleBegin(2.0f, pivotX, pivotY);
            scale(2.0f, pivotX, pivotY);
            scaleEnd(2.0f, pivotX, pivotY);
        }

    }


    @Override
    public void scalingInitPivot(final ScaleGestureDetector detector) {
        LogHolder.log();
        float pivotX = detector.getFocusX() / mWidth;
        float pivotY = detector.getFocusY() / mHeight;

        if (mApplication.ignoreFocusInQuickZooming() && detector instanceof IMyScaleGestureDetectorExt && ((IMyScaleGestureDetectorExt) detector).inAnchoredScaleModeDoubleTap()) {
            pivotX = 0.5f;
            pivotY = 0.5f;
        }

        scaleBegin(detector.getScaleFactor(), pivotX, pivotY);
    }

    @Override
    public void scalingApplyGesture(ScaleGestureDetector detector) {
        LogHolder.log();
        float pivotX = detector.getFocusX() / mWidth;
        float pivotY = detector.getFocusY() / mHeight;

        if (mApplication.ignoreFocusInQuickZooming() && detector instanceof IMyScaleGestureDetectorExt && ((IMyScaleGestureDetectorExt) detector).inAnchoredScaleModeDoubleTap()) {
            pivotX = 0.5f;
            pivotY = 0.5f;
        }

        scale(detector.getScaleFactor(), pivotX, pivotY);
    }

    @Override
    public void scalingDone(ScaleGestureDetector detector) {
        LogHolder.log();
        float pivotX = detector.getFocusX() / mWidth;
        float pivotY = detector.getFocusY() / mHeight;

        if (mApplication.ignoreFocusInQuickZooming() && detector instanceof IMyScaleGestureDetectorExt && ((IMyScaleGestureDetectorExt) detector).inAnchoredScaleModeDoubleTap()) {
            pivotX = 0.5f;
            pivotY = 0.5f;
        }

        scaleEnd(detector.getScaleFactor(), pivotX, pivotY);
    }

    /**
     * Drops readiness, resets the page textures, clears zoom and resets the factory for the
     * current option. Callers set mStartCfi beforehand, because the reload that bRefreshPageData
     * forces starts from it.
     */
    private void cleanup() {
        bReady = false;

        for (IPageTexture texture : mPageTextures) {
            if (texture instanceof SvPageTexture) {
                ((SvPageTexture) texture).reset();
            }
        }

        resetTexCoord();

        if (mPageDataFactory != null) {
            mPageDataFactory.reset(0, 0, mPageOption);
        }

        bRefreshPageData = true;
        setRequestResetRenderer(true);
    }


    @Override
    public void resetTexCoord() {


        // Reports result 4 when the view was zoomed, before the matrices are cleared.
        if (getScale() != 1.f && mCallback != null) {
            mCallback.onPageTurnCompleted(4);
        }


        Matrix.setIdentityM(matrix, kTentativeMatrix);
        Matrix.setIdentityM(matrix, kBaseMatrix);

        updateDrawingMatrix();
    }

    @Override
    public void setRequestResetRenderer(boolean bResetRenderer) {
        this.bResetRenderer = bResetRenderer;
    }

    @Override
    public boolean isRequestResetRenderer() {
        return bResetRenderer;
    }

    @Override
    public void nextPosition(boolean fromStart) {
        // Only the OMF effects keep a scroll position; other effects ignore the call.
        switch (mPageTransitionEffect) {
            case 4:
                mSvOmfVerticalRenderer.nextPosition(this, fromStart);
                break;
            case 5:
                mSvOmfHorizontalRenderer.nextPosition(this, fromStart);
                break;
            default:
                break;
        }
    }

    @Override
    public void getTexCoord(float[] texCoord, int offset) {
        System.arraycopy(mTexCoord, 0, texCoord, offset, 4);
    }


    @Override
    public void shift(int direction, boolean forceRefresh) {
        this.mPageChangeRequest = direction;
        bRefreshPageData = forceRefresh;
    }

    @Override
    public boolean applyChangePageData(final long tick) {

        boolean result = false;
        boolean bSetNewPage = false; // for AutoStart check
        if (mEpubPackage != null) {
            ISpineList spineList = mEpubPackage.getSpineList(mPageOption);
            if (spineList != null && spineList.isReady()) {
                // mCurrentPageId is -1 before the first load. A CFI that is not found starts at
                // page 0.
                if (bRefreshPageData || mCurrentPageId == -1) {
                    ISvPage svPage = spineList.getSvPageByCfi(mStartCfi);
                    if (svPage != null) {
                        mCurrentPageId = svPage.getPageId();
                    } else {
                        {
                            LogHolder.log();
                        }
                        mCurrentPageId = 0;
                    }
                    bSetNewPage = true;

                }

                int currentPageId = mCurrentPageId;
                int nextPageId = spineList.nextPageId(currentPageId);
                int prevPageId = spineList.prevPageId(currentPageId);

                // For example current 5 with request 1 and next 6 makes 6 current; the slots then
                // hold 5, 6 and nextPageId(6), and the neighbour ids follow.
                switch (mPageChangeRequest) {
                    case 1: {
                        if (nextPageId != -1) {
                            bCheckAutoStart = true;
                            int newNextPageId = spineList.nextPageId(nextPageId);
                            mCurrentPageId = nextPageId;
                            if (bRefreshPageData) {
                                mPageData[idxPrev] = mPageDataFactory.get(currentPageId);
                                mPageData[idxCurrent] = mPageDataFactory.get(nextPageId);
                                mPageData[idxNext] = mPageDataFactory.get(newNextPageId);
                            } else {
                                // Rotation disposes the slot that drops out, shifts the other two
                                // and loads only the new neighbour.
                                mPageDataFactory.dispose(mPageData[idxPrev]);
                                mPageData[idxPrev] = mPageData[idxCurrent];
                                mPageData[idxCurrent] = mPageData[idxNext];
                                mPageData[idxNext] = mPageDataFactory.get(newNextPageId);
                                bSetNewPage = true;
                            }
                            prevPageId = currentPageId;
                            nextPageId = newNextPageId;
                            break;
                        }
                        // Moving forward past the last page keeps the page; the slots reload only
                        // if a refresh was asked for, and the request is still cleared below.
                        if (bRefreshPageData) {
                            mPageData[idxPrev] = mPageDataFactory.get(prevPageId);
                            mPageData[idxCurrent] = mPageDataFactory.get(currentPageId);
                            mPageData[idxNext] = mPageDataFactory.get(nextPageId);
                        }
                        break;
                    }

                    case 2: {
                        if (prevPageId != -1) {
                            bCheckAutoStart = true;
                            int newPrevPageId = spineList.prevPageId(prevPageId);
                            mCurrentPageId = prevPageId;
                            if (bRefreshPageData) {
                                mPageData[idxPrev] = mPageDataFactory.get(newPrevPageId);
                                mPageData[idxCurrent] = mPageDataFactory.get(prevPageId);
                                mPageData[idxNext] = mPageDataFactory.get(currentPageId);
                            } else {
                                // Mirror of the forward case: the next slot is disposed and only
                                // the new previous page is loaded.
                                mPageDataFactory.dispose(mPageData[idxNext]);
                                mPageData[idxNext] = mPageData[idxCurrent];
                                mPageData[idxCurrent] = mPageData[idxPrev];
                                mPageData[idxPrev] = mPageDataFactory.get(newPrevPageId);
                                bSetNewPage = true;
                            }
                            nextPageId = currentPageId;
                            prevPageId = newPrevPageId;
                            break;
                        }
                        if (bRefreshPageData) {
                            mPageData[idxPrev] = mPageDataFactory.get(prevPageId);
                            mPageData[idxCurrent] = mPageDataFactory.get(currentPageId);
                            mPageData[idxNext] = mPageDataFactory.get(nextPageId);
                        }
                        break;
                    }

                    case 0: {
                        if (bRefreshPageData) {
                            mPageData[idxPrev] = mPageDataFactory.get(prevPageId);
                            mPageData[idxCurrent] = mPageDataFactory.get(currentPageId);
                            mPageData[idxNext] = mPageDataFactory.get(nextPageId);
                        }
                        break;
                    }

                    default:
                        break;
                }

                if (mPageData[idxCurrent] != null) {
                    // The cast expects the factory's own page data type. A neighbour id of -1
                    // marks the first or last page.
                    SvPageDataFactory.SvPageData currentPageData = (SvPageDataFactory.SvPageData) mPageData[idxCurrent];
                    currentPageData.bFirstPage = prevPageId == -1;
                    currentPageData.bLastPage = nextPageId == -1;
                    // Media players are set up again only when the current page was replaced or
                    // reloaded.
                    if (bSetNewPage || bRefreshPageData) {
                        {
                            LogHolder.log(idxCurrent);
                        }
                        setupMediaPlayers();
                    }

                    // Clearing these here means the next call does nothing until shift or cleanup
                    // asks again.
                    bRefreshPageData = false;
                    mPageChangeRequest = 0;

                    if (bSetNewPage) {
                        if (mCallback != null) {
                            mCallback.onPageChanged();
                            mCallback.onPageTurnCompleted(1);
                        }
                    }

                    // Every tap area receives the tick; any that returns true makes the result
                    // true.
                    for (ISvArea area : mPageData[idxCurrent].getSvTapAreas()) {
                        if (area.setTick(tick)) {
                            result = true;
                        }
                    }

                    return result || bSetNewPage;
                }

            } else {
                {
                    LogHolder.log();
                }
            }
        }
        return false;
    }


    @Override
    public void setCfi(String cfi) {

        // A non-empty CFI equal to the current start is ignored. An empty CFI, or a different one,
        // is stored and forces a reload.
        boolean isCfiEmpty = TextUtils.isEmpty(cfi);

        if (!isCfiEmpty && cfi.equals(mStartCfi)) {
            return;
        }

        mStartCfi = cfi;

        cleanup();
    }

    @Override
    public void setEpubPackage(IEpubPackage epubPackage) {
        // Sets the direction, maps the package settings to a pending effect and option, applies
        // the option, and only then hands the package to the factory.
        LogHolder.log(epubPackage.toString());
        mEpubPackage = epubPackage;
        setPageDirection(epubPackage.getDirection());
        applyPageDirection();
        if (mEpubPackage != null) {
            updateSettings(mEpubPackage.getSetting());
            applyPageOption();
        }
        mPageDataFactory.setEpubPackage(epubPackage);
    }

    @Override
    public void jump(ISvPage page, ISvDrawingContext.IJumpLambda lambda) {
        // The CFI of the page being left goes to the lambda, using the lower top CFI or the higher
        // one when that is empty.
        ISvPageData currentSvPageData = getCurrentSvPageData();
        String currentCfi = null;
        if (currentSvPageData != null) {
            currentCfi = currentSvPageData.getLowerPageTopCfi();
            if (TextUtils.isEmpty(currentCfi)) {
                currentCfi = currentSvPageData.getHigherPageTopCfi();
            }
        }

        boolean changed = false;
        // Reloads only when the target page differs; jumping to the current page just calls the
        // lambda and resets the renderers' positions.
        if (mCurrentPageId != page.getPageId()) {
            mStartCfi = page.getLowerCfi();
            cleanup();
            changed = true;
        }

        if (lambda != null) {
            lambda.onCompleted(changed, currentCfi, page);
        }

        // Each OMF renderer that exists returns to the top of the current page.
        if (mSvOmfVerticalRenderer != null) {
            mSvOmfVerticalRenderer.showCurrentPageTop(this);
        }
        if (mSvOmfHorizontalRenderer != null) {
            mSvOmfHorizontalRenderer.showCurrentPageTop(this);
        }
    }

    @Override
    public void restoreMediaPlayerStatus(JSONObject jsonObject) {


        // A JSONException can come only from the indented logging; the status is stored either
        // way, and null clears it.
        try {
            if (jsonObject != null) {
                mMediaPlayerStatus = jsonObject;
                {
                    LogHolder.log(jsonObject.toString(2));
                }
            } else {
                {
                    LogHolder.log();
                }
            }
        } catch (JSONException e) {
            Logger2.trace();
        }

        mMediaPlayerStatus = jsonObject;
    }

    @Override
    public JSONObject saveMediaPlayerStatus() {
        // Null when there is no media manager.
        if (mMediaPlayerManager != null) {
            return mMediaPlayerManager.saveStatus();
        }
        return null;
    }


    @Override
    public void postPageTurnCompleted(int result) {
        // Forwards a page-turn result to the callback, if one is set.
        if (mCallback != null) {
            mCallback.onPageTurnCompleted(result);
        }
    }
}

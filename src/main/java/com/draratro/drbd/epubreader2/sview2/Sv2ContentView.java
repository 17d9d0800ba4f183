/*
 * Shows EPUB pages in an OpenGL surface, keeps track of the current page and spread, and turns
 * touch gestures and page-turn requests into calls on a root renderer. load() stores the package
 * and saved media status, then starts a LoadRunnable on a single-thread executor. That runnable
 * waits for the renderer, builds the spine list and page-data factory, loads the bitmap pool
 * around the start page, and reports the page count through the callback. Page changes go through
 * setCurrentPageData, which picks the spread, schedules a bitmap-pool refresh and matches
 * audio/video players to the audio areas of the new page. Shifts and jumps run as events queued on
 * the GL thread. Every outward notice goes to a weakly held ICallback that may already be gone.
 */
package com.draratro.drbd.epubreader2.sview2;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.draratro.drbd.epubreader2.IEpubPackage;
import com.draratro.drbd.epubreader2.IEpubPageInfo;
import com.draratro.drbd.epubreader2.IEpubReader2;
import com.draratro.drbd.epubreader2.IEpubSetting;
import com.draratro.drbd.epubreader2.IMotionEventHandler;
import com.draratro.drbd.epubreader2.IMyScaleGestureDetectorExt;
import com.draratro.drbd.epubreader2.IReaderApplication;
import com.draratro.drbd.epubreader2.MotionEventHandler;
import com.draratro.drbd.epubreader2.ReaderApplication;
import com.draratro.drbd.epubreader2.media.IRdkMediaPlayer;
import com.draratro.drbd.epubreader2.media.IRdkMediaPlayerManager;
import com.draratro.drbd.epubreader2.opf.IAudioElement;
import com.draratro.drbd.epubreader2.opf.ISpineList;
import com.draratro.drbd.epubreader2.sview2.area.ISv2Area;
import com.draratro.drbd.epubreader2.sview2.area.ISv2AreaAudio;
import com.draratro.drbd.epubreader2.sview2.renderer.IRootRenderer;
import com.draratro.drbd.epubreader2.sview2.renderer.ISpreadPage;
import com.draratro.drbd.epubreader2.sview2.renderer.SpreadCenter;
import com.draratro.drbd.epubreader2.sview2.renderer.SpreadLeftRight;
import com.draratro.drbd.epubreader2.sview2.renderer.Sv2RootRenderer;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import com.draratro.drbd.epubreader2.sview.CFIUtils;
import logging.Logger2;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Receives gestures from mMotionEventHandler, scale gestures, and taps on page areas. It is also
 * handed to the renderer as `this` when the renderer is built.
 */
public class Sv2ContentView extends GLSurfaceView implements ISv2ContentView,
        IMotionEventHandler.IListener,
        ISv2RenderingInfo,
        ScaleGestureDetector.OnScaleGestureListener,
        ISv2Area.ITapCallback {

    private static final boolean bDetectScreenOrientationForOmfOptionMode = true;

    /**
     * Operation codes passed to setCurrentPageData, shift, shiftSpreadPage and forceShift.
     * detectTapShiftArea returns 0 (kOPE_JUMP) when a tap should not turn the page, so 0 also
     * means "no turn".
     */
    private static final int kOPE_JUMP = 0;
    private static final int kOPE_FORWARD = 1;
    private static final int kOPE_BACKWARD = 2;

    /**
     * Possible results of deviceOrientation. getDisplayOrientation checks only for
     * kDeviceLandscape.
     */
    private static final int kUnknown = -1;
    private static final int kDevicePortrait = 0;
    private static final int kDeviceLandscape = 1;

    // Default sensitivity factor of onFling event.
    private static final int kDefaultSensitivityFactor = 1;
    // High sensitivity factor of onFling event.
    private static final int kOmfSensitivityFactor = 8;

    private IReaderApplication mApplication;
    private IEpubPackage mEpubPackage;
    /**
     * Rebuilt from the renderer each time the page is reported (currentPageUpdated,
     * onPageTurnCompleted, load and jump callbacks) and passed to ICallback.onPageChanged.
     */
    private IEpubPageInfo mCurrentPageInfo;
    /**
     * Taken from the page data by the private setCurrentPageData and cleared when that page is
     * null. The public setCurrentPageData overloads leave it as it is.
     */
    private ISpreadPage mCurrentSpreadPage;
    /**
     * Position to open at. load sets it, LoadRunnable reads it, and getCurrentReadingPosition
     * overwrites it with the latest position.
     */
    private String mStartCfi;
    private Sv2RootRenderer mRootRenderer;
    private Sv2PageDataFactory mPageDataFactory;
    private ISv2PageData mCurrentPageData;
    /**
     * Weak, so callback() can return null once the holder is collected. Every caller checks for
     * null before use.
     */
    private WeakReference<ICallback> mRefCallback;
    /**
     * Written only on the GL thread through setPageDirection. Value 0 makes the left tap zone go
     * back; value 1 makes it go forward.
     */
    private int mPageDirection;
    /**
     * Reused across load calls until onDetachedFromWindow shuts it down. After that, load creates
     * a new one.
     */
    private ExecutorService mLoadExecutorService;
    private LoadRunnable loadRunnable;
    private IMotionEventHandler mMotionEventHandler;
    private MagnifyFrameView mMagnifyFrameView;
    /**
     * Saved playback state parsed in load. Only the first media setup after a load can resume from
     * it, because setupMediaPlayers sets it to null afterwards. A null value makes resumeCheck
     * skip resuming.
     */
    private JSONObject mMediaPlayerStatus;

    public Sv2ContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The application object must implement IReaderApplication. Any other context throws at
        // once, so mApplication is never null after construction.
        if(context == null || !(context.getApplicationContext() instanceof IReaderApplication))
        {
            throw new RuntimeException("IReaderApplication required.");
        }
        mApplication = (IReaderApplication) context.getApplicationContext();
        // The renderer must exist before the setCurrentPageData(null, ...) call below, because
        // processPageChanged asks it whether spread mode is on.
        mRootRenderer = Sv2RootRenderer.newInstance(context, this);
        mPageDataFactory = Sv2PageDataFactory.newInstance(context);
        setCurrentPageData(null, kOPE_JUMP, false);
        mMotionEventHandler = MotionEventHandler.newInstance(context);
        mMotionEventHandler.setListener(this);
        // GLSurfaceView requires the client version before setRenderer and the render mode after
        // it. In when-dirty mode nothing is drawn until requestRender, which is why so many
        // methods here end by calling it.
        setEGLContextClientVersion(2);
        setWillNotDraw(false);
        setRenderer(mRootRenderer);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        requestRender();
    }

    /**
     * Turns the page-transition setting into a renderer option and delivers it to the callback
     * synchronously. Traced: transitions 0 and 5 give 2, 2 gives 1, 4 gives 3. Any other value
     * gives 0 unless the OMF view is on. pageAlign is the package spread value, or 0 when there is
     * no package.
     */
    private void calcPageOption(IEpubSetting setting, ICalcPageOptionCallback callback) {
        int pageOption = 0;
        int pageAlign = 0;
        switch (setting.getPageTransition()) {
            case 0:
            case 5:
                pageOption = 2;
                break;
            case 2:
                pageOption = 1;
                break;
            case 4:
                pageOption = 3;
                break;
            default:
                if (!setting.getOmfView()) {
                    pageOption = 0;
                    break;
                }
                // With OMF view on, a missing spine list (argument 1), or one whose max page
                // number is 2 or more, gives 5 when the display orientation is 2 and the OMF
                // option mode isn't 1, and 4 otherwise. A spine list with a max page number below
                // 2 falls back to 0.
                ISpineList spineList = mEpubPackage.getSpineList(1);
                if (spineList == null || spineList.getMaxPageNumber() >= 2) {
                    if (getDisplayOrientation() == 2
                            && setting.getOmfOptionMode() != 1) {
                        pageOption = 5;
                    }
                    else {
                        pageOption = 4;
                    }
                    break;
                }
                pageOption = 0;
                break;
        }

        if (mEpubPackage != null) {
            pageAlign = mEpubPackage.getSpread();
        }

        if (callback != null) {
            callback.onResult(pageOption, pageAlign);
        }
    }

    /**
     * Returns kOPE_BACKWARD, kOPE_FORWARD or 0 for a tap. It acts only when turn-by-tap is enabled
     * and the renderer zoom is exactly 1.0, so any zoomed view gives 0. The system tap area holds
     * fractions of the view size, and taps between the bounds give 0.
     */
    private int detectTapShiftArea(MotionEvent motionEvent) {
        if (mEpubPackage != null
                && mEpubPackage.getSetting().getTurnByScreenTap() == true) {
            // 拡大率1.0の場合のみ有効化
            if (mRootRenderer.getScaleFactor() == 1.0f) {
                int shiftOption = 0;
                // タップによるページ送り判定エリアの割合を取得
                RectF area = mApplication.getSystemTapArea();
                // 縦長スタイルのページめくりの場合
                if ((mRootRenderer.getPageTransitionEffect() == 4)
                        || ((mRootRenderer.getPageTransitionEffect() == 5)
                        && (getWidth() > getHeight()))) {
                    // Example: a tap at y=150 in a 2000-pixel-high view gives dy 0.075. With
                    // area.top 0.2 that turns back.
                    float dy = motionEvent.getY() / (float) getHeight();
                    if (dy < area.top) {
                        shiftOption = kOPE_BACKWARD; // 前ページ
                    } else if (area.bottom < dy) {
                        shiftOption = kOPE_FORWARD; // 次ページ
                    }
                } else { // 横長スタイルのページめくり
                    float dx = motionEvent.getX() / (float) getWidth();
                    // 右開きか左開きか
                    switch (mPageDirection) {
                        case 0:
                            if (dx < area.left) {
                                shiftOption = kOPE_BACKWARD; // 前ページ
                            } else if (area.right < dx) {
                                shiftOption = kOPE_FORWARD; // 次ページ
                            }
                            break;
                        case 1:
                            if (dx < area.left) {
                                shiftOption = kOPE_FORWARD; // 次ページ
                            } else if (area.right < dx) {
                                shiftOption = kOPE_BACKWARD; // 前ページ
                            }
                            break;
                    }
                }
                return shiftOption;
            }
        }
        return 0;
    }

    /**
     * Before layout the view has zero size, so the resource configuration decides. Once laid out,
     * width greater than height means landscape, and a square view counts as portrait.
     */
    private int deviceOrientation() {
        if (0 == getWidth() || 0 == getHeight()) {
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                return kDevicePortrait; // 縦持ち
            }
            else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                return kDeviceLandscape; // 横持ち
            }
            else {
                return kUnknown;
            }
        }
        else if (getWidth() > getHeight()) {
            return kDeviceLandscape; // 横持ち
        }
        else {
            return kDevicePortrait; // 縦持ち
        }
    }

    /**
     * Scales by 100 and keeps at most two decimals, so 0.25 formats as "25".
     */
    private String floatToSpacialOffsetString(float value) {
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(2); // 小数点以下の桁数の上限
        String stringValue = decimalFormat.format(value * 100);
        return stringValue;
    }

    /**
     * Waits one second on the main thread before starting the refresh. Page turns made in quick
     * succession therefore don't each trigger an immediate pool update.
     */
    private void lazyUpdateBitmapPool()
    {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                updateBitmapPool();
            }
        }, 1000);
    }

    /**
     * Spread mode works on the whole spread and ignores the single-page path. Either way, tap
     * areas are refreshed and the last tick is reset before media players are matched to the new
     * page.
     */
    private void processPageChanged(final int ope) {
        if (mRootRenderer.isSpreadMode()) {
            if (mCurrentSpreadPage != null) {
                mCurrentSpreadPage.updateTapArea();
                mCurrentSpreadPage.resetLastTick();
                setupMediaPlayers(mCurrentSpreadPage, ope);
            }
        }
        else {
            if (mCurrentPageData != null) {
                mCurrentPageData.updateTapArea();
                mCurrentPageData.resetLastTick();
                setupMediaPlayers(mCurrentPageData);
            }
        }
    }

    /**
     * The outgoing page's animation is reset before it is replaced. The spread page is taken from
     * the new page. Pool refresh is delayed on the main thread for async changes, or queued on the
     * GL thread otherwise. processPageChanged runs even for null, but then finds nothing to set
     * up.
     */
    private void setCurrentPageData(ISv2PageData newPage, final int ope, boolean isAsync) {
        if (mCurrentPageData != null) {
            mCurrentPageData.resetAnimation();
        }
        mCurrentPageData = newPage;
        if (newPage == null) {
            mCurrentSpreadPage = null;
        }
        else {
            mCurrentSpreadPage = newPage.getSpreadPage();
            if (isAsync) {
                lazyUpdateBitmapPool();
            } else {
                mRootRenderer.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        updateBitmapPool();
                    }
                });
            }
        }
        processPageChanged(ope);
    }

    /**
     * Stopping players that don't belong to this page comes first. Auto-start runs only if
     * resumeCheck reports nothing was resumed, so a resumed sound is not joined by an auto-started
     * one.
     */
    private void setupMediaPlayers(final ISv2PageData pageData) {
        // 開始・継続チェック
        continueCheck(pageData);
        // 復帰チェック
        if (resumeCheck(pageData)) {
            // 自動再生チェック
            autoStartCheck(pageData);
        }
        mMediaPlayerStatus = null;
    }

    /**
     * Used only for the debug log in shift; kOPE_JUMP is printed as "kStay".
     */
    private String toStringRequest(int request) {
        switch (request) {
            case kOPE_FORWARD:
                return "kForward";
            case kOPE_BACKWARD:
                return "kBackward";
            case kOPE_JUMP:
                return "kStay";
            default:
                return "unknown";
        }
    }

    /**
     * Each call starts a new thread. The page index is read when the thread runs, not when it was
     * requested, so the pool follows whatever page is current by then.
     */
    private void updateBitmapPool() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                BitmapPool.getInstance().update(getCurrentPageData().getPageIndex());
            }
        }).start();
    }

    /**
     * Renderer selection is queued onto the GL thread, where the renderer state is used.
     * requestRender then draws a frame with the new choice.
     */
    private void updateOptions(final int pageOption, final int pageAlign) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mRootRenderer.selectRenderer(pageOption, pageAlign);
            }
        });
        requestRender();
    }

    /**
     * Needs mEpubPackage set first, because calcPageOption reads the package's spine list and
     * spread.
     */
    private void updateSettings(IEpubSetting setting) {
        mMotionEventHandler.setQuickScaleEnabled(setting.enableQuickZoom());
        calcPageOption(setting, new ICalcPageOptionCallback() {
            @Override
            public void onResult(int pageOption, int pageAlign) {
                updateOptions(pageOption, pageAlign);
            }
        });
    }

    // 自動再生チェック
    public boolean autoStartCheck(ISv2PageData pageData) {
        boolean result = true;
        // オーディオエリアを走査
        if (pageData != null) {
            for(ISv2Area area : pageData.getSv2TapAreas()) {
                // オーディオエリア
                if (area instanceof ISv2AreaAudio) {
                    ISv2AreaAudio audioArea = (ISv2AreaAudio) area;
                    IAudioElement audioElement = audioArea.getAudioElement();
                    // 自動再生のチェック
                    if (mEpubPackage != null &&
                            mEpubPackage.getSetting().enableAutoStart() &&
                            audioElement.isAutoStart()) {
                        ICallback callback = callback();
                        if (callback != null) {
                            result = false;
                            callback.playSoundAutoStart(audioElement);
                            break; // 1個のページから同時再生は1回のみ
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Null before the first load or after the callback holder has been collected.
     */
    public ICallback callback() {
        if (mRefCallback != null) {
            return mRefCallback.get();
        }
        return null;
    }

    /**
     * True only for a ReaderApplication whose extended flags share at least one bit with
     * checkFlags. Example: flags 0b0101 with check 0b0100 gives true, and with 0b0010 gives false.
     */
    @Override
    public boolean checkAppFlags(int checkFlags) {
        if (mApplication instanceof ReaderApplication) {
            int extFlags = ((ReaderApplication) mApplication).getExtFlags();
            if ((extFlags & checkFlags) == 0) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Closes the factory and drops it, so a second call does nothing.
     */
    @Override
    public void cleanPageData() {
        if (mPageDataFactory != null) {
            mPageDataFactory.close();
            mPageDataFactory = null;
        }
    }

    /**
     * For each managed player, a matching href among the page's audio areas returns early from the
     * lambda and leaves that player running. Otherwise the player is stopped through the callback
     * if it is playing, and removed from the manager. A player whose href is null never matches,
     * so it is always stopped and removed.
     */
    public void continueCheck(final ISv2PageData pageData) {
        // 開始・中断・停止チェック
        if (pageData != null) {
            final IRdkMediaPlayerManager mediaPlayerManager = mApplication.getMediaPlayerManager();
            if (mediaPlayerManager != null) {
                mediaPlayerManager.foreach(new IRdkMediaPlayerManager.ILambda() {
                    @Override
                    public void execute(IRdkMediaPlayerManager iRdkMediaPlayerManager, IRdkMediaPlayer iRdkMediaPlayer) {
                        if (iRdkMediaPlayer != null) {
                            String currentLocation = iRdkMediaPlayer.getHref();
                            if (currentLocation != null) {
                                for (ISv2Area area : pageData.getSv2TapAreas()) {
                                    if (area instanceof ISv2AreaAudio) {
                                        Logger2.debug(area.toString());
                                        // オーディオ要素
                                        ISv2AreaAudio audioArea = (ISv2AreaAudio) area;
                                        // 同じロケーションか
                                        if (currentLocation.equals(audioArea.getAudioElement().getHref())) {
                                            // 継続
                                            return; // 対象外
                                        }
                                    }
                                }
                            }
                            // 再生中か
                            if (iRdkMediaPlayer.isPlaying()) {
                                // 停止
                                ICallback callback = callback();
                                if (callback != null) {
                                    callback.stopSound(iRdkMediaPlayer.getAudioElementCfi());
                                }
                            }
                            mediaPlayerManager.remove(iRdkMediaPlayer);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void currentPageUpdated() {
        // Page info comes from the renderer for the current page data, so it reflects whatever
        // page was set last.
        mCurrentPageInfo = mRootRenderer.makeEpubPageInfo(mCurrentPageData);
        ICallback callback = callback();
        if (callback != null) {
            callback.onPageChanged(mCurrentPageInfo);
        }
    }

    /**
     * Moves one page back or forward along the page-data links, using the delayed pool refresh. At
     * either end, and for kOPE_JUMP, nothing changes. The callback is not told of the change here.
     */
    @Override
    public void forceShift(final int request) {
        if (request == kOPE_BACKWARD) {
            ISv2PageData prevPageData = mCurrentPageData.prevPageData();
            if (prevPageData != null) {
                setCurrentPageData(prevPageData, kOPE_BACKWARD, true);
            }
        } else if (request == kOPE_FORWARD) {
            ISv2PageData nextPageData = mCurrentPageData.nextPageData();
            if (nextPageData != null) {
                setCurrentPageData(nextPageData, kOPE_FORWARD, true);
            }
        }
    }

    @Override
    public void forceUpdatePageData() {
        // The flag makes the renderer reload page data on the next frame, and requestRender makes
        // sure that frame comes.
        mRootRenderer.setUpdateDataFlag();
        requestRender();
    }

    /**
     * Passes through package direction 0 or 1. Any other value, or no package, gives -1.
     */
    @Override
    public int getContentDirection() {
        if (mEpubPackage != null) {
            int direction = mEpubPackage.getDirection();
            switch (direction) {
                case 0:
                    return 0;
                case 1:
                    return 1;
            }
        }
        return -1;
    }

    @Override
    public ISv2PageData getCurrentPageData() {
        return mCurrentPageData;
    }

    /**
     * Webtoon mode turns the absolute scroll position into a CFI; otherwise the current page's CFI
     * step is used. The result is stored in the renderer and the view so a later load reopens
     * there. It returns null when there is no page.
     */
    @Override
    public String getCurrentReadingPosition(final IEpubReader2.ICurrentReadingPositionLambda callback) {

        String retval = null;
        if (mCurrentPageData != null) {
            Sv2WebtoonUniqueDataBridge bridge = Sv2WebtoonUniqueDataBridge.getInstance();
            if (bridge.isWebtoonEnabled()) {
                retval = bridge.absPosToCfiString(bridge.getAbsolutePosition(true));
            }
            else {
                retval = CFIUtils.toCfiString(mCurrentPageData.getCfiStep());
            }
            mRootRenderer.setStartCfi(retval);
            setStartCfi(retval);

            // The screenshot is delivered later through the renderer callback, so the returned
            // string is available before the callback runs. cfiCopy exists because retval is
            // reassigned and can't be captured.
            if (callback != null) {
                final String cfiCopy = retval;
                mRootRenderer.takeAScreenShot(new IRootRenderer.IScreenShotCallback() {
                    @Override
                    public void onScreenShot(final Bitmap bitmap) {
                        JSONObject jsonObject = null;
                        callback.onResult(cfiCopy, bitmap, jsonObject != null ? jsonObject.toString() : null);
                    }
                });
            }
        }
        return retval;
    }

    @Override
    public ISpreadPage getCurrentSpreadPage() {
        return mCurrentSpreadPage;
    }

    @Override
    public int getDisplayOrientation() {
        // Returns 1 when the package orientation is 1, or when it is 0 and the device is held
        // landscape. It returns 2 in every other case, including when no package is loaded yet.
        // calcPageOption tests for 2.
        if (mEpubPackage != null) {
            switch (mEpubPackage.getOrientation()) {
                case 0: // 端末依存
                    if (deviceOrientation() == kDeviceLandscape) { // 横持ち
                        return 1;
                    }
                    break;
                case 1:
                    return 1;
            }
        }
        return 2;
    }

    @Override
    public float getDistanceForVolumeKey() {
        // Each tuning getter below reads the application value; the constant is only a fallback
        // for a missing application. getDurationPerPage returns the application's minimum
        // duration.
        if (mApplication != null) {
            return mApplication.getDistanceForVolumeKey();
        }
        return 0.67f;
    }

    @Override
    public long getDurationPerPage() {
        if (mApplication != null) {
            return mApplication.getMinDuration();
        }
        return 500;
    }

    @Override
    public IEpubSetting getEpubSetting() {
        if (mEpubPackage != null) {
            return mEpubPackage.getSetting();
        }
        return null;
    }

    @Override
    public long getMaxDuration() {
        if (mApplication != null) {
            return mApplication.getMaxDuration();
        }
        return 1000;
    }

    @Override
    public float getMaxScrollDistance() {
        if (mApplication != null) {
            return mApplication.getMaxScrollDistance();
        }
        return 2.5f;
    }

    @Override
    public long getMinDuration() {
        if (mApplication != null) {
            return mApplication.getMinDuration();
        }
        return 500;
    }

    @Override
    public float getOverScrollLength() {
        if (mApplication != null) {
            return mApplication.getOverScrollLength();
        }
        return 0.0f;
    }

    @Override
    public ISv2PageData getPageData(int pageNumber) {
        // Page numbers start at 1 and factory indexes at 0, so page 1 reads index 0.
        return mPageDataFactory.get(pageNumber - 1);
    }

    @Override
    public String getStartCfi() {
        return mStartCfi;
    }


    @Override
    public ISv2PageData getPageData(String cfi) {
        Logger2.debug(cfi == null ? "(null)" : cfi);
        // A null or empty CFI, or no package, returns null without asking the factory.
        if (!TextUtils.isEmpty(cfi) && mEpubPackage != null) {
            return mPageDataFactory.get(cfi);
        }
        return null;
    }

    @Override
    public ISv2PageData getPageData(Uri uri) {
        if (uri != null) {
            Logger2.debug(uri.toString());
            return mPageDataFactory.get(uri);
        }
        return null;
    }

    @Override
    public int getPageIndex(String cfi) {
        return mPageDataFactory.getPageIndexFromCfi(cfi);
    }

    @Override
    public float getVelocityAdjust() {
        if (mApplication != null) {
            return mApplication.getVelocityAdjust();
        }
        return 0.5f;
    }

    /**
     * Outside webtoon mode, a jump to the current index completes at once with false and nulls. In
     * webtoon mode it always proceeds, since the scroll position within a page can differ. With no
     * current page, nothing happens and jumpCallback is never called.
     */
    @Override
    public void jump(ISv2PageData targetPageData, IJumpCallback jumpCallback) {
        if (mCurrentPageData != null) {

            Sv2WebtoonUniqueDataBridge bridge = Sv2WebtoonUniqueDataBridge.getInstance();
            if (!bridge.isWebtoonEnabled()) {
                int targeIndex = targetPageData.getPageIndex();
                int curretIndex = mCurrentPageData.getPageIndex();
                if ( curretIndex == targeIndex){
                    if (jumpCallback != null) {
                        jumpCallback.onCompleted(false, null, null);
                    }
                    return;
                }
            }

            // The screenshot goes into the loading dialog so the old page stays visible while
            // JumpCommand runs on the GL thread.
            mRootRenderer.takeAScreenShot(new IRootRenderer.IScreenShotCallback() {
                @Override
                public void onScreenShot(final Bitmap bitmap) {
                    ICallback callback = callback();
                    if (callback != null) {
                        callback.showLoadingDialog(true, bitmap != null, bitmap);
                    }
                    queueEvent(new JumpCommand(targetPageData, jumpCallback));
                }
            });
        }
    }

    @Override
    public void load(IEpubPackage epubPackage, String startCfi, String mediaPlayerStatus, ICallback callback) {
        Logger2.debug(epubPackage.toString(), startCfi, mediaPlayerStatus);
        // Set before updateSettings below, which reads the package when computing page options.
        mEpubPackage = epubPackage;
        // メディア再生状況情報の保存
        mMediaPlayerStatus = null;
        try {
            // An empty status becomes an empty object, so resumeCheck still runs, just with
            // nothing to find. Unparseable text becomes null, which skips resuming entirely.
            if (!TextUtils.isEmpty(mediaPlayerStatus)) {
                mMediaPlayerStatus = new JSONObject(mediaPlayerStatus);
            }
            else {
                // データがからの場合
                mMediaPlayerStatus = new JSONObject();
            }
        }
        catch (JSONException e) {
            mMediaPlayerStatus = null;
        }

        // Held weakly, so the caller must keep its own reference for as long as it wants load and
        // page events.
        mRefCallback = new WeakReference(callback);
        mStartCfi = startCfi;
        IEpubSetting setting = mEpubPackage.getSetting();
        updateSettings(setting);
        mMotionEventHandler.setQuickScaleEnabled(setting.enableQuickZoom());

        // Reused while alive, so a second load queues behind an unfinished first one on the same
        // thread.
        if (mLoadExecutorService == null || mLoadExecutorService.isShutdown()) {
            mLoadExecutorService = Executors.newSingleThreadExecutor();
        }

        // ファイルのロック開始
        mApplication.getEpubPackageManager().lock(epubPackage);
        // ファイルの展開を行うランナブル
        loadRunnable = new LoadRunnable(new WeakReference(epubPackage));
        // The lock taken above is released in LoadRunnable's finally block, which runs whether
        // loading succeeds, fails or is cut short.
        mLoadExecutorService.execute(loadRunnable);
    }

    /**
     * The store records the mark and the page refreshes its bookmark state. The callback is told
     * only if the renderer is showing that page. Without a store nothing is marked, but the frame
     * is still redrawn.
     */
    @Override
    public void mark(ISv2PageData pageData, boolean value) {
        ISv2MarkupStore markupStore = mPageDataFactory.getMarkupStore();
        if (markupStore != null) {
            markupStore.mark(pageData, value);
            pageData.updateBookmark();
            if (mRootRenderer.isShownPage(pageData)) {
                currentPageUpdated();
            }
        }
        mRootRenderer.setUpdateDataFlag();
        requestRender();
    }

    /**
     * toggle is passed on unchanged as the new mark state. The current mark is not read here,
     * unlike in tapBookmark.
     */
    @Override
    public void mark(String cfi, boolean toggle) {
        ISv2PageData pageData = mPageDataFactory.get(cfi);
        if (pageData != null) {
            mark(pageData, toggle);
        }
    }

    @Override
    public void nextPosition() {
        // The renderer drives both directions through one method: 0 here, 1 in prevPosition.
        mRootRenderer.nextPosition(0);
    }

    @Override
    public void onConfigurationChanged(IEpubSetting setting) {
        updateSettings(setting);
        mMotionEventHandler.setQuickScaleEnabled(setting.enableQuickZoom());
        requestRender();
    }

    @Override
    public void onDetachedFromWindow() {
        // Teardown order matters: the loader is asked to quit first, while it may still be polling
        // for the renderer. Then the executor is shut down and given up to one second. After that,
        // shutdownNow interrupts the thread, which also ends the polling loop. Only then are the
        // renderer and page data released.
        super.onDetachedFromWindow();
        Logger2.debug();
        // ファイルの展開を行うスレッドを終了
        if (mLoadExecutorService != null && !mLoadExecutorService.isShutdown()) {
            Logger2.debug();

            if (loadRunnable != null) {
                // ロード処理を途中でぬける準備
                loadRunnable.forceQuit();
                // ロードをキャンセル
                loadRunnable = null;
            }

            // スレッドの終了を指示
            mLoadExecutorService.shutdown();
            try {
                // スレッドの終了を待つ
                if( !mLoadExecutorService.awaitTermination(1000, TimeUnit.MILLISECONDS) ){
                    mLoadExecutorService.shutdownNow();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Logger2.debug();
        }

        Logger2.debug();
        // Rendererリソースの解放
        if (mRootRenderer != null) {
            mRootRenderer.close();
        }
        // リソースの返却処理
        cleanPageData();

        mCurrentPageInfo = null;
        mCurrentSpreadPage = null;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // Three modes: every double tap acts as a single tap; or a double tap in a page-turn zone
        // turns the page; or every double tap is passed to the renderer, typically for zooming.
        if (mApplication.ignoreDoubleTap()) {
            return onSingleTap(e);
        }

        if (mApplication.ignoreDoubleTapInPageTurnArea()) {
            int shiftOpe = detectTapShiftArea(e);

            switch (shiftOpe) {
                case kOPE_BACKWARD:
                    prevPosition();
                    return true;
                case kOPE_FORWARD:
                    nextPosition();
                    return true;
            }

            return mRootRenderer.onDoubleTap(e.getX(), e.getY());
        }

        return mRootRenderer.onDoubleTap(e.getX(), e.getY());
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return mRootRenderer.onDown(e.getX(), e.getY());
    }

    @Override
    public void onExternalLinkTapped(String href) {
        Logger2.debug(href);
        ICallback callback = callback();
        if (callback != null) {
            callback.onExternalLinkTapped(href);
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // The renderer receives the total displacement from the gesture's first event, not the
        // last step, along with the velocities.
        return mRootRenderer.onFling(e2.getX() - e1.getX(), e2.getY() - e1.getY(), velocityX, velocityY);
    }

    @Override
    public void onInternalLinkTapped(String pageHref) {
        Logger2.debug(pageHref);
        ICallback callback = callback();
        if (callback != null) {
            callback.onInternalLinkTapped(pageHref);
        }
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // A long press during a pinch or with several fingers does nothing.
        if( mMotionEventHandler.isScaleInProgress() || mMotionEventHandler.isMultiTouch() ){
          // マルチタッチ扱いなので処理無し
        } else {
            Logger2.debug(e.toString());
            if (mEpubPackage != null && mEpubPackage.getSetting().enableMagnify()) {
                if (mMagnifyFrameView != null) {
                    // 拡大ウィンドウを開く
                    mMagnifyFrameView.show(e.getX() / (float) getWidth(), e.getY() / (float) getHeight(), new IExtensionView.ICallback() {

                        @Override
                        public void onClose() {
                            // Close
                            IMagnifyFeature magnifyFeature = mRootRenderer.getMagnifyFeature();
                            if (magnifyFeature != null) {
                                magnifyFeature.closeMagnify();
                            }
                            requestRender();
                        }

                        @Override
                        public void onMagnify(float dx, float dy) {
                            // ロングプレススクロール
                            IMagnifyFeature magnifyFeature = mRootRenderer.getMagnifyFeature();
                            if (magnifyFeature != null) {
                                magnifyFeature.setFocus(dx, dy);
                            }
                            requestRender();
                        }

                        @Override
                        public void onOpen(float dx, float dy) {
                            // ロングプレス
                            IMagnifyFeature magnifyFeature = mRootRenderer.getMagnifyFeature();
                            if (magnifyFeature != null) {
                                magnifyFeature.openMagnify(dx, dy);
                            }
                            requestRender();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onLongPressFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // While the magnifier is visible, a fling ends it by sending the start event as a tap-up.
        // The result is always true.
        if (mMagnifyFrameView != null && mMagnifyFrameView.getVisibility() == View.VISIBLE) {
            // 処理を拡大ウィンドウに渡す
            mMagnifyFrameView.onSingleTapUp(e1);
        }
        else {
            // 通常処理
            onFling(e1, e2, velocityX, velocityY);
        }
        return true;
    }

    @Override
    public boolean onLongPressScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Returns the magnifier's result when it is visible. Otherwise it scrolls the page but
        // reports the event as not handled.
        if (mMagnifyFrameView != null && mMagnifyFrameView.getVisibility() == View.VISIBLE) {
            // 処理を拡大ウィンドウに渡す
            return mMagnifyFrameView.onScroll(e1, e2, distanceX, distanceY);
        }
        else {
            onScroll(e1, e2, distanceX, distanceY);
            return false;
        }
    }

    @Override
    public boolean onLongPressScrollUp(MotionEvent e1, MotionEvent e2) {
        if (mMagnifyFrameView != null && mMagnifyFrameView.getVisibility() == View.VISIBLE) {
            // ロングプレススクロール終了
            mMagnifyFrameView.onSingleTapUp(e1);
        }
        else {
            // 通常処理
            onScrollUp(e1, e2);
        }
        return true;
    }

    @Override
    public boolean onLongPressUp(MotionEvent e1, MotionEvent e2) {
        // Only closes magnifier handling; a plain long press release needs no other action. The
        // result is always true.
        if (mMagnifyFrameView != null && mMagnifyFrameView.getVisibility() == View.VISIBLE) {
            // 拡大処理は終了
            mMagnifyFrameView.onSingleTapUp(e1);
        }
        return true;
    }

    @Override
    public void onPageChanged() {
        currentPageUpdated();
    }

    @Override
    public void onPageTurnCompleted(int result) {
        // Results 0 to 4 are forwarded and others are dropped. In webtoon mode any nonzero result
        // also rebuilds the page info and reports a page change. Without a callback nothing is
        // reported.
        ICallback callback = callback();
        if (callback != null) {
            switch (result) {
                case 0:
                    callback.onPageTurnCompleted(0);
                    break;
                case 1:
                    callback.onPageTurnCompleted(1);
                    break;
                case 2:
                    callback.onPageTurnCompleted(2);
                    break;
                case 3:
                    callback.onPageTurnCompleted(3);
                    break;
                case 4:
                    callback.onPageTurnCompleted(4);
                    break;
                default:
                    break;
            }
            Sv2WebtoonUniqueDataBridge bridge = Sv2WebtoonUniqueDataBridge.getInstance();
            if (bridge.isWebtoonEnabled() && result != 0) {
                mCurrentPageInfo = mRootRenderer.makeEpubPageInfo(mCurrentPageData);
                callback.onPageChanged(mCurrentPageInfo);
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // After the GL thread resumes, zoom and scroll are cleared, page data is flagged for
        // reload and the saved draw position is restored.
        super.onResume();
        mRootRenderer.resetZoomAndScroll();
        mRootRenderer.setUpdateDataFlag();
        mRootRenderer.resumeDrawPosition();
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // The three scale methods share this rule. During an anchored double-tap quick zoom, the
        // focus moves to the screen centre, e.g. (540, 960) on a 1080x1920 screen, instead of the
        // touch point.
        float fx = detector.getFocusX();
        float fy = detector.getFocusY();

        // ダブルタップによる拡大縮小操作の場合，フォーカスを画面中央とする
        if (mApplication.ignoreFocusInQuickZooming()) {
            if (detector instanceof IMyScaleGestureDetectorExt) {
                IMyScaleGestureDetectorExt gestureDetectorExt = (IMyScaleGestureDetectorExt) detector;
                if (gestureDetectorExt.inAnchoredScaleModeDoubleTap()) {
                    fx = mRootRenderer.getScreenWidth() / 2f;
                    fy = mRootRenderer.getScreenHeight() / 2f;
                }
            }
        }

        float factor = detector.getScaleFactor();
        return mRootRenderer.onScale(factor, fx, fy);
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Same centre-focus rule as onScale, applied when the pinch starts.
        float fx = detector.getFocusX();
        float fy = detector.getFocusY();

        // ダブルタップによる拡大縮小操作の場合，フォーカスを画面中央とする
        if (mApplication.ignoreFocusInQuickZooming()) {
            if (detector instanceof IMyScaleGestureDetectorExt) {
                IMyScaleGestureDetectorExt gestureDetectorExt = (IMyScaleGestureDetectorExt) detector;
                if (gestureDetectorExt.inAnchoredScaleModeDoubleTap()) {
                    fx = mRootRenderer.getScreenWidth() / 2f;
                    fy = mRootRenderer.getScreenHeight() / 2f;
                }
            }
        }

        float factor = detector.getScaleFactor();
        Logger2.debug();
        return mRootRenderer.onScaleBegin(factor, fx, fy);
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // Same centre-focus rule as onScale, applied when the pinch ends.
        float fx = detector.getFocusX();
        float fy = detector.getFocusY();

        // ダブルタップによる拡大縮小操作の場合，フォーカスを画面中央とする
        if (mApplication.ignoreFocusInQuickZooming()) {
            if (detector instanceof IMyScaleGestureDetectorExt) {
                IMyScaleGestureDetectorExt gestureDetectorExt = (IMyScaleGestureDetectorExt) detector;
                if (gestureDetectorExt.inAnchoredScaleModeDoubleTap()) {
                    fx = mRootRenderer.getScreenWidth() / 2f;
                    fy = mRootRenderer.getScreenHeight() / 2f;
                }
            }
        }

        float factor = detector.getScaleFactor();
        Logger2.debug();
        mRootRenderer.onScaleEnd(factor, fx, fy);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Like onFling, the renderer gets the cumulative offset from the first event; the per-step
        // distances are ignored.
        return mRootRenderer.onScroll(e2.getX() - e1.getX(), e2.getY() - e1.getY());
    }

    @Override
    public boolean onScrollUp(MotionEvent e1, MotionEvent e2) {
        return mRootRenderer.onScrollUp(e2.getX() - e1.getX(), e2.getY() - e1.getY());
    }

    @Override
    public boolean onSingleTap(MotionEvent e) {
        // Priority order: the renderer's own tap handling (areas, links) first, then a page-turn
        // zone, and finally toggling the overlay. The method therefore always returns true.
        boolean result = mRootRenderer.onTap(e.getX(), e.getY(), this);
        if (!result) {
            int shit = detectTapShiftArea(e);
            switch (shit) {
                case kOPE_BACKWARD:
                    prevPosition();
                    result = true;
                    break;
                case kOPE_FORWARD:
                    nextPosition();
                    result = true;
                    break;
            }
        }
        if (!result) {
            ICallback callback = callback();
            if (callback != null) {
                callback.onToggleOverlayUx(0);
            }
            result = true;
        }
        requestRender();
        return result;
    }

    @Override
    public void onSurfaceUpdated(int deltaWidth, int deltaHeight) {
        // The size deltas are not used; any surface change reloads page data.
        forceUpdatePageData();
        requestRender();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // performClick on release keeps the view's click handling and accessibility behaviour
        // intact.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
        }
        // ページめくりのスタイルによって，Fling感度を設定する.
        switch (mRootRenderer.getPageTransitionEffect()) {
            case -1:
            case 0:
            case 1:
            case 2:
            case 3:
            {
                mMotionEventHandler.setFlingSensitivityFactor(kDefaultSensitivityFactor);
                break;
            }
            case 4:
            case 5:
            {
                mMotionEventHandler.setFlingSensitivityFactor(kOmfSensitivityFactor);
                break;
            }
        }
        return mMotionEventHandler.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public void playSound(IAudioElement audioElement) {
        Logger2.debug(audioElement.toString());
        // コールバック
        ICallback callback = callback();
        if (callback != null) {
            callback.playSound(audioElement);
        }
    }

    @Override
    public void prevPosition() {
        mRootRenderer.nextPosition(1);
    }

    /**
     * Returns true when nothing was resumed, which lets auto-start run. A null page, null status
     * or no manager return true. A playing video whose href matches a video area on this page is
     * shown again. Then each audio area is checked against the saved status and resumed through
     * the callback. Either step makes the result false.
     */
    public boolean resumeCheck(ISv2PageData pageData) {
        boolean result = true;
        // 再開チェック
        if (pageData == null)
            return result;
        if (mMediaPlayerStatus == null)
            return result;
        IRdkMediaPlayerManager mediaPlayerManager = mApplication.getMediaPlayerManager();
        if (mediaPlayerManager != null) {
            // リオープンされるエリア内の音声を取得
            String currentLocation = null;
            IRdkMediaPlayer controlledPlayer = mediaPlayerManager.getLastControlledPlayer();
            if (controlledPlayer != null && controlledPlayer.isPlaying()) {
                currentLocation = controlledPlayer.getHref();
            }
            // 動画プレイヤーの対応
            if (currentLocation != null) {
                result = true;
                for (ISv2Area area : pageData.getSv2TapAreas()) {
                    if (area instanceof ISv2AreaAudio) {
                        ISv2AreaAudio audioArea = (ISv2AreaAudio) area;
                        IAudioElement audioElement = audioArea.getAudioElement();
                        // 動画プレイヤー
                        if (audioElement.isVideo()) {
                            String location = audioElement.getHref();
                            // 同じロケーションか
                            if (currentLocation.equals(location)) {
                                // 再生中の動画プレイヤーを再表示
                                IRdkMediaPlayer player = (IRdkMediaPlayer) controlledPlayer;
                                player.showPlayerView(true);
                                result = false;
                            }
                        }
                    }
                }
            }

            // ページ上のエリアから再開の対象を取得
            for (ISv2Area area : pageData.getSv2TapAreas()) {
                // オーディオエリア
                if (area instanceof ISv2AreaAudio) {
                    ISv2AreaAudio audioArea = (ISv2AreaAudio) area;
                    IAudioElement audioElement = audioArea.getAudioElement();
                    // 再開のチェック
                    IRdkMediaPlayerManager.IStatus status = mediaPlayerManager.getStatus(mMediaPlayerStatus, audioElement);
                    if (status != null && status.isResume()) {
                        ICallback callback = callback();
                        if (callback != null) {
                            callback.playSoundResume(audioElement, status);
                            result = false;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Swaps the page and refreshes the pool only. It skips the animation reset, spread-page update
     * and media setup done by the private overload.
     */
    @Override
    public void setCurrentPageData(ISv2PageData sv2PageData, final boolean isAsync) {
        mCurrentPageData = sv2PageData;
        if (sv2PageData != null) {
            if (isAsync) {
                lazyUpdateBitmapPool();
            } else {
                updateBitmapPool();
            }
        }
    }

    @Override
    public void setCurrentPageData(int index, final boolean isAsync) {
        // Negative indexes are ignored. The current page is found by walking the prev or next
        // links until the index matches. Example: from index 5 to 2 it visits 4, 3, 2. If the walk
        // runs out first, the current page stays as it was. Asking for the current index returns
        // at once without a pool refresh.
        if (0 <= index) {
            if (mCurrentPageData != null) {

                // 移動元ポジションと移動先ポジションが同じか
                int currentPos = mCurrentPageData.getPageIndex();
                if (currentPos == index)
                    return;

                if (index < currentPos) {
                    // 逆方向移動
                    ISv2PageData pageData = mCurrentPageData.prevPageData();
                    while (pageData != null) {
                        if (pageData.getPageIndex() == index) {
                            mCurrentPageData = pageData;
                            break;
                        }
                        pageData = pageData.prevPageData();
                    }
                } else if (currentPos < index) {
                    // 順方向移動
                    ISv2PageData pageData = mCurrentPageData.nextPageData();
                    while (pageData != null) {
                        if (pageData.getPageIndex() == index) {
                            mCurrentPageData = pageData;
                            break;
                        }
                        pageData = pageData.nextPageData();
                    }
                }
            }

            if (mCurrentPageData != null) {
                if (isAsync) {
                    lazyUpdateBitmapPool();
                } else {
                    updateBitmapPool();
                }
            }
        }

    }

    @Override
    public void setMagnifyFrameView(MagnifyFrameView magnifyFrameView) {
        mMagnifyFrameView = magnifyFrameView;
    }

    public void setPageDirection(final int direction) {
        // Queued so the value is written on the GL thread, in order with other queued events.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                mPageDirection = direction;
            }
        });
    }

    @Override
    public void setStartCfi(String startCfi) {
        mStartCfi = startCfi;
    }

    @Override
    public void shift(final int request, final IShiftCallback shiftCallback) {
        // Runs on the GL thread. Forward success reports shiftCallback 1 and turn result 1; at the
        // last page it reports 0 and 2. Backward success reports 2 and 1; at the first page it
        // reports 0 and 3. Jump reports 0 and 0. Without a package or page, only a redraw is
        // requested.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (mEpubPackage != null && mCurrentPageData != null) {
                    Logger2.debug(Sv2ContentView.this.toStringRequest(request));
                    switch (request) {
                        case kOPE_FORWARD:
                            if (mCurrentPageData.nextPageData() != null) {
                                setCurrentPageData(mCurrentPageData.nextPageData(), kOPE_FORWARD, true);
                                if (shiftCallback != null) {
                                    shiftCallback.onCompleted(1);
                                }
                                currentPageUpdated();
                                onPageTurnCompleted(1);
                            }
                            else {
                                if (shiftCallback != null) {
                                    // ページループ禁止
                                    shiftCallback.onCompleted(0);
                                }
                                onPageTurnCompleted(2);
                            }
                            break;

                        case kOPE_BACKWARD:
                            if (mCurrentPageData.prevPageData() != null) {
                                setCurrentPageData(mCurrentPageData.prevPageData(), kOPE_BACKWARD, true);
                                if (shiftCallback != null) {
                                    shiftCallback.onCompleted(2);
                                }
                                currentPageUpdated();
                                onPageTurnCompleted(1);
                            }
                            else {
                                if (shiftCallback != null) {
                                    // ページループ禁止
                                    shiftCallback.onCompleted(0);
                                }
                                onPageTurnCompleted(3);
                            }
                            break;

                        case kOPE_JUMP:
                            if (shiftCallback != null) {
                                shiftCallback.onCompleted(0);
                            }
                            onPageTurnCompleted(0);
                            break;
                    }
                }
                requestRender();
            }
        });
    }


    @Override
    public void shiftSpreadPage(final int request, final IShiftCallback shiftCallback) {
        // Moves by whole spreads and makes the neighbouring spread's proxy page current, using the
        // same result codes as shift. Here a jump reports only onPageTurnCompleted(0) and does not
        // call shiftCallback.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (mEpubPackage != null && mCurrentSpreadPage != null) {
                    switch (request) {
                        case kOPE_JUMP:
                            onPageTurnCompleted(0);
                            break;
                        case kOPE_BACKWARD:
                            ISpreadPage prevSpreadPage = mCurrentSpreadPage.prev();
                            if (prevSpreadPage != null) {
                                setCurrentPageData(prevSpreadPage.getProxyPageData(), kOPE_BACKWARD, true);
                                if (shiftCallback != null) {
                                    shiftCallback.onCompleted(2);
                                }
                                currentPageUpdated();
                                onPageTurnCompleted(1);
                            }
                            else {
                                if (shiftCallback != null) {
                                    // ページループ禁止
                                    shiftCallback.onCompleted(0);
                                }
                                onPageTurnCompleted(3);
                            }
                            break;
                        case kOPE_FORWARD:
                            ISpreadPage nextSpread = mCurrentSpreadPage.next();
                            if (nextSpread != null) {
                                setCurrentPageData(nextSpread.getProxyPageData(), kOPE_FORWARD, true);
                                if (shiftCallback != null) {
                                    shiftCallback.onCompleted(1);
                                }
                                currentPageUpdated();
                                onPageTurnCompleted(1);
                            }
                            else {
                                if (shiftCallback != null) {
                                    // ページループ禁止
                                    shiftCallback.onCompleted(0);
                                }
                                onPageTurnCompleted(2);
                            }
                            break;
                    }
                }
                requestRender();
            }
        });
    }

    /**
     * Reads the current mark and sets the opposite. Nothing happens without a markup store.
     */
    @Override
    public void tapBookmark(ISv2PageData pageData) {
        Logger2.debug(pageData.toString());
        ISv2MarkupStore markupStore = mPageDataFactory.getMarkupStore();
        if(markupStore != null) {
            mark(pageData, !markupStore.isMarked(pageData));
        }
    }

    /**
     * A centre spread is handled as its proxy page. For left/right spreads, the page order depends
     * on direction: with direction 0 the right page is checked first, otherwise the left one.
     * Resume and auto-start stop at the first page that starts something, so at most one page
     * resumes or auto-starts. Other spread types only clear the saved status.
     */
    private void setupMediaPlayers(ISpreadPage spreadPage, final int ope) {
        if (spreadPage instanceof SpreadCenter) {
            ISv2PageData pageData = spreadPage.getProxyPageData();
            // 開始・継続チェック
            continueCheck(pageData);
            // 復帰チェック
            if (resumeCheck(pageData)) {
                // 自動再生チェック
                autoStartCheck(pageData);
            }
        }
        else if (spreadPage instanceof SpreadLeftRight) {
            if (mEpubPackage != null) {
                ISv2PageData lPageData = null;
                ISv2PageData rPageData = null;

                if (mEpubPackage.getDirection() == 0) {
                    SpreadLeftRight lr = (SpreadLeftRight) spreadPage;
                    lPageData = lr.getLeftPageData();
                    rPageData = lr.getRightPageData();
                }
                else {
                    SpreadLeftRight lr = (SpreadLeftRight) spreadPage;
                    lPageData = lr.getRightPageData();
                    rPageData = lr.getLeftPageData();
                }

                // 開始・継続チェック
                continueCheck(lPageData, rPageData);
                // 復帰チェック
                if (resumeCheck(rPageData)) {
                    if (resumeCheck(lPageData)) {
                        // 自動再生チェック
                        if (autoStartCheck(rPageData)) {
                            // 自動再生チェック
                            autoStartCheck(lPageData);
                        }
                    }
                }
            }
        }

        mMediaPlayerStatus = null;
    }

    /**
     * A player is kept if its href matches an audio area on either page. The second page is
     * searched only when the first had no match, and null pages are skipped. Players with a null
     * href, or with no match, are stopped if playing and then removed.
     */
    public void continueCheck(final ISv2PageData pageData1, final ISv2PageData pageData2) {
        // 開始・中断・停止チェック
        final IRdkMediaPlayerManager mediaPlayerManager = mApplication.getMediaPlayerManager();
        if (mediaPlayerManager != null) {
            mediaPlayerManager.foreach(new IRdkMediaPlayerManager.ILambda() {
                @Override
                public void execute(IRdkMediaPlayerManager iRdkMediaPlayerManager, IRdkMediaPlayer iRdkMediaPlayer) {
                    if (iRdkMediaPlayer != null) {
                        String currentLocation = iRdkMediaPlayer.getHref();
                        // 一致するエリアを検索
                        boolean isDifferentArea = true;
                        if (currentLocation != null) {
                            if (pageData1 != null) {
                                for (ISv2Area area : pageData1.getSv2TapAreas()) {
                                    if (area instanceof ISv2AreaAudio) {
                                        Logger2.debug(area.toString());
                                        // オーディオ要素
                                        ISv2AreaAudio audioArea = (ISv2AreaAudio) area;
                                        // 同じロケーションか
                                        if (currentLocation.equals(audioArea.getAudioElement().getHref())) {
                                            // 継続
                                            isDifferentArea = false;
                                            break;
                                        }
                                    }
                                }
                            }
                            if (isDifferentArea && pageData2 != null) {
                                for (ISv2Area area : pageData2.getSv2TapAreas()) {
                                    if (area instanceof ISv2AreaAudio) {
                                        Logger2.debug(area.toString());
                                        // オーディオ要素
                                        ISv2AreaAudio audioArea = (ISv2AreaAudio) area;
                                        // 同じロケーションか
                                        if (currentLocation.equals(audioArea.getAudioElement().getHref())) {
                                            // 継続
                                            isDifferentArea = false;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        if (isDifferentArea) {
                            // 再生中か
                            if (iRdkMediaPlayer.isPlaying()) {
                                // 停止
                                ICallback callback = callback();
                                if (callback != null) {
                                    callback.stopSound(iRdkMediaPlayer.getAudioElementCfi());
                                }
                            }
                            mediaPlayerManager.remove(iRdkMediaPlayer);
                        }
                    }
                }
            });
        }
    }

    /**
     * Runs on the load executor and does the work described below in order. When it finishes, the
     * package lock taken in load is always released.
     */
    public class LoadRunnable implements Runnable, ISpineList.ISetupCallback {
        /**
         * Set by forceQuit from onDetachedFromWindow. It is checked in the wait loop and offered
         * to spine setup through beQuit.
         */
        private boolean bQuit = false;
        /**
         * Weak, so if the package is collected before the run starts, nothing is loaded and no
         * unlock is attempted.
         */
        private WeakReference<IEpubPackage> mPkg;

        public LoadRunnable(WeakReference<IEpubPackage> wrEpubPackage) {
            mPkg = wrEpubPackage;
        }

        @Override
        public boolean beQuit() {
            return bQuit;
        }

        public void forceQuit() {
            bQuit = true;
        }

        @Override
        public void run() {
            try {
                Logger2.debug();
                Logger2.debug();
                // Polls every 200 ms until the renderer is ready. A quit request or an interrupt
                // ends this wait.
                while (!mRootRenderer.isReady()) {
                    if (bQuit) {
                        return;
                    }
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        // 割り込みで待機を終了
                        return;
                    }
                }
                Logger2.debug();

                IEpubPackage epubPackage = mPkg.get();
                if (epubPackage != null) {
                    int direction = epubPackage.getDirection();
                    // The direction is queued onto the GL thread, so the tap zones use it once
                    // that event has run.
                    setPageDirection(direction);

                    // Setup receives this runnable as its callback, which gives it access to
                    // beQuit during long parsing.
                    ISv2SpineList spineList = Sv2SpineList.newInstance(mApplication, epubPackage, epubPackage.getOpfPath());
                    spineList.setup(this);
                    // The factory is cleared before the new package and spine list are attached,
                    // so no pages from an earlier load remain.
                    mPageDataFactory.reset();
                    mPageDataFactory.setEpubPackage(epubPackage, spineList);
                    ISv2PageData startPageData = mPageDataFactory.get(mStartCfi);
                    if (startPageData == null) {
                        // 正しいCFIが入っていない場合に先頭ページに遷移する
                        startPageData = mPageDataFactory.get(0);
                        if (startPageData == null) {
                            final ICallback callback1 = callback();
                            if (callback1 != null) {
                                // スタートデータを取得できなかった場合，ライブラリに戻す
                                callback1.onLoaded(-1, null);
                                callback1.onPageChanged(null);
                                callback1.showLoadingDialog(false, false, null);
                            }
                            return; // 中断
                        }
                    }

                    // 縦読みの場合はWebtoonBridgeクラスの情報をコールバックする
                    Sv2WebtoonUniqueDataBridge bridge = Sv2WebtoonUniqueDataBridge.getInstance();

                    BitmapPool pool = BitmapPool.getInstance();
                    pool.setForceOddWidthToEven(mApplication.forceOddWidthToEven());
                    pool.setMaxTextureSize(mApplication.getMaxTextureSize());
                    pool.setMaxBytesCount(mApplication.getMaxBytesCount());

                    // Webtoon mode caps the pool by byte count. Otherwise the texture-size cap is
                    // clamped to at most 30 MiB: a computed 48 MiB becomes 31457280 bytes, while
                    // 20 MiB is kept.
                    if (bridge.isWebtoonEnabled()) {
                        pool.limitByBytesCount();
                    }
                    else {
                        pool.limitByTextureSize();
                        long maxPoolSize = pool.getMaxPoolSize();
                        final long kDefaultMaxPoolSize = 30L * 1024L * 1024L;
                        maxPoolSize = (maxPoolSize < kDefaultMaxPoolSize)
                                ? maxPoolSize
                                : kDefaultMaxPoolSize;
                        pool.setMaxPoolSize(maxPoolSize);
                    }

                    // Bitmaps are loaded starting around the start page, so the first frame has
                    // its image.
                    pool.load(mEpubPackage,
                            spineList, startPageData.getPageIndex());

                    // The bridge gets screen sizes, image count and each loaded bitmap's size and
                    // CFI step. Webtoon scrolling and page counting depend on these values.
                    if (bridge.isWebtoonEnabled()) {
                        bridge.setViewportHeight(mRootRenderer.getViewportHeight());
                        bridge.setRealScreenHeight(mRootRenderer.getScreenHeight());
                        bridge.setRealScreenWidth(mRootRenderer.getScreenWidth());
                        bridge.setImageCount(mPageDataFactory.getMaxPageNumber());
                        bridge.setScaleFactor(1f);
                        bridge.setOverScrollLength(mRootRenderer.getOverScrollLength());

                        for (int index = 0; index < pool.size(); ++index) {
                            BitmapPool.BitmapInfo bitmapInfo = pool.getInfo(index);
                            if (bitmapInfo != null) {
                                bridge.setImageMetrics(index,
                                        bitmapInfo.getWidth(),
                                        bitmapInfo.getHeight(),
                                        bitmapInfo.getWidth() / mRootRenderer.getScreenWidth(),
                                        bitmapInfo.getCfiStep());
                            }
                        }
                    }

                    startPageData.updateBookmark();

                    // 開始ポジション設定
                    setCurrentPageData(startPageData, kOPE_JUMP, false);

                    // The jump shift is queued on the GL thread, so onLoaded is sent only after
                    // the start page and earlier queued events are in place.
                    shift(kOPE_JUMP, new IShiftCallback() {
                        @Override
                        public void onCompleted(int result) {
                            ICallback callback = callback();
                            if (callback != null) {
                                mCurrentPageInfo = mRootRenderer.makeEpubPageInfo(mCurrentPageData);
                                // ページ数を取得（ページ情報の更新後に実行すること）
                                Sv2WebtoonUniqueDataBridge bridge = Sv2WebtoonUniqueDataBridge.getInstance();
                                if (bridge.isWebtoonEnabled()) {
                                    float totalLength = bridge.getTotalImageLength();
                                    float screenHeight = bridge.getScaledScreenHeight(mCurrentPageData.getPageIndex());

                                    Logger2.debug((int)(totalLength - screenHeight),
                                            totalLength,
                                            screenHeight);

                                    // Webtoon page count is total length less 1 divided by screen
                                    // height, plus 1. For example, 4999/1920 gives 2, plus 1 is 3,
                                    // and 2999/1000 gives 2, plus 1 is 3.
                                    callback.onLoaded((int) ((totalLength - 1.0f) / screenHeight) + 1, mCurrentPageInfo);
                                }
                                else {
                                    callback.onLoaded(mPageDataFactory.getMaxPageNumber(), mCurrentPageInfo);
                                    callback.onPageChanged(mCurrentPageInfo);
                                }
                                // The loading dialog is hidden only after the next frame is drawn,
                                // so the user never sees an empty surface.
                                mRootRenderer.callAfterNextRendering(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.showLoadingDialog(false, false, null);
                                    }
                                });
                            }
                        }
                    });
                    requestRender();
                }
            }
            catch (XmlPullParserException e) {
                Logger2.error();
                final ICallback callback1 = callback();
                if (callback1 != null) {
                    callback1.onLoaded(-1, null);
                    callback1.onPageChanged(null);
                    callback1.showLoadingDialog(false, false, null);
                }
            } finally {
                // Unlocks only if the weakly held package still exists.
                IEpubPackage epubPackage = mPkg.get();
                if (epubPackage != null) {
                    mApplication.getEpubPackageManager().unlock(epubPackage);
                }
                Logger2.debug();
            }
        }

    }


    /**
     * Queued by jump onto the GL thread. It records where the reader came from, makes the target
     * page current, waits for one rendered frame and then completes through a jump shift.
     */
    public class JumpCommand implements Runnable {
        ISv2PageData mTargetPageData;
        IJumpCallback mJumpCallback;

        public JumpCommand(ISv2PageData targetPageData, IJumpCallback jumpCallback) {
            mTargetPageData = targetPageData;
            mJumpCallback = jumpCallback;
        }

        @Override
        public void run() {
            Logger2.debug(mTargetPageData.toString());

            mRootRenderer.makeEpubPageInfo(mCurrentPageData);

            if (mCurrentPageData != null) {

                String cfiStep = mCurrentPageData.getCfiStep();
                String originCfiString;
                Sv2WebtoonUniqueDataBridge bridge = Sv2WebtoonUniqueDataBridge.getInstance();
                // The origin is captured before the page changes. Webtoon mode takes it from the
                // bridge's current CFI; otherwise it uses the current page's CFI step.
                if (bridge.isWebtoonEnabled()) {
                    originCfiString = bridge.getCurrentCfiString();
                }
                else {
                    originCfiString = CFIUtils.toCfiString(cfiStep);
                }

                mPageDataFactory.reset();

                // Set synchronously so the pool refresh is queued on the GL thread before the next
                // frame.
                setCurrentPageData(mTargetPageData, kOPE_JUMP, false);

                mRootRenderer.setUpdateDataFlag();
                final String finalOriginCfi = originCfiString;
                // The shift runs only after the renderer has drawn the target once. The jump
                // callback then gets the origin CFI and the target, and zoom and scroll are reset.
                mRootRenderer.callAfterNextRendering(new Runnable() {
                    @Override
                    public void run() {
                        shift(kOPE_JUMP, new IShiftCallback() {
                            @Override
                            public void onCompleted(int result) {
                                if (mJumpCallback != null) {
                                    mJumpCallback.onCompleted(true, finalOriginCfi, mTargetPageData);
                                }
                                ICallback callback = callback();
                                if (callback != null) {
                                    mCurrentPageInfo = mRootRenderer.makeEpubPageInfo(mCurrentPageData);
                                    Sv2WebtoonUniqueDataBridge bridge = Sv2WebtoonUniqueDataBridge.getInstance();
                                    if (!bridge.isWebtoonEnabled()) {
                                        // 縦読みのときのみ別のコールバックでデータを取得する
                                        callback.onPageChanged(mCurrentPageInfo);
                                    }
                                    callback.showLoadingDialog(false, false, null);
                                }
                                mRootRenderer.resetZoomAndScroll();
                                requestRender();
                            }
                        });
                        requestRender();
                    }
                });
                requestRender();
            }
        }
    }

    /**
     * Receives the result of calcPageOption before that method returns.
     */
    public interface ICalcPageOptionCallback {
        void onResult(int pageOption, int pageAlign);
    }

}

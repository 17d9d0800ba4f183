/*
 * Hosts an EPUB reading screen in an Android Fragment. It opens the book named in its arguments
 * through the application, attaches a sound proxy and settings observer, and starts an
 * ISv2ContentView loading from a start CFI. View callbacks are passed on to the hosting activity.
 * Lifecycle order matters: onAttach captures the application and activity, onCreateView restores
 * or looks up the start position, onViewCreated opens the package and loads it, onPause records
 * the reading position, onStop saves the package and releases sound, and onDestroyView closes the
 * package. Page, CFI, URL and history jumps go through one private jump helper, and successful
 * targets go onto a history stack that survives saved state.
 */
package com.draratro.drbd.epubreader2.sview2;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import com.draratro.drbd.epubreader2.HistoryManager;
import com.draratro.drbd.epubreader2.IEpubBookmark;
import com.draratro.drbd.epubreader2.IEpubMarkup;
import com.draratro.drbd.epubreader2.IEpubPackage;
import com.draratro.drbd.epubreader2.IEpubPageInfo;
import com.draratro.drbd.epubreader2.IEpubReader2;
import com.draratro.drbd.epubreader2.IEpubSearchResult;
import com.draratro.drbd.epubreader2.IEpubSetting;
import com.draratro.drbd.epubreader2.IHistoryManager;
import com.draratro.drbd.epubreader2.IReaderActivity;
import com.draratro.drbd.epubreader2.IReaderApplication;
import com.draratro.drbd.epubreader2.IReaderStateListener;
import com.draratro.drbd.epubreader2.ISearchFeature;
import com.draratro.drbd.epubreader2.ISettingsUX;
import com.draratro.drbd.epubreader2.R;
import com.draratro.drbd.epubreader2.ThumbnailManager;
import com.draratro.drbd.epubreader2.media.IRdkMediaPlayerManager;
import com.draratro.drbd.epubreader2.media2.AudioSpec;
import com.draratro.drbd.epubreader2.media2.ISoundProxy;
import com.draratro.drbd.epubreader2.media2.SoundProxy;
import com.draratro.drbd.epubreader2.opf.IAudioElement;

import java.io.Serializable;

import logging.LogHolder;

/**
 * Implements both the reader contract the activity drives and the content view's callback
 * interface, so calls flow down into the view and events flow back up to the activity.
 */
public class Sv2Fragment extends Fragment implements IEpubReader2, ISv2ContentView.ICallback {

    /**
     * ARG_START_CFI serves as both a creation argument and a saved-state key, so a restored bundle
     * and fresh arguments use the same name for the start position.
     */
    private static final String ARG_CONTENT_PATH = "content_path";
    private static final String ARG_START_CFI = "start_cfi";
    private static final String ARG_REQUEST_NUMBER = "request_number";

    /**
     * These three keys appear only in the bundle written by onSaveInstanceState and read back by
     * onCreateView.
     */
    private static final String ARG_START_BITMAP = "start_bitmap";
    private static final String ARG_MEDIA_PLAYER_STATUS = "media_player_status";
    private static final String ARG_HISTORY = "history";

    private ISv2ContentView mSvContentView;
    private IReaderActivity mReaderActivity;
    private IReaderStateListener mReaderStateListener;

    private IReaderApplication mApplication;
    private IEpubPackage mEpubPackage;
    private ISoundProxy mSoundProxy;
    private ThumbnailManager mThumbnailManager;
    /**
     * Created eagerly so hasHistory and history pushes work before any restore; onCreateView
     * replaces it when the saved bundle holds a serialized IHistoryManager.
     */
    private IHistoryManager mHistoryManager = HistoryManager.newInstance();
    /**
     * Set by onLoaded and by onPageChanged; with mTotalPageCounts it drives the percentage in
     * onPause and getCurrentViewPosition.
     */
    private IEpubPageInfo mCurrentPageInfo;
    private int mTotalPageCounts;
    /**
     * Start position passed to load; onPause overwrites it with the live reading CFI so a restored
     * or recreated view resumes there.
     */
    private String startCfi;
    /**
     * Key into the application's image cache for the picture shown in the loading dialog; null
     * means no picture is cached.
     */
    private String startBitmapKey;
    private String mediaPlayerStatus;

    /**
     * Set only by stopAllSounds; onStop reads it to decide between stopping and fully closing the
     * sound proxy and closing it with true.
     */
    private boolean bCloseBackgroundPlaybackService = false;

    public Sv2Fragment() {
    }

    /**
     * Delegates with a request number of 0.
     */
    public static Sv2Fragment newInstance(String contentPath, String cfi) {
        return newInstance(contentPath, cfi, 0);
    }

    /**
     * All three values travel in the Fragment arguments, so they survive the framework recreating
     * the fragment through the empty constructor.
     */
    public static Sv2Fragment newInstance(String contentPath, String cfi, int startNumber) {
        Sv2Fragment self = new Sv2Fragment();
        Bundle args = new Bundle();

        args.putString(ARG_CONTENT_PATH, contentPath);
        args.putString(ARG_START_CFI, cfi);
        args.putInt(ARG_REQUEST_NUMBER, startNumber);

        self.setArguments(args);
        return self;
    }

    @Override    // Lifecycle
    public void onAttach(Context context) {
        LogHolder.log();
        super.onAttach(context);

        // Attach requires an IReaderApplication. Otherwise error 100 goes to any listener already
        // set, and attach fails with an exception.
        if (context == null || !(context.getApplicationContext() instanceof IReaderApplication)) {
            notifyError(100, null, 0);
            throw new RuntimeException("ReaderApplication required");
        }

        mApplication = (IReaderApplication)context.getApplicationContext();

        // The activity and state-listener roles are optional. Every later use checks these fields
        // for null.
        if (context instanceof IReaderActivity) {
            mReaderActivity = (IReaderActivity) context;
        }

        if (context instanceof IReaderStateListener) {
            mReaderStateListener = (IReaderStateListener) context;
        }

        // Cleared here and created again in onViewCreated, so each view gets its own proxy bound
        // to the current package.
        mSoundProxy = null;
        LogHolder.log();
    }

    /**
     * Does nothing when no state listener was attached.
     */
    private void notifyError(int errorCode, String contentPath, int detailError) {
        if (mReaderStateListener != null) {
            mReaderStateListener.onError(errorCode, contentPath, detailError);
        }
    }

    @Override    // Lifecycle
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogHolder.log();
        View view = null;

        // With a saved bundle, the start CFI, bitmap key, player status and history all come from
        // that bundle, and the application's last reading position is not consulted.
        if (savedInstanceState != null) {
            LogHolder.log();
            startCfi = savedInstanceState.getString(ARG_START_CFI, null);
            startBitmapKey = savedInstanceState.getString(ARG_START_BITMAP, null);
            mediaPlayerStatus = savedInstanceState.getString(ARG_MEDIA_PLAYER_STATUS, null);

            Serializable obj = savedInstanceState.getSerializable(ARG_HISTORY);
            if (obj instanceof IHistoryManager) {
                mHistoryManager = (IHistoryManager)obj;
            }

            LogHolder.log();

        } else {
            Bundle args = getArguments();

            if (args != null) {
                String contentPath = args.getString(ARG_CONTENT_PATH, null);

                if (mApplication != null && !TextUtils.isEmpty(contentPath)) {
                    startCfi = args.getString(ARG_START_CFI, null);

                    // onViewCreated reads startBitmapKey and mediaPlayerStatus, so this result
                    // affects the first load only if it has been delivered by then.
                    mApplication.getLastReadingPosition(contentPath, new IReaderApplication.ILastReadingPositionCallback() {
                        @Override
                        public void onResult(Bitmap image, String cfi, String mediaPlayerStatus) {
                            // ImageCache をクリア
                            mApplication.getImageCache().clear();

                            // If the caller asked for a specific CFI that differs from the saved
                            // one, the saved image is dropped and the saved player status is
                            // ignored. If no CFI was given or the CFIs match, both are adopted.
                            // Either way, the saved cfi itself is never copied into startCfi.
                            if (!TextUtils.isEmpty(startCfi) && !startCfi.equals(cfi)) {
                                // 指定された場所が読みかけ位置と一致しないときは画像キャッシュをキャンセル
                                startBitmapKey = null;
                            } else {
                                Sv2Fragment.this.mediaPlayerStatus = mediaPlayerStatus;
                                // 直前のリーディング位置をキャッシュに保持
                                if (image != null && !image.isRecycled()) {
                                    startBitmapKey = mApplication.getImageCache().push(image);
                                }
                            }
                        }
                    });
                }
            }
        }

        // The layout is inflated on both the restored and the fresh path.
        view = inflater.inflate(R.layout.fragment_sv2, container, false);

        LogHolder.log();
        return view;
    }

    @Override    // Lifecycle
    public void onViewCreated(View view, Bundle savedInstanceState) {
        LogHolder.log();
        super.onViewCreated(view, savedInstanceState);

        if (getContext() != null) {
            LogHolder.log(getContext().getResources().getConfiguration().toString());
        }

        // The content view is mandatory and must be the concrete Sv2ContentView. The magnify frame
        // is optional and is attached only when present.
        View contentView = view.findViewById(R.id.content_view);
        if (!(contentView instanceof Sv2ContentView)) {
            throw new RuntimeException("missing content view");
        }

        mSvContentView = (ISv2ContentView)contentView;

        contentView = view.findViewById(R.id.magnify);
        if (contentView instanceof MagnifyFrameView) {
            mSvContentView.setMagnifyFrameView((MagnifyFrameView) contentView);
        }

        Bundle args = getArguments();

        // Without an application or arguments, nothing is loaded and the view stays empty.
        if (mApplication != null && args != null) {

            String contentPath = args.getString(ARG_CONTENT_PATH);
            if (!TextUtils.isEmpty(contentPath)) {
                LogHolder.log(contentPath);

                mEpubPackage = mApplication.setupPackageProvider(contentPath);

                // A null package reports error 1000 and stops. A nonzero last error is first
                // handed to the activity, then the package is closed and nulled, and error 500 is
                // reported with the detail code.
                if (mEpubPackage == null) {
                    notifyError(1000, contentPath, 0);
                    return;
                } else {
                    int drmError = mEpubPackage.getLastError();

                    if (drmError != 0) {
                        // DRM onError 処理
                        if (mReaderActivity != null) {
                            mReaderActivity.onDrmError(drmError);
                        }

                        mApplication.getEpubPackageManager().close(mEpubPackage);
                        mEpubPackage = null;
                        notifyError(500, contentPath, drmError);
                        return;
                    }
                }

                // A thumbnail manager exists only for layout value 1. In every other case
                // getThumbnailCount returns 0 and getThumbnailImage returns null.
                if (mEpubPackage.getLayout() == 1) {
                    mThumbnailManager = ThumbnailManager.newInstance(mEpubPackage);
                }

                if (mSvContentView != null) {
                    // SoundProxyの変更
                    if (getContext() != null) {
                        // The proxy is created only when a context exists. Because this whole
                        // block also requires mApplication, a non-null mSoundProxy implies a
                        // non-null mApplication, which onStop relies on.
                        mSoundProxy = SoundProxy.newInstance(getContext());

                        mSoundProxy.changeEpubPackage(mEpubPackage, null);
                    }
                    // 設定DBの購読 (how to unsubscribe?)
                    IEpubSetting iepubSetting = mEpubPackage.getSetting();
                    // The content view observes the package settings. Brightness is applied only
                    // when the stored value is zero or more, so a negative value leaves the
                    // window's brightness alone.
                    iepubSetting.registerObserver(mSvContentView);
                    if (iepubSetting.getScreenBrightness() >= 0 && getActivity() != null) {
                        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();

                        lp.screenBrightness = (float) iepubSetting.getScreenBrightness();
                        getActivity().getWindow().setAttributes(lp);
                    }

                    Bitmap thumbnail = null;
                    if (mReaderActivity != null) {
                        // Popping with the saved key hands the cached picture to the loading
                        // dialog. This only happens when a reader activity is attached, so
                        // otherwise the image stays in the cache.
                        thumbnail = mApplication.getImageCache().pop(startBitmapKey);
                        mReaderActivity.showLoadingDialog(true, true, thumbnail);
                    }
                    // Passes this fragment as the callback, so loading results come back through
                    // onLoaded and the page-change methods below.
                    mSvContentView.load(mEpubPackage, startCfi, mediaPlayerStatus, this);
                }
            }
        }
        LogHolder.log();
    }

    /**
     * Takes a live snapshot from the application's media player manager as a string. It is null
     * when no application or manager is available.
     */
    private String getMediaPlayerStatus() {

        if (mApplication != null) {
            IRdkMediaPlayerManager mediaPlayerMgr = mApplication.getMediaPlayerManager();

            if (mediaPlayerMgr != null) {
                return mediaPlayerMgr.saveStatus().toString();
            }
        }
        return null;
    }

    @Override    // Lifecycle
    public void onStart() {
        LogHolder.log();
        super.onStart();
        // The content view is resumed here and paused in onStop, so its active period matches the
        // started state rather than the resumed one.
        mSvContentView.onResume();
        LogHolder.log();
    }

    @Override    // Lifecycle
    public void onResume() {
        LogHolder.log();
        super.onResume();
        LogHolder.log();
    }

    @Override    // Lifecycle
    public void onPause() {
        super.onPause();
        LogHolder.log();

        // The reading position is requested on a worker thread while the caller waits on this lock
        // for up to 5000 ms. The thread starts while the lock is held, so the callback's notify
        // cannot run until wait has released the lock, and no signal is lost. If no result
        // arrives, onPause returns after the timeout.
        final Object lock = new Object();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                getCurrentReadingPosition(new ICurrentReadingPositionLambda() {
                    @Override
                    public void onResult(String cfi, Bitmap image, String mediaPlayerStatus) {
                        // State changes only for a non-empty CFI. The bitmap key is cleared first
                        // and set again only when a usable image arrived, and only then is the
                        // image cache emptied.
                        if (mApplication != null && !TextUtils.isEmpty(cfi)) {
                            startCfi = cfi;
                            Sv2Fragment.this.mediaPlayerStatus = mediaPlayerStatus;
                            startBitmapKey = null;

                            if (image != null && !image.isRecycled()) {
                                // ImageCacheをクリアして今回分の画像を格納
                                mApplication.getImageCache().clear();
                                startBitmapKey = mApplication.getImageCache().push(image);
                            }
                        }
                        LogHolder.log();
                        // The waiting caller is released before the save below runs, so saving the
                        // last reading position does not extend the pause.
                        synchronized(lock) {
                            lock.notify();
                        }
                        LogHolder.log(cfi);

                        if (mApplication != null && mEpubPackage != null) {
                            int progress = 0;
                            int pageNum = 0;
                            // With page info and a positive total, progress is pageNum*100/total,
                            // computed with integers. For example, page 37 of 120 gives 3700/120 =
                            // 30, and the last page is forced to 100. Without page info, progress
                            // and page number are saved as 0.
                            if (mCurrentPageInfo != null && mTotalPageCounts > 0) {
                                // 100 / mTotalPageCounts を計算して % に足し上げるのと、誤差が発生する。
                                pageNum = mCurrentPageInfo.getCurrentPageNumber();
                                progress = mCurrentPageInfo.isLastPage() ? 100 : (pageNum * 100) / mTotalPageCounts;
                            }
                            mApplication.saveLastReadingPosition(mEpubPackage.getContentPath(), image, cfi, progress, pageNum, mTotalPageCounts, mediaPlayerStatus);
                        }
                        LogHolder.log(cfi);
                    }
                });
            }
        });

        synchronized(lock) {
            LogHolder.log();

            try {
                thread.start();
                lock.wait(5000);
            } catch (InterruptedException e) {
                LogHolder.log();
            }

            LogHolder.log();
        }
        LogHolder.log();
    }

    @Override    // Lifecycle
    public void onStop() {
        LogHolder.log();
        super.onStop();

        // The package is saved before the view is paused and sound is released; onDestroyView
        // closes it later.
        if (mApplication != null && mEpubPackage != null) {
            mApplication.getEpubPackageManager().save(mEpubPackage);
        }

        if (mSvContentView != null) {
            mSvContentView.onPause();
        }

        if (mSoundProxy != null) {
            // Sound is stopped and closed with false when stopAllSounds was called or background
            // playback is disabled. Otherwise it is closed with true and not stopped.
            if (bCloseBackgroundPlaybackService || !mApplication.enableBackgroundPlayback()) {
                // 途中でサービスを落とした時や、設定でサービスを動かさない設定時は停止と共に解放
                LogHolder.log();

                mSoundProxy.stop();
                mSoundProxy.close(false);
            } else {
                LogHolder.log();
                mSoundProxy.close(true);
            }
        }
        LogHolder.log();
    }


    @Override    // Lifecycle
    public void onDestroyView() {
        LogHolder.log();
        super.onDestroyView();

        // Nulling the package makes later calls such as playSound and the save in onStop skip
        // their package work.
        if (mApplication != null && mEpubPackage != null) {
            mApplication.getEpubPackageManager().close(mEpubPackage);
            mEpubPackage = null;
        }

        // onDestroyView のほうが onCreateView に対して対になる
        LogHolder.log();
    }

    @Override // Lifecycle Save
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        LogHolder.log();

        // The player status is read live from the media player manager instead of from the field.
        // It is also sent to the application under the book's content path.
        String mediaPlayerStatus = getMediaPlayerStatus();

        // startCfi here is whatever onPause last recorded, or the original start position if no
        // non-empty CFI came back.
        outState.putString(ARG_START_CFI, startCfi);
        outState.putString(ARG_MEDIA_PLAYER_STATUS, mediaPlayerStatus);
        outState.putString(ARG_START_BITMAP, startBitmapKey);
        outState.putSerializable(ARG_HISTORY, mHistoryManager);

        if (mApplication != null && mEpubPackage != null) {
            mApplication.saveMediaStatus(mEpubPackage.getContentPath(), mediaPlayerStatus);
        }

        LogHolder.log();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
        LogHolder.log(newConfiguration.toString());

        // Any configuration change forces the content view to rebuild its page data.
        mSvContentView.forceUpdatePageData();
    }

    /**
     * Reports success without using the listener.
     */
    @Override
    public boolean beginSettings(ISettingsUX dismissListener) {

        return true;
    }

    @Override    // ISv2ContentView.ICallback
    public void onLoaded(int total, IEpubPageInfo pageInfo) {

        if (mReaderActivity != null) {
            mReaderActivity.onSetTotalPageCounts(total);
        }
        mCurrentPageInfo = pageInfo;
        mTotalPageCounts = total;
    }

    @Override    // ISv2ContentView.ICallback
    public void onInternalLinkTapped(String cfi) {

        if (mReaderActivity != null) {
            mReaderActivity.onInternalLinkTapped(cfi, 0);
        }
    }

    @Override    // ISv2ContentView.ICallback
    public void onExternalLinkTapped(String url) {

        if (mReaderActivity != null) {
            mReaderActivity.onExternalLinkTapped(url);
        }
    }

    @Override    // ISv2ContentView.ICallback
    public void onToggleOverlayUx(int direction) {

        if (mReaderActivity != null) {
            mReaderActivity.onToggleOverlayUx(direction);
        }
    }

    @Override    // ISv2ContentView.ICallback
    public void onPageTurnCompleted(final int result) {

        if (mSvContentView != null) {
            // The activity is notified later through the content view's message queue, not inline.
            // Without a content view, the event is dropped.
            mSvContentView.post(new Runnable() {
                @Override
                public void run() {

                    if (mReaderActivity != null) {
                        mReaderActivity.onPageTurnCompleted(result);
                    }
                }
            });
        }
    }

    @Override    // ISv2ContentView.ICallback
    public void onPageChanged(final IEpubPageInfo pageInfo) {

        // Without an activity, this returns early and mCurrentPageInfo is not updated either, so
        // progress keeps using the page info from onLoaded.
        if (mReaderActivity == null) {
            return;
        }
        mSvContentView.post(new Runnable() {
            @Override
            public void run() {

                if (mReaderActivity != null) {
                    mReaderActivity.onSetCurrentPageInfo(pageInfo);
                }
                mCurrentPageInfo = pageInfo;
            }
        });
    }

    @Override
    public void showLoadingDialog(boolean nodelay, boolean viable, Bitmap bitmap) {
        LogHolder.log(nodelay, viable, bitmap == null ? "null" : bitmap);

        if (mReaderActivity != null) {
            mReaderActivity.showLoadingDialog(nodelay, viable, bitmap);
        }
        LogHolder.log(nodelay, viable, bitmap == null ? "null" : bitmap);
    }

    @Override
    public void forceReloadMarkupStore() {

        if (mSvContentView != null) {
            mSvContentView.forceUpdatePageData();
        }
    }

    @Override
    public void deleteMarkup(IEpubMarkup markup) {
        LogHolder.log();

        if (markup != null) {
            String cfi = markup.getStartCfi();

            if (!TextUtils.isEmpty(cfi)) {
                // Unmarks the markup at its start CFI. Markups with an empty start CFI are
                // ignored.
                mSvContentView.mark(cfi, false);
            }
        }
    }

    @Override
    public void updateDebugMonitor() {
    }

    @Override
    public int getThumbnailCount() {

        // Returns 0 when the package layout did not create a thumbnail manager.
        if (mThumbnailManager != null) {
            return mThumbnailManager.getImageCount();
        }
        return 0;
    }

    @Override
    public Bitmap getThumbnailImage(int index, int targetWidth, int targetHeight) {

        if (mThumbnailManager != null) {
            return mThumbnailManager.getThumbnail(index, targetWidth, targetHeight);
        }
        return null;
    }

    @Override
    public int getCurrentViewPosition() {

        Sv2WebtoonUniqueDataBridge webtoonDataBridge = Sv2WebtoonUniqueDataBridge.getInstance();

        // In webtoon mode the absolute scroll position, truncated to int, is returned instead of a
        // percentage.
        if (webtoonDataBridge.isWebtoonEnabled()) {
            return (int)webtoonDataBridge.getAbsolutePosition(false);
        }

        // For example, page 5 of 8 gives 500/8 = 62. The method returns -1 while no page info or
        // total has arrived.
        if (mCurrentPageInfo != null && mTotalPageCounts > 0) {
            int pageNum = mCurrentPageInfo.getCurrentPageNumber();
            int total = mTotalPageCounts;

            // 100 / mTotalPageCounts を計算して % に足し上げると、誤差が発生するので「先に計算」する。
            return mCurrentPageInfo.isLastPage() ? 100 : (pageNum * 100) / total;
        }
        return -1;
    }

    @Override
    public void jumpToPage(int index) {

        if (mSvContentView != null) {
            ISv2PageData iv2PageData = null;
            Sv2WebtoonUniqueDataBridge webtoonDataBridge = Sv2WebtoonUniqueDataBridge.getInstance();

            if (webtoonDataBridge.isWebtoonEnabled()) {
                // index is one-based here: index 1 gives offset 10. With a screen height of 1200
                // and index 3, the offset is 1200*2+10 = 2410. That position's page index plus one
                // goes to getPageData, and the bridge also records the CFI for that exact offset.
                int offsetInBook = (int)(webtoonDataBridge.getScreenHeight(0) * (index - 1));
                offsetInBook += 10;     // 切り上げ丸めに対する保険。
                iv2PageData = mSvContentView.getPageData(webtoonDataBridge.posToPageIndex(offsetInBook) + 1);
                webtoonDataBridge.setCfiStringForJump(webtoonDataBridge.absPosToCfiString(offsetInBook));
            } else {
                iv2PageData = mSvContentView.getPageData(index);
            }

            jump(iv2PageData, new ISv2ContentView.IJumpCallback() {
                @Override
                public void onCompleted(boolean bJump, String cfi, ISv2PageData data) {
                    // History grows only when the jump succeeded and reported a non-empty CFI.
                    if (bJump && !TextUtils.isEmpty(cfi)) {
                        mHistoryManager.push(cfi);
                    }
                }
            });
        }
    }

    @Override
    public void jumpToCfi(String cfi) {

        if (mSvContentView != null) {
            ISv2PageData iv2PageData = mSvContentView.getPageData(cfi);
            Sv2WebtoonUniqueDataBridge webtoonDataBridge = Sv2WebtoonUniqueDataBridge.getInstance();

            if (webtoonDataBridge.isWebtoonEnabled()) {
                // 移動先のCfiを記憶するのを忘れずに...
                webtoonDataBridge.setCfiStringForJump(cfi);
            }

            jump(iv2PageData, new ISv2ContentView.IJumpCallback() {
                @Override
                public void onCompleted(boolean bJump, String cfi, ISv2PageData data) {
                    if (bJump && !TextUtils.isEmpty(cfi)) {
                        mHistoryManager.push(cfi);
                    }
                }
            });
        }
    }

    @Override
    public void jumpToUrl(String url) {
        jumpToUrl(url, null);
    }

    @Override
    public void jumpToUrl(String url, final IJumpToUrlLambda lambda) {

        // With an empty URL or no content view, nothing happens and the lambda is never called.
        if (mSvContentView != null && !TextUtils.isEmpty(url)) {
            final Uri uri = Uri.parse(url);
            ISv2ContentView.IJumpCallback jumpCallback = new ISv2ContentView.IJumpCallback() {
                @Override
                public void onCompleted(boolean bJump, String cfi, ISv2PageData data) {
                    if (bJump && !TextUtils.isEmpty(cfi)) {
                        mHistoryManager.push(cfi);
                    }
                    // On a resolved page, the lambda receives the jump result with false as its
                    // second flag, posted through the content view's queue.
                    if (lambda != null) {
                        mSvContentView.post(new Runnable() {
                            @Override
                            public void run() {
                                lambda.onResult(bJump, false, uri);
                            }
                        });
                    }
                }
            };

            ISv2PageData iv2PageData = mSvContentView.getPageData(uri);
            Sv2WebtoonUniqueDataBridge webtoonDataBridge = Sv2WebtoonUniqueDataBridge.getInstance();

            if (webtoonDataBridge.isWebtoonEnabled() && iv2PageData != null) {
                // In webtoon mode the target CFI is built from the resolved page index at offset
                // 0.0.
                String cfiString = webtoonDataBridge.buildCftString(iv2PageData.getPageIndex(), 0.0f);
                // 移動先のCfiを記憶するのを忘れずに...
                webtoonDataBridge.setCfiStringForJump(cfiString);
            }

            if (iv2PageData != null) {
                jump(iv2PageData, jumpCallback);
            } else {
                // If no page matches, the lambda is called directly with a failed jump. The second
                // flag is false for a virtual path in the package and true for any other path.
                if (lambda != null && uri != null) {
                    // 仮想パスならば警告から弾く
                    if (mEpubPackage != null && mEpubPackage.isVirtualPath(uri.getPath())) {
                        lambda.onResult(false, false, uri);
                    } else {
                        lambda.onResult(false, true, uri);
                    }
                }
            }
        }
    }

    @Override
    public void stopSound(String href) {
        // The href is ignored: whatever the proxy is playing is stopped, via the content view's
        // queue.
        if (mSoundProxy != null && mSvContentView != null) {
            mSvContentView.post(new Runnable() {
                @Override
                public void run() {
                    mSoundProxy.stop();
                }
            });
        }
    }

    @Override
    public void playSound(IAudioElement element) {

        if (mSoundProxy != null && element != null && mEpubPackage != null) {
            String contentPath = mEpubPackage.getContentPath();

            if (!TextUtils.isEmpty(contentPath)) {
                // An element with an empty href pauses playback. Any other href starts playback of
                // an AudioSpec built from the book path and the element.
                if (TextUtils.isEmpty(element.getHref())) {
                    // href が空のときは一時停止
                    mSoundProxy.pause();
                } else {
                    mSoundProxy.play(AudioSpec.newInstance(contentPath, element));
                }
            }
        }
    }

    @Override
    public void playSoundAutoStart(final IAudioElement audioElement) {

        if (mSoundProxy != null && audioElement != null && mSvContentView != null) {
            mSvContentView.post(new Runnable() {
                @Override
                public void run() {

                    // Playback starts only when the proxy reports this href as not already
                    // playing. The activity then starts it from the element's initial position,
                    // without the resume flag.
                    mSoundProxy.isPlaying(audioElement.getHref(), new ISoundProxy.IPlayedCallback() {
                        @Override
                        public void onResult(ISoundProxy proxy, boolean bPlayed) {
                            if (mEpubPackage != null) {
                                String contentPath = mEpubPackage.getContentPath();

                                if (!TextUtils.isEmpty(contentPath) && !bPlayed) {
                                    int position = audioElement.getInitialPosition();
                                    AudioSpec audioSpec = AudioSpec.newInstance(contentPath, audioElement);

                                    if (getContext() instanceof IReaderActivity) {
                                        ((IReaderActivity)getContext()).onStartAudioPlay(proxy, audioSpec, false, position);
                                    }
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void playSoundResume(final IAudioElement audioElement, final IRdkMediaPlayerManager.IStatus status) {

        if (mSoundProxy != null && audioElement != null && mSvContentView != null) {
            mSvContentView.post(new Runnable() {
                @Override
                public void run() {

                    mSoundProxy.isPlaying(audioElement.getHref(), new ISoundProxy.IPlayedCallback() {
                        @Override
                        public void onResult(ISoundProxy proxy, boolean bPlayed) {
                            // If the element is already playing, a video only has its player view
                            // rebound and audio is left as is. Otherwise playback is started
                            // fresh.
                            if (bPlayed) {
                                if (audioElement.isVideo()) {
                                    getSoundProxy(Sv2Fragment.this).rebindPlayerView();
                                }
                            } else if (mEpubPackage != null) {
                                String contentPath = mEpubPackage.getContentPath();

                                if (!TextUtils.isEmpty(contentPath)) {
                                    int position = audioElement.getInitialPosition();
                                    boolean bResume = status != null && status.isResume();

                                    // The saved start position wins only for a resume status whose
                                    // startPos is not -1. For example, initial position 0 and a
                                    // resume status with startPos 42000 start at 42000, while a
                                    // non-resume status keeps 0.
                                    if (bResume && status.startPos() != -1) {
                                        position = (int) status.startPos();
                                    }
                                    AudioSpec audioSpec = AudioSpec.newInstance(contentPath, audioElement);

                                    if (getReaderActivity(Sv2Fragment.this) != null) {
                                        getReaderActivity(Sv2Fragment.this).onStartAudioPlay(getSoundProxy(Sv2Fragment.this), audioSpec, bResume, position);
                                    }
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void setSearchResult(IEpubSearchResult[] searchResults) {
    }

    @Override
    public void requestSearchFeature(ISearchFeature.ICallback callback) {
    }

    @Override
    public void terminateSearchOperation(ISearchFeature feature) {
    }

    @Override
    public void setBookmark(IEpubBookmark bookmark, boolean set, int color) {

        if (bookmark != null) {
            String cfi = bookmark.getStartCfi();

            // Note color はココでは無視。
            mSvContentView.mark(cfi, set);
        }
    }

    @Override
    public String getCurrentReadingPosition(ICurrentReadingPositionLambda lambda) {
        // Shares the content view's callback path with onPause. The returned string is whatever
        // the view returns directly.
        return mSvContentView.getCurrentReadingPosition(lambda);
    }

    @Override
    public void clearSelection() {
    }

    @Override
    public void getSelectedText(IEpubReader2.ISelectedTextLambda lambda) {
    }

    @Override
    public void setHighlight() {
    }

    @Override
    public void unsetHighlight() {
    }

    @Override
    public void getSearchKeyword(IEpubReader2.ISelectedTextLambda lambda) {
    }

    @Override
    public void stopAllSounds() {
        // Only sets the flag; sound is actually stopped and closed in the next onStop.
        bCloseBackgroundPlaybackService = true;
    }

    @Override
    public void prevPage() {
        if (mSvContentView != null) {
            mSvContentView.prevPosition();
        }
    }
    @Override
    public void nextPage() {
        if (mSvContentView != null) {
            mSvContentView.nextPosition();
        }
    }

    @Override
    public boolean hasHistory() {
        // True while the history stack holds at least one entry pushed by a successful jump.
        return !mHistoryManager.isEmpty();
    }

    @Override
    public void historyBack() {

        if (mSvContentView != null) {
            // Jumps without a callback, so the popped CFI is not pushed back and repeated calls
            // walk back through the stack.
            String cfi = mHistoryManager.pop();

            if (!TextUtils.isEmpty(cfi)) {
                ISv2PageData iv2PageData = mSvContentView.getPageData(cfi);
                Sv2WebtoonUniqueDataBridge webtoonDataBridge = Sv2WebtoonUniqueDataBridge.getInstance();

                if (webtoonDataBridge.isWebtoonEnabled()) {
                    // 移動先のCfiを記憶するのを忘れずに...
                    webtoonDataBridge.setCfiStringForJump(cfi);
                }

                jump(iv2PageData, null);
            }
        }
    }

    private void jump(ISv2PageData iv2PageData, ISv2ContentView.IJumpCallback jumpCallback) {
        // When the view or page data is missing, the callback is told false with null CFI and data
        // right away. That skips the history push, and jumpToUrl's lambda still gets a failed
        // result.
        if (mSvContentView != null && iv2PageData != null) {
            mSvContentView.jump(iv2PageData, jumpCallback);
        } else if (jumpCallback != null) {
            jumpCallback.onCompleted(false, null, null);
        }
    }

    /**
     * These static accessors let code outside this class read or replace the fragment's private
     * state when given the instance. Setters write the fields directly and trigger no reload.
     */
    public static IReaderApplication getReaderApplication(Sv2Fragment self) {
        return self.mApplication;
    }

    public static String getStartCfi(Sv2Fragment self) {
        return self.startCfi;
    }

    public static void setStartCfi(Sv2Fragment self, String cfi) {
        self.startCfi = cfi;
    }

    public static void setStartBitmapKey(Sv2Fragment self, String bitmapKey) {
        self.startBitmapKey = bitmapKey;
    }

    public static void setMediaPlayerStatus(Sv2Fragment self, String status) {
        self.mediaPlayerStatus = status;
    }

    public static ISoundProxy getSoundProxy(Sv2Fragment self) {
        return self.mSoundProxy;
    }

    public static IEpubPackage getEpubPackage(Sv2Fragment self) {
        return self.mEpubPackage;
    }

    public static IHistoryManager getHistoryManager(Sv2Fragment self) {
        return self.mHistoryManager;
    }

    public static IEpubPageInfo getCurrentPageInfo(Sv2Fragment self) {
        return self.mCurrentPageInfo;
    }

    public static void setCurrentPageInfo(Sv2Fragment self, IEpubPageInfo pageInfo) {
        self.mCurrentPageInfo = pageInfo;
    }

    public static int getTotalPageCounts(Sv2Fragment self) {
        return self.mTotalPageCounts;
    }

    public static ISv2ContentView getContentView(Sv2Fragment self) {
        return self.mSvContentView;
    }

    public static IReaderActivity getReaderActivity(Sv2Fragment self) {
        return self.mReaderActivity;
    }
}

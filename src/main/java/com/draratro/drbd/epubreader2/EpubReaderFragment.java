/*
 * Android fragment that hosts an EPUB reader. It opens a package through the application object,
 * finds the IViewController view in its layout and forwards most reader commands to it, passing
 * the controller's callbacks on to the hosting activity. The start position comes from saved
 * instance state if there is one, otherwise from the arguments together with the application's
 * stored last reading position. onPause fetches the current position, saves it through the
 * application and keeps the position, the media status and an image cache key in fields.
 * onSaveInstanceState writes those into the bundle, onViewCreated reads them back, and
 * onDestroyView closes the package.
 */
package com.draratro.drbd.epubreader2;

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

import com.draratro.drbd.epubreader2.media.IRdkMediaPlayerManager;

import java.io.Serializable;

import logging.LogHolder;
import logging.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

public class EpubReaderFragment extends Fragment
    implements IEpubReader2, IViewController.ICallback {

    /**
     * Bundle keys. ARG_START_CFI and ARG_HISTORY are read from both the arguments and the saved
     * state. The saved-state code writes the media player status under the same text as
     * ARG_MEDIA_PLAYER_STATUS, but as a literal string.
     */
    private static final String ARG_CONTENT_PATH = "content_path";
    private static final String ARG_START_CFI = "start_cfi";
    private static final String ARG_REQUEST_NUMBER = "request_number";
    private static final String ARG_JUMP_EFFECT = "jump_effect";
    private static final String ARG_START_BITMAP = "start_bitmap";
    private static final String ARG_HISTORY = "history";
    private static final String ARG_MEDIA_PLAYER_STATUS = "media_player_status";

    /**
     * Set in onAttach only when the context implements IReaderActivity, and cleared in onDetach.
     * Every relay to the activity checks it for null first.
     */
    private IReaderActivity mReaderActivity;
    /**
     * Set in onAttach when the context implements IReaderStateListener. notifyError checks it for
     * null.
     */
    private IReaderStateListener mReaderStateListener;
    private IEpubPackage mEpubPackage;
    /**
     * Replaced by onSetPageChanged, which can store null. Together with mTotalPageCounts it drives
     * the percentage worked out in getCurrentViewPosition and onPause.
     */
    private IEpubPageInfo mCurrentPageInfo;
    /**
     * Set by onSetTotalPageCounts. A value of zero or less counts as unknown.
     */
    private int mTotalPageCounts;
    private IViewController mViewController;
    /**
     * CFI passed to the controller's load. It comes from saved state or the arguments, and onPause
     * replaces it with the position it fetches.
     */
    private String startCfi;
    /**
     * Media player status as JSON text. onResume hands it to the controller and clears it only
     * after it parses.
     */
    private String mediaPlayerStatus;
    /**
     * Stays null unless the package layout is 1. In that case the thumbnail methods return 0 or
     * null.
     */
    ThumbnailManager mThumbnailManager;
    /**
     * Key of a bitmap pushed into the application's image cache. onViewCreated looks it up to show
     * a startup image in the loading dialog.
     */
    private String startBitmapKey;
    private Bitmap mStartupBitmap;

    /**
     * Throws a RuntimeException when there is no context or the application context does not
     * implement IReaderApplication. Callers do not check for null, so calling this outside the
     * attached lifecycle ends in the exception.
     */
    private IReaderApplication getApplication() {
        IReaderApplication application = getContext() != null && getContext().getApplicationContext() != null && getContext().getApplicationContext() instanceof IReaderApplication ? (IReaderApplication) getContext().getApplicationContext() : null;
        if (application != null) {
            return application;
        }
        throw new RuntimeException("Application should implement IReaderApplication");
    }

    /**
     * Takes a snapshot of the media manager's state as its toString text. Returns null when the
     * application has no manager.
     */
    private String getMediaPlayerStatus() {
        IRdkMediaPlayerManager mediaPlayerManager = getApplication().getMediaPlayerManager();
        if (mediaPlayerManager != null) {
            return mediaPlayerManager.saveStatus().toString();
        }
        return null;
    }

    /**
     * Error codes used in this class: 1000 when the package cannot be set up or the content path
     * is empty, and 500, with the path and the package's last error, when opening fails.
     */
    private void notifyError(int i11, String str, int i12) {
        IReaderStateListener iReaderStateListener = this.mReaderStateListener;
        if (iReaderStateListener != null) {
            iReaderStateListener.onError(i11, str, i12);
        }
    }

    /**
     * Uses request number 0.
     */
    public static EpubReaderFragment newInstance(String str, String str2) {
        return newInstance(str, str2, 0);
    }

    /**
     * Builds the arguments bundle. Jump effect is not set here, so getBoolean in onViewCreated
     * reads false unless setJumpEffect has stored a value.
     */
    public static EpubReaderFragment newInstance(String str, String str2, int i11) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_CONTENT_PATH, str);
        bundle.putString(ARG_START_CFI, str2);
        bundle.putInt(ARG_REQUEST_NUMBER, i11);
        EpubReaderFragment epubReaderFragment = new EpubReaderFragment();
        epubReaderFragment.setArguments(bundle);
        return epubReaderFragment;
    }

    @Override
    public boolean beginSettings(ISettingsUX iSettingsUX) {
        Object[] objArr = new Object[0];
        LogHolder.instance.getClass();
        Logger2.log(objArr);
        IViewController iViewController = this.mViewController;
        // With no controller this reports true.
        return iViewController != null ? iViewController.beginSettings(iSettingsUX) : true;
    }

    @Override
    public void clearSelection() {
        IViewController iViewController = this.mViewController;
        if (iViewController != null) {
            iViewController.clearSelection();
        }
    }

    @Override
    public void deleteMarkup(IEpubMarkup iEpubMarkup) {
        IViewController iViewController = this.mViewController;
        if (iViewController != null) {
            iViewController.deleteMarkup(iEpubMarkup);
        }
    }

    @Override
    public void forceReloadMarkupStore() {
        IViewController iViewController = this.mViewController;
        if (iViewController != null) {
            iViewController.forceReloadMarkupStore();
        }
    }

    @Override
    public String getCurrentReadingPosition(IEpubReader2.ICurrentReadingPositionLambda iCurrentReadingPositionLambda) {
        IViewController iViewController = this.mViewController;
        if (iViewController != null) {
            // Wraps the controller's two-value callback and adds the media player status, read
            // when the callback runs. The return value is whatever the controller returns
            // directly, or null with no controller. A null callback is allowed.
            return iViewController.getCurrentReadingPosition(new IViewController.ICurrentReadingPositionLambda() {
                @Override
                public void onResult(String str, Bitmap bitmap) {
                    IEpubReader2.ICurrentReadingPositionLambda iCurrentReadingPositionLambda2 = iCurrentReadingPositionLambda;
                    if (iCurrentReadingPositionLambda2 != null) {
                        iCurrentReadingPositionLambda2.onResult(str, bitmap, EpubReaderFragment.this.getMediaPlayerStatus());
                    }
                }
            });
        }
        return null;
    }

    @Override
    public int getCurrentViewPosition() {
        IEpubPageInfo iEpubPageInfo = this.mCurrentPageInfo;
        // Returns -1 when the page info or the total is unknown. This also keeps the division
        // below from dividing by zero.
        if (iEpubPageInfo == null || this.mTotalPageCounts <= 0) {
            return -1;
        }
        int currentPageNumber = iEpubPageInfo.getCurrentPageNumber();
        // Integer percentage, where the last page is forced to 100. For example, page 37 of 120
        // gives 3700 / 120 = 30.
        return this.mCurrentPageInfo.isLastPage() ? 100 : (currentPageNumber * 100) / this.mTotalPageCounts;
    }

    @Override
    public void getSearchKeyword(final IEpubReader2.ISelectedTextLambda iSelectedTextLambda) {
        IViewController iViewController = this.mViewController;
        if (iViewController != null) {
            // Adapts the controller's lambda type to the reader interface. The callback is called
            // without a null check, so it must not be null.
            iViewController.getSearchKeyword(new IViewController.ISelectedTextLambda() {
                @Override
                public void onResult(String str) {
                    iSelectedTextLambda.onResult(str);
                }
            });
        }
    }

    @Override
    public void getSelectedText(final IEpubReader2.ISelectedTextLambda iSelectedTextLambda) {
        IViewController iViewController = this.mViewController;
        if (iViewController != null) {
            iViewController.getSelectedText(new IViewController.ISelectedTextLambda() {
                @Override
                public void onResult(String str) {
                    iSelectedTextLambda.onResult(str);
                }
            });
        }
    }

    @Override
    public int getThumbnailCount() {
        ThumbnailManager thumbnailManager = this.mThumbnailManager;
        if (thumbnailManager != null) {
            return thumbnailManager.getImageCount();
        }
        return 0;
    }

    @Override
    public Bitmap getThumbnailImage(int i11, int i12, int i13) {
        ThumbnailManager thumbnailManager = this.mThumbnailManager;
        if (thumbnailManager == null) {
            return null;
        }
        // The three arguments are passed to the thumbnail manager unchanged.
        return thumbnailManager.getThumbnail(i11, i12, i13);
    }

    @Override
    public boolean hasHistory() {
        IViewController iViewController = this.mViewController;
        if (iViewController != null) {
            return iViewController.hasHistory();
        }
        return false;
    }

    @Override
    public void historyBack() {
        IViewController iViewController = this.mViewController;
        if (iViewController != null) {
            iViewController.historyBack();
        }
    }

    @Override
    public void jumpToCfi(String str) {
        IViewController iViewController = this.mViewController;
        if (iViewController != null) {
            iViewController.jumpToCfi(str);
        }
    }

    @Override
    public void jumpToPage(int i11) {
        IViewController iViewController = this.mViewController;
        if (iViewController != null) {
            iViewController.jumpToPage(i11);
        }
    }

    @Override
    public void nextPage() {
        IViewController iViewController = this.mViewController;
        if (iViewController != null) {
            iViewController.nextPage();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Object[] objArr = {Integer.valueOf(hashCode())};
        LogHolder.instance.getClass();
        Logger2.log(objArr);
        // Reset before the type check so a context that does not implement IReaderActivity cannot
        // leave an earlier activity in place.
        this.mReaderActivity = null;
        if (context instanceof IReaderActivity) {
            this.mReaderActivity = (IReaderActivity) context;
        }
        if (context instanceof IReaderStateListener) {
            this.mReaderStateListener = (IReaderStateListener) context;
        }
    }

    @Override
    public void onChangeBookmarkState(int i11, boolean z11) {
        if (this.mReaderActivity != null) {
            // Only bookmark types 0 and 1 reach the activity; any other type is dropped.
            if (i11 == 0) {
                this.mReaderActivity.onChangeBookmarkState(0, z11);
            } else {
                if (i11 != 1) {
                    return;
                }
                this.mReaderActivity.onChangeBookmarkState(1, z11);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        Object[] objArr = new Object[0];
        LogHolder.instance.getClass();
        Logger2.log(objArr);
        // Content is reloaded only while the activity is in multi-window mode. Other configuration
        // changes do nothing more here.
        if (getActivity() == null || !getActivity().isInMultiWindowMode() || this.mViewController == null) {
            return;
        }
        this.mViewController.reloadContent();
    }

    @Override
    public void onCreate(Bundle bundle) {
        Object[] objArr = new Object[1];
        objArr[0] = bundle == null ? "null" : bundle.toString();
        LogHolder.instance.getClass();
        Logger2.log(objArr);
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Object[] objArr = new Object[1];
        objArr[0] = bundle == null ? "null" : bundle.toString();
        LogHolder.instance.getClass();
        Logger2.log(objArr);
        return layoutInflater.inflate(R.layout.fragment_epub_reader, viewGroup, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Object[] objArr = new Object[0];
        LogHolder.instance.getClass();
        Logger2.log(objArr);
        Logger2.end();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Object[] objArr = new Object[0];
        LogHolder.instance.getClass();
        Logger2.log(objArr);
        // The controller is torn down before the package is closed. The field is then set to null
        // so a later onDestroyView does not close the package again.
        IViewController iViewController = this.mViewController;
        if (iViewController != null) {
            iViewController.onDestroyView();
        }
        if (this.mEpubPackage != null) {
            getApplication().getEpubPackageManager().close(this.mEpubPackage);
            this.mEpubPackage = null;
        }
        Logger2.end();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Object[] objArr = {Integer.valueOf(hashCode())};
        LogHolder.instance.getClass();
        Logger2.log(objArr);
        this.mReaderActivity = null;
        Logger2.end();
    }

    @Override
    public void onExternalLinkTapped(String str) {
        IReaderActivity iReaderActivity = this.mReaderActivity;
        if (iReaderActivity != null) {
            iReaderActivity.onExternalLinkTapped(str);
        }
    }

    @Override
    public void onInternalLinkTapped(String str) {
        IReaderActivity iReaderActivity = this.mReaderActivity;
        if (iReaderActivity != null) {
            iReaderActivity.onInternalLinkTapped(str, 0);
        }
    }

    @Override
    public void onNonLinearLinkTapped(String str) {
        IReaderActivity iReaderActivity = this.mReaderActivity;
        if (iReaderActivity != null) {
            // Resolves the tapped link through the package. The activity is told nothing when the
            // package returns no URL.
            String nonLinearUrlString = this.mEpubPackage.getNonLinearUrlString(str);
            if (nonLinearUrlString != null) {
                iReaderActivity.onNonLinearLinkTapped(nonLinearUrlString);
            }
        }
    }

    @Override
    public void onOverlayAreaTapped() {
        IReaderActivity iReaderActivity = this.mReaderActivity;
        if (iReaderActivity != null) {
            iReaderActivity.onToggleOverlayUx(0);
        }
    }

    @Override
    public void onPageTurnCompleted(int i11) {
        IReaderActivity iReaderActivity = this.mReaderActivity;
        if (iReaderActivity != null) {
            iReaderActivity.onPageTurnCompleted(i11);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Object[] objArr = new Object[0];
        LogHolder.instance.getClass();
        Logger2.log(objArr);
        // The position is requested before the controller is paused. The callback also runs a
        // percentage calculation of its own.
        getCurrentReadingPosition(new IEpubReader2.ICurrentReadingPositionLambda() {
            @Override
            public void onResult(String str, Bitmap bitmap, String str2) {
                int i11;
                int i12;
                // An empty position skips saving and leaves the previous startCfi, media status
                // and bitmap key in place.
                if (TextUtils.isEmpty(str)) {
                    return;
                }
                // Same formula as getCurrentViewPosition, but an unknown page state saves 0 page
                // and 0 percent instead of -1.
                if (EpubReaderFragment.this.mCurrentPageInfo == null || EpubReaderFragment.this.mTotalPageCounts <= 0) {
                    i11 = 0;
                    i12 = 0;
                } else {
                    i11 = EpubReaderFragment.this.mCurrentPageInfo.getCurrentPageNumber();
                    i12 = EpubReaderFragment.this.mCurrentPageInfo.isLastPage() ? 100 : (i11 * 100) / EpubReaderFragment.this.mTotalPageCounts;
                }
                Object[] objArr2 = {str};
                LogHolder.instance.getClass();
                Logger2.log(objArr2);
                // Saves the path, thumbnail, CFI, percent, page number, total pages and media
                // status to the application.
                EpubReaderFragment.this.getApplication().saveLastReadingPosition(EpubReaderFragment.this.mEpubPackage.getContentPath(), bitmap, str, i12, i11, EpubReaderFragment.this.mTotalPageCounts, str2);
                Logger2.log(str);
                // These fields are what onSaveInstanceState writes out. The bitmap key is reset
                // first so a pause with no bitmap does not keep an older key.
                EpubReaderFragment.this.startCfi = str;
                EpubReaderFragment.this.mediaPlayerStatus = str2;
                EpubReaderFragment.this.startBitmapKey = null;
                if (bitmap != null) {
                    EpubReaderFragment.this.startBitmapKey = EpubReaderFragment.this.getApplication().getImageCache().push(bitmap);
                }
            }
        });
        IViewController iViewController = this.mViewController;
        if (iViewController != null) {
            iViewController.onPause();
        }
        Logger2.end();
    }

    @Override
    public void onResume() {
        super.onResume();
        Object[] objArr = new Object[0];
        LogHolder.instance.getClass();
        Logger2.log(objArr);
        Bundle arguments = getArguments();
        // Everything here needs a controller. With none, onResume only logs.
        if (this.mViewController != null) {
            // A stored status is given to the controller once and cleared after it parses. If
            // parsing fails the text is kept, so the next resume tries it again. With no status
            // the controller gets null.
            if (!TextUtils.isEmpty(this.mediaPlayerStatus)) {
                try {
                    this.mViewController.setLastMediaPlayerStatus(new JSONObject(this.mediaPlayerStatus));
                    this.mediaPlayerStatus = null;
                } catch (JSONException e11) {
                    e11.printStackTrace();
                }
            } else {
                this.mViewController.setLastMediaPlayerStatus(null);
            }
            this.mViewController.onResume();
            if (arguments != null) {
                // Runs on every resume. getSerializable returns null when the arguments hold no
                // history.
                this.mViewController.loadHistoryManager(arguments.getSerializable(ARG_HISTORY));
            }
            // The debug monitor and message view are taken again from the current activity on each
            // resume.
            if (this.mReaderActivity != null) {
                Object[] objArr2 = new Object[0];
                LogHolder.instance.getClass();
                Logger2.log(objArr2);
                this.mViewController.setDebugMonitor(this.mReaderActivity.getDebugMonitor());
                this.mViewController.setMessageView(this.mReaderActivity.getMessageView());
            }
        }
        Object[] objArr3 = new Object[0];
        LogHolder.instance.getClass();
        Logger2.log(objArr3);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        Object[] objArr = new Object[0];
        LogHolder.instance.getClass();
        Logger2.log(objArr);
        // startCfi and startBitmapKey are the values from the last onPause. The media status is
        // read fresh from the manager rather than from the field.
        bundle.putString(ARG_START_CFI, this.startCfi);
        bundle.putString("media_player_status", getMediaPlayerStatus());
        bundle.putString(ARG_START_BITMAP, this.startBitmapKey);
        IViewController iViewController = this.mViewController;
        if (iViewController != null) {
            // History is saved only when a controller exists, and onViewCreated passes it back to
            // loadHistoryManager.
            bundle.putSerializable(ARG_HISTORY, iViewController.saveHistoryManager());
        }
        Logger2.log(bundle.toString());
    }

    @Override
    public void onSelectHighlight(float f11, float f12, String str) {
        IReaderActivity iReaderActivity = this.mReaderActivity;
        if (iReaderActivity != null) {
            iReaderActivity.onSelectHighlight(f11, f12, str);
        }
    }

    @Override
    public void onSelectionChanged(String str) {
        IReaderActivity iReaderActivity = this.mReaderActivity;
        if (iReaderActivity != null) {
            iReaderActivity.onSelectionChanged(str);
        }
    }

    @Override
    public void onSelectionEvent(int i11, float f11, float f12) {
        IReaderActivity iReaderActivity = this.mReaderActivity;
        if (iReaderActivity != null) {
            iReaderActivity.onSelectionEvent(i11, f11, f12);
        }
    }

    @Override
    public void onSetBookInfo(IEpubBookInfo iEpubBookInfo) {
        IReaderActivity iReaderActivity = this.mReaderActivity;
        if (iReaderActivity != null) {
            iReaderActivity.onSetBookInfo(iEpubBookInfo);
        }
    }

    @Override
    public void onSetPageChanged(IEpubPageInfo iEpubPageInfo) {
        IReaderActivity iReaderActivity = this.mReaderActivity;
        if (iReaderActivity != null && iEpubPageInfo != null) {
            iReaderActivity.onSetCurrentPageInfo(iEpubPageInfo);
        }
        this.mCurrentPageInfo = iEpubPageInfo;
    }

    @Override
    public void onSetTotalPageCounts(int i11) {
        IReaderActivity iReaderActivity = this.mReaderActivity;
        if (iReaderActivity != null) {
            iReaderActivity.onSetTotalPageCounts(i11);
        }
        this.mTotalPageCounts = i11;
    }

    @Override
    public void onShowLoadingDialog(boolean z11, boolean z12, Bitmap bitmap) {
        IReaderActivity iReaderActivity = this.mReaderActivity;
        if (iReaderActivity != null) {
            iReaderActivity.showLoadingDialog(z11, z12, bitmap);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Object[] objArr = new Object[0];
        LogHolder.instance.getClass();
        Logger2.log(objArr);
        Logger2.end();
    }

    @Override
    public void onStop() {
        super.onStop();
        Object[] objArr = new Object[0];
        LogHolder.instance.getClass();
        Logger2.log(objArr);
        getApplication().getEpubPackageManager().save(this.mEpubPackage);
        IViewController iViewController = this.mViewController;
        if (iViewController != null) {
            iViewController.onStop();
        }
        Logger2.end();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        Object[] objArr = new Object[1];
        objArr[0] = bundle == null ? "null" : bundle.toString();
        LogHolder.instance.getClass();
        Logger2.log(objArr);
        Bundle arguments = getArguments();
        Serializable savedState = null;
        if (arguments != null) {
            String string = arguments.getString(ARG_CONTENT_PATH);
            Object[] objArr2 = {string};
            Logger2.log(objArr2);
            // The application opens the package for this path. A null result reports error 1000
            // and returns before the controller is wired, so mViewController stays null and the
            // forwarding methods do nothing.
            this.mEpubPackage = getApplication().setupPackageProvider(string);
            if (this.mEpubPackage == null) {
                notifyError(1000, null, 0);
                return;
            }
            // A nonzero last error is sent to the activity as a DRM error. The package is then
            // closed and error 500 is reported with the path and that code.
            if (this.mEpubPackage.getLastError() != 0) {
                int lastError = this.mEpubPackage.getLastError();
                if (this.mReaderActivity != null) {
                    this.mReaderActivity.onDrmError(lastError);
                }
                getApplication().getEpubPackageManager().close(this.mEpubPackage);
                this.mEpubPackage = null;
                notifyError(500, string, lastError);
                return;
            }
            // Thumbnails are built only for packages whose layout is 1.
            if (this.mEpubPackage.getLayout() == 1) {
                this.mThumbnailManager = ThumbnailManager.newInstance(this.mEpubPackage);
            }
            // Saved state takes priority over the arguments and the stored position. It restores
            // the CFI, the bitmap key, the media status and the history.
            if (bundle != null) {
                this.startCfi = bundle.getString(ARG_START_CFI, null);
                this.startBitmapKey = bundle.getString(ARG_START_BITMAP, null);
                this.mediaPlayerStatus = bundle.getString("media_player_status", null);
                savedState = bundle.getSerializable(ARG_HISTORY);
            } else if (!TextUtils.isEmpty(string)) {
                // Fresh start: the CFI comes from the arguments, and the stored position supplies
                // only the media status and the thumbnail. The stored CFI is never copied into
                // startCfi.
                this.startCfi = arguments.getString(ARG_START_CFI, null);
                getApplication().getLastReadingPosition(string, new IReaderApplication.ILastReadingPositionCallback() {
                    @Override
                    public void onResult(Bitmap bitmap, String str, String str2) {
                        // The stored extras are kept only when no start CFI was given or it equals
                        // the stored one. For example, argument CFI X with stored CFI Y clears
                        // both. With a null argument CFI the stored status and image are used.
                        if (EpubReaderFragment.this.startCfi != null && !EpubReaderFragment.this.startCfi.equals(str)) {
                            EpubReaderFragment.this.mediaPlayerStatus = null;
                            EpubReaderFragment.this.startBitmapKey = null;
                            return;
                        }
                        EpubReaderFragment.this.mediaPlayerStatus = str2;
                        // The thumbnail is pushed into the image cache. The lookup after load
                        // below only sees a key set before it runs.
                        if (bitmap != null) {
                            EpubReaderFragment epubReaderFragment = EpubReaderFragment.this;
                            epubReaderFragment.startBitmapKey = epubReaderFragment.getApplication().getImageCache().push(bitmap);
                        }
                    }
                });
            } else {
                // Error 1000 for an empty content path.
                notifyError(1000, null, 0);
                savedState = null;
            }
        }
        // The controller must be the epub_reader view and must implement IViewController.
        // Otherwise mViewController stays null.
        View findViewById = view.findViewById(R.id.epub_reader);
        if (findViewById != null && (findViewById instanceof IViewController)) {
            this.mViewController = (IViewController) findViewById;
            this.mViewController.setCallback(this);
            if (arguments != null) {
                // Jump effect comes from the arguments and is false when absent.
                this.mViewController.setJumpEffect(arguments.getBoolean(ARG_JUMP_EFFECT));
            }
            // History is restored here only from saved state. onResume also loads any history held
            // in the arguments.
            if (savedState != null) {
                this.mViewController.loadHistoryManager(savedState);
            }
        }
        View findViewById2 = view.findViewById(R.id.epub_reader_overlay);
        if (findViewById2 != null && (findViewById2 instanceof IEpubOverlayUxView)) {
            // The overlay is attached only when the overlay view implements IEpubOverlayUxView.
            this.mViewController.setOverlayUxView((IEpubOverlayUxView) findViewById2);
        }
        IEpubSetting setting = this.mEpubPackage.getSetting();
        // A negative brightness leaves the window's own setting alone. Zero or more is written to
        // WindowManager.LayoutParams.screenBrightness.
        if (setting.getScreenBrightness() >= 0.0d && getActivity() != null) {
            WindowManager.LayoutParams attributes = getActivity().getWindow().getAttributes();
            attributes.screenBrightness = setting.getScreenBrightness();
            getActivity().getWindow().setAttributes(attributes);
        }
        Logger2.log(!TextUtils.isEmpty(this.startCfi) ? this.startCfi : "null");
        Logger2.log(this.mEpubPackage.getStartupUrlString());
        IViewController iViewController = this.mViewController;
        if (iViewController != null) {
            // Loading starts before the startup bitmap is fetched. A null or empty CFI is passed
            // to load as it is.
            iViewController.load(this.mEpubPackage, this.startCfi);
            if (!TextUtils.isEmpty(this.startBitmapKey)) {
                this.mStartupBitmap = getApplication().getImageCache().pop(this.startBitmapKey);
            }
            if (this.mReaderActivity != null) {
                // With a start CFI the loading dialog gets true, true and the cached bitmap.
                // Without one it gets true, false and null.
                if (!TextUtils.isEmpty(this.startCfi)) {
                    this.mReaderActivity.showLoadingDialog(true, true, this.mStartupBitmap);
                    return;
                }
                this.mReaderActivity.showLoadingDialog(true, false, null);
            }
        }
    }

    @Override
    public void prevPage() {
        IViewController iViewController = this.mViewController;
        if (iViewController != null) {
            iViewController.prevPage();
        }
    }

    @Override
    public void requestSearchFeature(ISearchFeature.ICallback iCallback) {
        IViewController iViewController = this.mViewController;
        // Search needs a controller and a package that is not fixed. In every other case the
        // callback gets null at once, so it must not be null.
        if (iViewController != null && !this.mEpubPackage.isFixed()) {
            iViewController.initializeSearchOperation(iCallback);
        } else {
            iCallback.onInitialized(null);
        }
    }

    @Override
    public void setBookmark(IEpubBookmark iEpubBookmark, boolean z11, int i11) {
        IViewController iViewController = this.mViewController;
        if (iViewController != null) {
            if (i11 == 0) {
                iViewController.setBookmark(iEpubBookmark, z11, 0);
            } else {
                if (i11 != 1) {
                    return;
                }
                iViewController.setBookmark(iEpubBookmark, z11, 1);
            }
        }
    }

    @Override
    public void setHighlight() {
        IViewController iViewController = this.mViewController;
        if (iViewController != null) {
            iViewController.setHighlight();
        }
    }

    public void setJumpEffect(boolean z11) {
        // With no arguments the value is neither stored nor forwarded. Storing it in the arguments
        // lets onViewCreated apply it again when the view is rebuilt.
        if (getArguments() != null) {
            getArguments().putBoolean(ARG_JUMP_EFFECT, z11);
            IViewController iViewController = this.mViewController;
            if (iViewController != null) {
                iViewController.setJumpEffect(z11);
            }
        }
    }

    @Override
    public void setSearchResult(IEpubSearchResult[] iEpubSearchResultArr) {
        IViewController iViewController = this.mViewController;
        if (iViewController != null) {
            iViewController.setSearchResult(iEpubSearchResultArr);
        }
    }

    @Override
    public void stopAllSounds() {
        IViewController iViewController = this.mViewController;
        if (iViewController != null) {
            iViewController.stopAllSounds();
        }
    }

    @Override
    public void terminateSearchOperation(ISearchFeature iSearchFeature) {
        IViewController iViewController = this.mViewController;
        if (iViewController != null) {
            iViewController.terminateSearchOperation(iSearchFeature);
        }
    }

    @Override
    public void unsetHighlight() {
        IViewController iViewController = this.mViewController;
        if (iViewController != null) {
            iViewController.unsetHighlight();
        }
    }

    @Override
    public void updateDebugMonitor() {
        IViewController iViewController = this.mViewController;
        if (iViewController != null) {
            iViewController.updateDebugMonitor();
        }
    }

    @Override
    public void jumpToUrl(String str, IEpubReader2.IJumpToUrlLambda iJumpToUrlLambda) {
        IReaderActivity iReaderActivity = this.mReaderActivity;
        if (iReaderActivity != null) {
            // The non-linear link display is hidden first. The callback then gets true, false and
            // the parsed URI even when there is no controller.
            iReaderActivity.showNonLinearLink(false, null);
        }
        IViewController iViewController = this.mViewController;
        if (iViewController != null) {
            iViewController.jumpToUrl(str);
        }
        if (iJumpToUrlLambda != null) {
            iJumpToUrlLambda.onResult(true, false, Uri.parse(str));
        }
    }

    @Override
    public void jumpToUrl(String str) {
        // Same as the two-argument form with no callback.
        jumpToUrl(str, null);
    }
}

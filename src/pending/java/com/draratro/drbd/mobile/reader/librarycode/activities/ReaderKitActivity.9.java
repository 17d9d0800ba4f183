package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.Animation;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.draratro.drbd.android.net.Network;
import com.draratro.drbd.epubreader2.IEpubPageInfo;
import com.draratro.drbd.epubreader2.ISearchFeature;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.IAppMarkupStoreCallback;
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.IReaderKitActivity;
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.JumpToDialog;
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.LoadingFragment;
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.OverlayFragment;
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.ReaderKitOrientationUtil;
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.ReaderKitSettingUtil;
import com.draratro.drbd.mobile.reader.librarycode.db.AnnotationDbContentDescriptor;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.externalif.CloudSyncErrorHandler;
import com.draratro.drbd.mobile.reader.librarycode.externalif.ExternalTask;
import com.draratro.drbd.mobile.reader.librarycode.externalif.HandleReadingPositions;
import com.draratro.drbd.mobile.reader.librarycode.externalif.ICloudSyncErrorHandler;
import com.draratro.drbd.mobile.reader.librarycode.externalif.ReadingPositionIF;
import com.draratro.drbd.mobile.reader.librarycode.reading2.ReadingEnums;
import com.draratro.drbd.mobile.reader.librarycode.views.ReaderKitTextSelectionBar;
import com.draratro.drbd.reader.AppModule.AppPreferencesIf;
import com.draratro.drbd.reader.android.util.LogAdapter;

import common.ReaderUiUtil;
import common.SyncFinishedNotification;
import common.ThumbnailManager;
import contentcompat.ResourceCompat;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Executors;
import res.ColorResources;
import res.IdResources;
import viewcompat.InsetsAppearanceController;

public class ReaderKitActivity extends AppCompatActivity
        implements IReaderKitActivity, IAppMarkupStoreCallback,
        LoadingFragment.ILoadingFragmentCallback, ISearchFeature.ICallback,
        Observer {

    private static final String logTag;
    private int totalPageCount;
    private boolean endOfPublicationShown;
    private String lastSearchQuery;
    private ISearchFeature searchFeature;
    private IEpubPageInfo pageInfo;
    private ReaderApp readerApp;
    private String bookPath;
    private String bookAuthor;

    private long startTime;
    private FirebaseAnalytics analytics;

    private Bitmap loadingImage;

    private boolean autoRotate;
    private boolean analyticsEnabled;

    private Book book;

    boolean overlayUxRequested;

    private long lastTapTime;

    private Animation fadeOutAnimation;

    private ActionMenuView actionMenuView;
    private int contentType;
    private MenuItem hideableMenuItem;

    private MenuItem downloadItem;
    private boolean inBackground;

    private View orientationIconLayout;

    private ReaderKitTextSelectionBar textSelectionBar;

    private boolean needsLayout;
    private MessageHandler messageHandler;
    boolean bookInfoShown;
    private boolean loadingShown;
    private int initialOrientation;

    private final int initialState;
    private final int pageFour;
    private final int centerTapZone;

    private Toolbar toolbar;
    private Menu optionsMenu;

    private SystemUIController systemUiController;

    private StatusEnum status;

    private ReaderKitActivity.FunctionTypeEnum pendingFunction;

    public enum BookTypeEnum {
        Reflow,
        Fixed
    }

    /**
     * The key code is static, so it is shared by every instance of the activity.
     */
    private static class KeyCodeStatus {
        static int keyCode;

        static void setKeyCode(int code) {
            keyCode = code;
        }
    }

    private class OrientationListener extends OrientationEventListener {
        private int orientationBucket = -1;
        private Activity activity;

        OrientationListener(Activity activity, int rate) {
            super(activity, rate);
            this.activity = activity;
        }

        public void onOrientationChanged(int orientation) {
            if (ReaderKitOrientationUtil.isOrientationLock()) {
                if (orientation == -1) {
                    return;
                }

                // Quarter of the circle the device is turned to
                int bucket;
                // Bucket 0 wraps round zero: 350 and 20 both map to 0, 100 maps to 1, 200 to 2 and
                // 300 to 3.
                if ((315 <= orientation && orientation < 360) || (orientation >= 0 && orientation < 45)) {
                    bucket = 0;
                } else if (45 <= orientation && orientation < 135) {
                    bucket = 1;
                } else if (135 <= orientation && orientation < 225) {
                    bucket = 2;
                } else {
                    bucket = 3;
                }

                // The icon animation starts only when the device crosses into another quarter, not
                // on every sensor reading inside the same one.
                if (this.orientationBucket != bucket) {
                    this.orientationBucket = bucket;
                    callStartOrientationIconAnimation(ReaderKitActivity.this);
                }
            } else {
                // Without the orientation lock, only landscape layouts get resized here. Portrait
                // leaves the search panel, overlay and toolbar as they are.
                ReadingEnums.ScreenOrientationEnum screenOrientation = ReaderKitOrientationUtil.getScreenOrientation(this.activity);
                if (screenOrientation == ReadingEnums.ScreenOrientationEnum.Landscape || screenOrientation == ReadingEnums.ScreenOrientationEnum.LandscapeReverse) {
                    // The search panel is resized only while it is visible. A hidden panel is left
                    // alone until it is shown again.
                    if (getSearchResultPanel(ReaderKitActivity.this) != null && getSearchResultPanel(ReaderKitActivity.this).getVisibility() == View.VISIBLE) {
                        getSearchResultPanel(ReaderKitActivity.this).adjustViewSize(this.activity);
                    }

                    OverlayFragment fragment = getOverlayFragmentOf(ReaderKitActivity.this);
                    // An overlay fragment places the overlay itself, so the toolbar is adjusted
                    // directly only when there is no overlay.
                    if (fragment != null) {
                        fragment.adjustOverlayPosition(fragment.getOverlayView());
                    } else if (getToolbar(ReaderKitActivity.this) != null) {
                        adjustToolbarOf(ReaderKitActivity.this);
                    }
                }
            }

        }
    }

    /**
     * Keeps the system bars hidden while reading. A show request made by the user blocks automatic
     * re-hiding until a forced hide or the next hide that follows it.
     */
    private static class SystemUIController implements View.OnSystemUiVisibilityChangeListener {
        private Activity activity;
        private View rootView;
        private boolean visibleRequested;

        SystemUIController(View rootView, Activity activity) {
            this.activity = activity;
            this.rootView = rootView;
            this.visibleRequested = false;
            this.rootView.setOnSystemUiVisibilityChangeListener(this);
            // The cutout mode is set once, at construction, so content is never laid out into a
            // display cutout.
            this.activity.getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
        }

        void hideSystemBars(boolean force) {
            // An automatic hide is skipped while the user has asked for the bars. Passing force
            // hides them anyway.
            if (this.rootView != null && (!this.visibleRequested || force)) {
                if (Build.VERSION.SDK_INT >= 35) {
                    // When the status bar is set to show always, only the navigation bar is
                    // hidden. Otherwise both system bars are hidden.
                    this.activity.getWindow().getDecorView().getWindowInsetsController().hide(ReaderKitSettingUtil.isStatusBarShownAlways()?WindowInsets.Type.navigationBars(): WindowInsets.Type.systemBars());
                    this.updateStatusBar(false);
                } else {
                    if (this.activity.isInMultiWindowMode()) {
                        this.rootView.setSystemUiVisibility(5634);
                    } else {
                        // The flag set depends on the always-show-status-bar setting and, when
                        // that is on, also on the content type and the page style.
                        int flags = ReaderKitSettingUtil.isStatusBarShownAlways()
                                ? !((ReaderKitActivity) this.activity).isFixedContent() && !ReaderKitSettingUtil.isLightPageStyle()
                                ? 7682 : 15874 : 7687;
                        this.rootView.setSystemUiVisibility(flags);
                    }
                    updateStatusBar(false);
                }
                // After any hide, the earlier user request is consumed, so the next automatic hide
                // goes through.
                this.visibleRequested = false;
            }
        }

        void setLightStatusBars(boolean light) {
            Window window = this.activity.getWindow();
            View decorView = window.getDecorView();
            new InsetsAppearanceController(window, decorView).setLightStatusBars(light);
        }

        void updateStatusBar(boolean barsShown) {
            if (Build.VERSION.SDK_INT >= 35) {
                View statusBarView = this.activity.findViewById(IdResources.statusbar_bg);
                View navigationBarView = this.activity.findViewById(IdResources.navbar_bg);

                // With the bars hidden, the coloured background views are removed. With the
                // always-shown status bar, the icon tint follows the page style.
                if (!barsShown) {
                    if (ReaderKitSettingUtil.isStatusBarShownAlways()) {
                        this.setLightStatusBars(ReaderKitSettingUtil.isLightPageStyle());
                    }
                    if (statusBarView != null) {
                        statusBarView.setVisibility(View.GONE);
                    }
                    if (navigationBarView != null) {
                        navigationBarView.setVisibility(View.GONE);
                    }
                } else {
                    this.setLightStatusBars(true);
                    if (statusBarView != null) {
                        // The heights are set before the views become visible, so the backgrounds
                        // match the current bar sizes.
                        ViewGroup.LayoutParams params = statusBarView.getLayoutParams();
                        params.height = ReaderUiUtil.getStatusBarHeight(this.activity);
                        statusBarView.setLayoutParams(params);
                        statusBarView.setVisibility(View.VISIBLE);
                    }
                    if (navigationBarView != null) {
                        ViewGroup.LayoutParams params = navigationBarView.getLayoutParams();
                        params.height = ReaderUiUtil.getNavigationBarHeight(this.activity);
                        navigationBarView.setLayoutParams(params);
                        navigationBarView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // On older platforms the status bar colour is set directly. Drawing system bar
                // backgrounds must be enabled and translucency cleared for that colour to take
                // effect.
                this.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                this.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                if (!barsShown) {
                    if (ReaderKitSettingUtil.isStatusBarShownAlways()) {
                        this.activity.getWindow().setStatusBarColor(ResourceCompat.getColor(this.activity, ColorResources.transparent));
                    } else {
                        this.activity.getWindow().setStatusBarColor(ResourceCompat.getColor(this.activity, ColorResources.colorPrimaryDark));
                    }
                } else {
                    this.activity.getWindow().setStatusBarColor(ResourceCompat.getColor(this.activity, ColorResources.colorPrimaryDark));
                }
            }
        }

        void showSystemBars(boolean requested) {
            // Requests accumulate. A call with false never clears an earlier true, so only a hide
            // resets it.
            this.visibleRequested |= requested;
            if (this.rootView != null) {
                if (Build.VERSION.SDK_INT >= 35) {
                    this.activity.getWindow().getDecorView().getWindowInsetsController().show(WindowInsets.Type.systemBars());
                    this.updateStatusBar(true);
                } else {
                    this.rootView.setSystemUiVisibility(1536);
                    this.updateStatusBar(true);
                }
            }
        }

        public void onSystemUiVisibilityChange(int visibility) {
            // Zero means the bars came back, for example after a swipe. They are hidden again
            // after 4 seconds, unforced, so a bar the user asked for stays.
            if (visibility == 0) {
                if (this.rootView != null) {
                    this.rootView.postDelayed(new Runnable() {
                        public void run() {
                            SystemUIController.this.hideSystemBars(false);
                        }
                    }, 4000L);
                }
            }
        }
    }

    private class SyncPagePositionTask {
        private final String tag = SyncPagePositionTask.class.getSimpleName();

        static String getTag(SyncPagePositionTask task) {
            return task.tag;
        }

        /**
         * Syncing runs only with a current book and a network connection. Each call submits to a
         * new single-thread executor.
         */
        void startSync() {
            if (getCurrentBook(ReaderKitActivity.this) != null && Network.isNetworkConnected(ReaderKitActivity.this.getApplicationContext())) {
                Executors.newSingleThreadExecutor().submit(new SyncPagePositionTask.SyncPagePositionTaskRunnable());
            }

        }

        void onSyncFinished() {
        }

        private class SyncPagePositionTaskRunnable implements Runnable {
            Handler mainHandler;

            SyncPagePositionTaskRunnable() {
                this.mainHandler = new Handler(Looper.getMainLooper());
            }

            /**
             * Runs off the main thread. The database update and the position request must not
             * block the UI.
             */
            public void run() {
                try {
                    // A book without a sync id returns here, before the finish callback is posted,
                    // so onSyncFinished is not called in that case.
                    if (TextUtils.isEmpty(getCurrentBook(ReaderKitActivity.this).getSyncBookId())) {
                        return;
                    }

                    ICloudSyncErrorHandler errorHandler = new CloudSyncErrorHandler();
                    ReadingPositionIF positionIf = new ReadingPositionIF();
                    // The stored network position is cleared and saved first, so a stale value is
                    // not used while the new one is fetched.
                    getCurrentBook(ReaderKitActivity.this).setNetwork_pos(null);
                    BookDbOperation.getInstance().update(getCurrentBook(ReaderKitActivity.this), false);
                    positionIf.setBook(getCurrentBook(ReaderKitActivity.this));
                    positionIf.setOpcode(0);
                    positionIf.setReadingPosSyncErrorHandler(errorHandler);
                    ExternalTask task = new ExternalTask(8);
                    task.setObj(positionIf);
                    new HandleReadingPositions(task);
                    errorHandler.showLastNetworkErrorOnce();
                } catch (RuntimeException e) {
                    LogAdapter.error(SyncPagePositionTask.getTag(SyncPagePositionTask.this), "SyncPagePositionTask error");
                    e.printStackTrace();
                }

                // The finish callback is posted to the main looper because the runnable itself
                // runs on the executor thread.
                this.mainHandler.post(new Runnable() {
                    public void run() {
                        SyncPagePositionTask.this.onSyncFinished();
                    }
                });
            }
        }
    }

    private class TextSelectionHandler implements ReaderKitTextSelectionBar.OnSelectionBarPressedListener {
        public void onAddHighlight() {
            setFunctionType(ReaderKitActivity.this, FunctionTypeEnum.AddHighlight);
            invokeHighlightOf(ReaderKitActivity.this);
            callHideTextSelectionBar(ReaderKitActivity.this);
        }

        public void onRemoveHighlight() {
            setFunctionType(ReaderKitActivity.this, FunctionTypeEnum.RemoveHighlight);
            invokeHighlightOf(ReaderKitActivity.this);
            callHideTextSelectionBar(ReaderKitActivity.this);
        }

        public void onSearchBook() {
            // With no selection yet, the search is recorded as pending instead of running on an
            // empty query.
            if (getSelectedText(ReaderKitActivity.this) == null) {
                setFunctionType(ReaderKitActivity.this, FunctionTypeEnum.SearchBook);
            } else {
                callSearchBook(ReaderKitActivity.this);
            }

            getReadingMenuView(ReaderKitActivity.this).setVisibility(View.INVISIBLE);
        }

        public void onSearchGoogle() {
            if (getSelectedText(ReaderKitActivity.this) == null) {
                setFunctionType(ReaderKitActivity.this, FunctionTypeEnum.SearchGoogle);
            } else {
                callSearchGoogle(ReaderKitActivity.this);
            }

            callHideTextSelectionBar(ReaderKitActivity.this);
        }
    }

    /**
     * Message 0 carries a network reading location. Every message is dropped once the activity
     * reference is null.
     */
    private static class MessageHandler extends Handler {
        ReaderKitActivity activity;

        MessageHandler(ReaderKitActivity activity) {
            this.activity = activity;
        }

        public void handleMessage(Message message) {
            if (this.activity != null) {
                if (message.what == 0) {
                    this.activity.processNetworkLocation((HandleReadingPositions.NetworkLocationUpdate) message.obj);
                }

                super.handleMessage(message);
            }
        }
    }

    private enum FunctionTypeEnum {
        None,
        AddHighlight,
        RemoveHighlight,
        SearchBook,
        SearchGoogle
    }

    private enum UtilityState {
        READING_MENU,
        SETTING_PANEL,
        FAKE_TOUCH
    }

    private enum ReadNextResult {
        Ok,
        NoBooksFound,
        LastBook,
        NeedToDownload,
        ShowNextBookInfo
    }

    private enum StatusEnum {
        None,
        Reading,
        ReadingMenu,
        TextSelection,
        Setting,
        Search
    }

    /**
     * Rethrows any throwable, checked ones included, without declaring it. The cast is erased, so
     * the original exception propagates unchanged.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    public void showLoadingDialog(final boolean bShow, final boolean bShowLoadingImage,
                                  final Bitmap bitmap) {
        // All loading-view changes go through the handler, so they run on its thread even when the
        // reader calls this from elsewhere.
        messageHandler.post(new Runnable() {
            public void run() {
                View loadingView;

                if (bShow) {
                    LogAdapter.verbose(getLogTag(),
                            "showLoadingDialog(main): bShow=" + bShow
                                    + ", bShowLoadingImage="
                                    + bShowLoadingImage);
                    setPageLoading(ReaderKitActivity.this, true);
                    setPageTurnPending(ReaderKitActivity.this, bShowLoadingImage);
                    // The bitmap is set before the loading fragment or state is shown, so that UI
                    // has the image available.
                    setBitmap(ReaderKitActivity.this, bitmap);

                    // Once the book is loaded, only the loading state changes. Before that, a
                    // loading fragment is swapped in and out.
                    if (isBookLoaded(ReaderKitActivity.this)) {
                        ReaderKitActivity.setLoadingState(ReaderKitActivity.this, 0);
                    } else {
                        ReaderKitActivity.callReplaceLoadingFragment(ReaderKitActivity.this);
                    }

                    loadingView = ReaderKitActivity.this.findViewById(IdResources.loading_view);
                    if (loadingView != null) {
                        loadingView.setVisibility(View.VISIBLE);
                    }
                } else {
                    LogAdapter.verbose(getLogTag(),
                            "showLoadingDialog(main): bShow=" + bShow
                                    + ", bShowLoadingImage="
                                    + bShowLoadingImage);
                    setPageTurnPending(ReaderKitActivity.this, bShowLoadingImage);
                    loadingView = ReaderKitActivity.this.findViewById(IdResources.loading_view);
                    if (loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                    }

                    if (isBookLoaded(ReaderKitActivity.this)) {
                        ReaderKitActivity.setLoadingState(ReaderKitActivity.this, 1);
                    } else {
                        ReaderKitActivity.callRemoveLoadingFragment(ReaderKitActivity.this);
                    }

                    // The page bitmap is released only after the loading view is gone.
                    if (getPageBitmap(ReaderKitActivity.this) != null) {
                        ReaderKitActivity.setBitmap(ReaderKitActivity.this, null);
                    }

                    setPageLoading(ReaderKitActivity.this, false);

                    // The post-load work (book details, position sync, restoring search results,
                    // position sync timestamp) runs only on this branch and only when the audio
                    // check holds.
                    if (isAudioActive(ReaderKitActivity.this)) {
                        // Book details are fetched and the position sync is started only for
                        // purchased books.
                        if (getCurrentBook(ReaderKitActivity.this) != null
                                && getCurrentBook(ReaderKitActivity.this).isIs_purchased()) {
                            ReaderKitActivity.callGetBookDetails(ReaderKitActivity.this, getCurrentBook(ReaderKitActivity.this).getEntitlement_book_id());
                            ReaderKitActivity.callStartPositionSyncTask(ReaderKitActivity.this);
                        }

                        if (getSearchResults(ReaderKitActivity.this) != null
                                && getEpubReader2() != null) {
                            getEpubReader2().setSearchResult(getSearchResults(ReaderKitActivity.this));
                        }

                        ReaderKitActivity.setSettingsPending(ReaderKitActivity.this, false);
                        ReaderKitActivity.setPositionSyncTime(ReaderKitActivity.this, System.currentTimeMillis());
                    }

                    callShowTutorial(ReaderKitActivity.this);

                    // The shown path is saved so the current book can be identified later. The
                    // next-book id is read back from preferences at the same moment.
                    if (getBookPath(ReaderKitActivity.this) != null) {
                        AppPreferencesIf.getInstance().setStringValue("current_showing_bookpath",
                                getBookPath(ReaderKitActivity.this));
                        ReaderKitActivity.setNextBookAid(ReaderKitActivity.this, AppPreferencesIf
                                .getInstance().getStringValue("next_bookaid_current_book"));
                    }
                }

            }
        });
    }

    public void showMarkupList(boolean show) {
        this.updateScreen(ReaderKitActivity.StatusEnum.Reading);
        this.showJumpTo(show);
    }

    public void showNonLinearLink(final boolean show, final String link) {
    }

    public void showOverlayUx(boolean show) {
        if (show) {
            this.updateScreen(ReaderKitActivity.StatusEnum.ReadingMenu);
        } else {
            this.updateScreen(ReaderKitActivity.StatusEnum.Reading);
        }

    }

    public void showReadingMenu() {
        this.hideEndOfPublication();
        SystemUIController controller = this.systemUiController;
        if (controller != null) {
            controller.showSystemBars(true);
        }

        if (this.toolbar != null) {
            this.setupNormalToolBar();
            this.toolbar.setVisibility(View.VISIBLE);
        }

        this.invisibleOrientationIconImage();
    }

    public void showSearchDialog(boolean show) {
        if (show) {
            this.showSearchView();
        } else {
            this.hideSearchView();
        }

    }

    public void showSettings(boolean show) {
        if (show) {
            this.updateScreen(ReaderKitActivity.StatusEnum.Setting);
        } else {
            this.updateScreen(ReaderKitActivity.StatusEnum.Reading);
        }

    }

    public void showToc(boolean show) {
        this.updateScreen(ReaderKitActivity.StatusEnum.Reading);
        this.showJumpTo(show);
    }

    public void terminateSearchFeature() {
        if (this.searchFeature != null && this.getEpubReader2() != null) {
            this.getEpubReader2().terminateSearchOperation(this.searchFeature);
            this.searchFeature = null;
        }

    }

    public void toggleOverlayUx(boolean requested) {
        if (this.pageInfo != null) {
            // A second tap within a second of a requested toggle is swallowed
            if (System.currentTimeMillis() - this.lastTapTime < 1000L && this.status == StatusEnum.Reading && this.overlayUxRequested) {
                this.overlayUxRequested = false;
            } else {
                this.onTapScreen();
                // The time is taken only for taps that were handled, so a swallowed tap does not
                // extend the window.
                this.lastTapTime = System.currentTimeMillis();
                this.overlayUxRequested = requested;
            }

        }
    }

    public void showJumpTo(boolean show) {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        // Looking the dialog up by tag keeps a second jump-to dialog from being opened on top of
        // the first.
        Fragment fragment = fragmentManager.j0("jump_to_fragment");
        if (show) {
            if (fragment == null) {
                // The dialog is given the book path and the annotation URI built from that same
                // path.
                JumpToDialog dialog = JumpToDialog.newInstance(this.bookPath, AnnotationDbContentDescriptor.getURI(this.bookPath, true).toString());
                dialog.show(fragmentManager.p(), "jump_to_fragment");
            }
        } else if (fragment != null) {
            FragmentTransaction transaction = fragmentManager.p();
            transaction.p(fragment);
            transaction.i();
        }

    }

    public void update(Observable observable, Object data) {
        // The markup store is reloaded only for the open book, and only when both sync times are
        // present and differ. A null id or time skips the reload.
        if (data instanceof Book) {
            Book changedBook = (Book)data;
            String bookId = changedBook.getBookid();
            String currentBookId = this.book.getBookid();
            String syncTime = changedBook.getMarkup_Synctime();
            String currentSyncTime = this.book.getMarkup_Synctime();
            if (bookId != null && currentBookId != null && bookId.equals(currentBookId) && syncTime != null && currentSyncTime != null && !syncTime.equals(currentSyncTime)) {
                // Observers may be notified off the main thread, so the reload is moved onto the
                // UI thread.
                this.runOnUiThread(new Runnable() {
                    public void run() {
                        if (ReaderKitActivity.this.getEpubReader2() != null) {
                            ReaderKitActivity.this.getEpubReader2().forceReloadMarkupStore();
                        }

                    }
                });
            }
        } else if (data instanceof SyncFinishedNotification) {
            Log.d(logTag, "update: is called for sync finished");
            // Thumbnails are prepared and reloaded after a sync only for fixed-layout content.
            // Preparing is done before reloading.
            if (this.isFixedContent()) {
                ThumbnailManager.getInstance().prepareThumbnails(this.readerApp, this.bookPath, this.totalPageCount, true);
                ThumbnailManager.getInstance().reloadThumbnails(this.getApplicationContext(), this.bookPath, true);
            }
        }

    }
}

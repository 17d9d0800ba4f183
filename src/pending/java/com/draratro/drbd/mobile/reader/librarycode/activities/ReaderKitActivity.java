package com.draratro.drbd.mobile.reader.librarycode.activities;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draratro.drbd.epubreader2.IEpubPageInfo;
import com.draratro.drbd.epubreader2.IEpubSearchResult;
import com.draratro.drbd.epubreader2.ISearchFeature;
import com.draratro.drbd.epubreader2.media.IRdkMediaPlayer;
import com.draratro.drbd.epubreader2.media2.IAudioSpec;
import com.draratro.drbd.epubreader2.media2.ISoundProxy;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.IAppMarkupStoreCallback;
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.IReaderKitActivity;
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.LoadingFragment;
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.OverlayFragment;
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.externalif.ExternalTask;
import com.draratro.drbd.mobile.reader.librarycode.externalif.ExternalTaskScheduler;
import com.draratro.drbd.mobile.reader.librarycode.externalif.Fullfilment;
import com.draratro.drbd.mobile.reader.librarycode.externalif.HandleReadingPositions;
import com.draratro.drbd.mobile.reader.librarycode.reading2.utils.KeepTurnOnModule;
import com.draratro.drbd.mobile.reader.librarycode.reading2.utils.StringUtils;
import com.draratro.drbd.mobile.reader.librarycode.views.ReaderKitSearchResultPanel;
import com.draratro.drbd.mobile.reader.librarycode.views.ReaderKitTextSelectionBar;
import com.draratro.drbd.mobile.reader.librarycode.views.ReadingSearchView;
import com.draratro.drbd.reader.AppModule.AppPreferencesIf;
import com.draratro.drbd.reader.android.util.LogAdapter;
import resources.IdResources;
import resources.ResourceStrings;
import storage.StorageUtils;
import ui.AppIcons;
import ui.ReaderUiUtil;
import java.util.Arrays;
import java.util.Observer;

public class ReaderKitActivity extends AppCompatActivity implements IReaderKitActivity, IAppMarkupStoreCallback, LoadingFragment.ILoadingFragmentCallback, ISearchFeature.ICallback, Observer {
    private static final String logTag;
    private View orientationIconLayout;
    private ImageView orientationIconImage;
    private Animation orientationIconAnimation;
    int overlayUxRequested;
    private Bitmap loadingImage;
    private String selectedText;
    OrientationListener orientationListener;
    private View endOfPublicationView;
    private Animation fadeInAnimation;
    private String bookPath;
    private Animation fadeOutAnimation;
    private SystemUIController systemUiController;
    private View readingMenuView;
    private ReaderKitTextSelectionBar textSelectionBar;
    private ReadingSearchView searchView;
    private View searchPanelView;
    private ReaderKitSearchResultPanel searchResultPanel;
    private Animation fadeInAnimation2;
    private Animation fadeOutAnimation2;
    private KeepTurnOnModule keepTurnOnModule;
    private long lastTapTime;
    private ReaderApp readerApp;
    private MenuItem firstMenuItem;
    private MenuItem secondMenuItem;
    private MenuItem thirdMenuItem;
    private MenuItem fourthMenuItem;
    private MenuItem fifthMenuItem;
    private MenuItem sixthMenuItem;
    private MenuItem seventhMenuItem;
    private MenuItem eighthMenuItem;
    private MenuItem ninthMenuItem;
    private MenuItem tenthMenuItem;
    private Book book;
    private int initialOrientation;
    private int lastOrientation;
    private Toast toast;
    final int RESULT_NONE;
    final int RESULT_DONE;
    private final int NO_PAGE;
    private final int NO_POS;
    private final int INIT_VALUE;
    private final int INIT_PAGE;
    private final int INIT_STATE;
    private final int CENTER_TAP_ZONE;
    private final int PAGE_4;
    boolean audioStarting;
    private StatusEnum status;
    private String bookTitle;
    private String bookAuthor;
    private String bookPublisher;
    private String bookIdentifier;
    private String lastPosition;
    private String lastPositionSynced;
    private Toolbar toolbar;
    private Menu optionsMenu;
    private ActionMenuView actionMenuView;
    private boolean bookLoaded;
    private boolean inBackground;
    private boolean needsLayout;
    private int loadingState;
    private int currentPage;
    private int totalPageCount;
    private boolean endOfPublicationShown;
    private boolean autoRotate;
    private boolean bookInfoShown;
    private boolean isSelectionBarVisible;
    private MessageHandler messageHandler;
    private long startTime;
    private boolean loadingFlag;
    private int noPage;
    private int noPosition;
    private boolean inPageJump;
    private int lastPageIndex;
    private IEpubPageInfo pageInfo;
    private boolean pageJumpObserved;
    private FunctionTypeEnum pendingFunction;
    private IEpubSearchResult[] searchResults;
    private ISearchFeature searchFeature;
    private String lastUsedUrl;
    private boolean audioActive;
    private boolean analyticsEnabled;
    private FirebaseAnalytics analytics;
    private String lastSearchQuery;
    boolean pageRestoreNeeded;

    static {
        logTag = "ReaderKitActivity";
    }

    /**
     * Teardown order matters. The stored current book path and next-book keys are cleared, and the
     * last book path is reset to null, so the book is not reopened as "currently showing". The
     * result code is set before quitActivity so the caller receives it.
     */
    private void cleanupAndClose(int retValue) {
        String str = logTag;
        LogAdapter.verbose(str, "cleanupAndClose(" + retValue + ")");
        FirebaseCrashlytics.getInstance().log(str + "::cleanupAndClose (" + retValue + ")");
        AppPreferencesIf.getInstance().deleteKey("current_showing_bookpath");
        AppPreferencesIf.getInstance().deleteKey("next_bookaid_current_book");
        ClientConfigMgr.getInstance().setLastBookPath(null);
        setResult(retValue);
        RouterActivity.setKilledByAndroidFlag(false);
        quitActivity();
    }

    @Override
    public void onStartAudioPlay(final IRdkMediaPlayer aplayer, boolean isAutoStart) {
        // An auto-start request sets audioStarting, and later auto-start requests return here, so
        // only one resume dialog is raised. Nothing in this method clears the flag.
        if (isAutoStart) {
            if (this.audioStarting) {
                return;
            }
            this.audioStarting = true;
            // The dialog is built through runOnUiThread because this callback may arrive off the
            // UI thread, and AlertDialog must be created and shown on the UI thread.
            runOnUiThread(new Runnable() {
                @Override // java.lang.Runnable
                public void run() {
                    new AlertDialog.Builder(ReaderKitActivity.this).setTitle(ResourceStrings.STR_AUDIO_RESUME).setMessage(ResourceStrings.STR_RESUME_CONFIRM).setPositiveButton(ResourceStrings.STR_RESUME_PLAY, new DialogInterface.OnClickListener() {
                        @Override // android.content.DialogInterface.OnClickListener
                        public void onClick(DialogInterface dialog, int which) {
                            // Resume continues from the player's current position. The neutral
                            // button below restarts from the beginning instead.
                            aplayer.start();
                        }
                    }).setNeutralButton(ResourceStrings.STR_REWIND_FROM_START, new DialogInterface.OnClickListener() {
                        @Override // android.content.DialogInterface.OnClickListener
                        public void onClick(DialogInterface dialog, int which) {
                            aplayer.rewindAndStart();
                        }
                    }).setNegativeButton(ResourceStrings.STR_CANCEL_PLAY, new DialogInterface.OnClickListener() {
                        @Override // android.content.DialogInterface.OnClickListener
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel and back-press only dismiss the dialog. Playback stays
                            // stopped.
                            dialog.dismiss();
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override // android.content.DialogInterface.OnCancelListener
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                        }
                    }).create().show();
                }
            });
        } else {
            // A non-auto-start request plays immediately with no confirmation dialog. An analytics
            // event is logged only when analytics was set up.
            aplayer.start();
            FirebaseAnalytics firebaseAnalytics = this.analytics;
            if (firebaseAnalytics != null) {
                Bundle params = new Bundle();
                params.putString("source", aplayer.getHref());
                params.putString("contentId", this.book.getBookid());
                params.putString("viewerMode", isGeneralViewer() ? "General viewer" : "Simple viewer");
                params.putString("contentPlayType", isTimeLimitedContent() ? "LimitedTime" : "Regular");
                params.putString("type", "Auto start");
                this.analytics.logEvent("playback_audio", params);
                LogAdapter.verbose(logTag, "FA event: playback_audio");
            }
        }
    }

    /**
     * This does the same teardown as cleanupAndClose(int), but also hands returnData back to the
     * caller with the result code.
     */
    private void cleanupAndClose(int retValue, Intent returnData) {
        String str = logTag;
        LogAdapter.verbose(str, "cleanupAndClose(Intent)(" + retValue + ")");
        FirebaseCrashlytics.getInstance().log(str + "::cleanupAndClose (" + retValue + ", I)");
        AppPreferencesIf.getInstance().deleteKey("current_showing_bookpath");
        AppPreferencesIf.getInstance().deleteKey("next_bookaid_current_book");
        ClientConfigMgr.getInstance().setLastBookPath(null);
        setResult(retValue, returnData);
        RouterActivity.setKilledByAndroidFlag(false);
        quitActivity();
    }

    @Override
    public void onStartAudioPlay(final ISoundProxy aproxy, final IAudioSpec audio, boolean isAutoStart, final long millis) {
        // This follows the same single-dialog guard as the IRdkMediaPlayer overload. The
        // confirmation UI lives in ReaderKitActivityClosure32, which receives the audio spec and
        // start offset so the choice can seek to it.
        if (isAutoStart) {
            if (this.audioStarting) {
                return;
            }
            this.audioStarting = true;
            runOnUiThread(new ReaderKitActivityClosure32(this, this, audio, aproxy, millis));
            return;
        }
        // Playback begins at the given millisecond offset into the audio, not from its start.
        aproxy.seek_and_play(audio, millis);
        FirebaseAnalytics firebaseAnalytics = this.analytics;
        if (firebaseAnalytics != null) {
            Bundle params = new Bundle();
            params.putString("source", audio.getContentPath());
            params.putString("contentId", this.book.getBookid());
            params.putString("viewerMode", isGeneralViewer() ? "General viewer" : "Simple viewer");
            params.putString("contentPlayType", isTimeLimitedContent() ? "LimitedTime" : "Regular");
            params.putString("type", "Auto start");
            this.analytics.logEvent("playback_audio", params);
            LogAdapter.verbose(logTag, "FA event: playback_audio");
        }
    }

    /**
     * Page tracking starts at page 1 of 1. The noPage, noPosition and lastPageIndex fields start
     * at -1, meaning no page or position is known yet. The view state starts as None, with no
     * function pending.
     */
    public ReaderKitActivity() {
        RESULT_NONE = 0;
        RESULT_DONE = 1;
        NO_PAGE = -1;
        NO_POS = -1;
        INIT_VALUE = 0;
        INIT_PAGE = 1;
        INIT_STATE = 2;
        CENTER_TAP_ZONE = 3;
        PAGE_4 = 4;
        audioStarting = false;
        status = StatusEnum.None;
        bookTitle = "";
        bookAuthor = "";
        bookPublisher = "";
        bookIdentifier = "";
        lastPosition = "";
        lastPositionSynced = "";
        toolbar = null;
        optionsMenu = null;
        actionMenuView = null;
        bookLoaded = false;
        inBackground = false;
        needsLayout = false;
        loadingState = 0;
        currentPage = 1;
        totalPageCount = 1;
        endOfPublicationShown = false;
        autoRotate = true;
        bookInfoShown = false;
        isSelectionBarVisible = false;
        // The handler is created with the activity, so posted runnables and messages such as
        // network location updates can reach it.
        messageHandler = new MessageHandler(this);
        startTime = 0L;
        loadingFlag = false;
        noPage = -1;
        noPosition = -1;
        inPageJump = false;
        lastPageIndex = -1;
        pageInfo = null;
        pageJumpObserved = false;
        pendingFunction = FunctionTypeEnum.None;
        searchResults = null;
        searchFeature = null;
        lastUsedUrl = "";
        audioActive = false;
        analyticsEnabled = true;
        analytics = null;
        lastSearchQuery = null;
        pageRestoreNeeded = false;
    }

    // Static forwarders used by the class's inner and helper classes.
    static void callGetBookDetails(ReaderKitActivity activity, String s) {
        activity.getBookDetails(s);
    }

    static String callGetPositionString(ReaderKitActivity activity, byte[] bytes) {
        return activity.getPositionString(bytes);
    }

    static boolean callHasDelayedExecution(ReaderKitActivity activity) {
        return activity.hasDelayedExecution();
    }

    static void callHideEndOfPublication(ReaderKitActivity activity) {
        activity.hideEndOfPublication();
    }

    static void callHideTextSelectionBar(ReaderKitActivity activity) {
        activity.hideTextSelectionBar();
    }

    static void callHideTextSelectionBarWithoutStatusChange(ReaderKitActivity activity) {
        activity.hideTextSelectionBarWithoutStatusChange();
    }

    static void callInvisibleOrientationIconLayout(ReaderKitActivity activity) {
        activity.invisibleOrientationIconLayout();
    }

    static Animation accessOrientationIconAnimation(ReaderKitActivity activity) {
        return activity.orientationIconAnimation;
    }

    static void callJumpToCfi(ReaderKitActivity activity, String s) {
        activity.jumpToCfi(s);
    }

    static ReaderApp accessReaderApp(ReaderKitActivity activity) {
        return activity.readerApp;
    }

    static void callJumpToPage(ReaderKitActivity activity, int i) {
        activity.jumpToPage(i);
    }

    static Book accessBook(ReaderKitActivity activity) {
        return activity.book;
    }

    static void callLoadingDialogDelayedExecution(ReaderKitActivity activity) {
        activity.loadingDialogDelayedExecution();
    }

    static String accessBookPath(ReaderKitActivity activity) {
        return activity.bookPath;
    }

    static void callOverlayDelayedExecution(ReaderKitActivity activity) {
        activity.overlayDelayedExecution();
    }

    static boolean accessLoadingFlag(ReaderKitActivity activity) {
        return activity.loadingFlag;
    }

    static void callQuitActivity(ReaderKitActivity activity) {
        activity.quitActivity();
    }

    static FirebaseAnalytics accessAnalytics(ReaderKitActivity activity) {
        return activity.analytics;
    }

    static ReadNextResult callReadNext(ReaderKitActivity activity) {
        return activity.readNext();
    }

    static boolean accessInBackground(ReaderKitActivity activity) {
        return activity.inBackground;
    }

    static void callReadPrev(ReaderKitActivity activity) {
        activity.readPrev();
    }

    static Bitmap accessLoadingImage(ReaderKitActivity activity) {
        return activity.loadingImage;
    }

    static void callRemoveLoadingFragment(ReaderKitActivity activity) {
        activity.removeLoadingFragment();
    }

    static View accessEndOfPublicationView(ReaderKitActivity activity) {
        return activity.endOfPublicationView;
    }

    static void callReplaceLoadingFragment(ReaderKitActivity activity) {
        activity.replaceLoadingFragment();
    }

    static View accessSearchPanelView(ReaderKitActivity activity) {
        return activity.searchPanelView;
    }

    static void callRotatePlayerView(ReaderKitActivity activity, View view) {
        activity.rotatePlayerView(view);
    }

    static String accessBookIdentifier(ReaderKitActivity activity) {
        return activity.bookIdentifier;
    }

    static void callSearchBook(ReaderKitActivity activity) {
        activity.searchBook();
    }

    static String accessBookPublisher(ReaderKitActivity activity) {
        return activity.bookPublisher;
    }

    static void callSearchGoogle(ReaderKitActivity activity) {
        activity.searchGoogle();
    }

    static int accessNoPage(ReaderKitActivity activity) {
        return activity.noPage;
    }

    static void callShareBook(ReaderKitActivity activity, Book book) {
        activity.shareBook(book);
    }

    static int accessNoPosition(ReaderKitActivity activity) {
        return activity.noPosition;
    }

    static void callShowBookInfo(ReaderKitActivity activity) {
        activity.showBookInfo();
    }

    static View accessOrientationIconLayout(ReaderKitActivity activity) {
        return activity.orientationIconLayout;
    }

    static void callShowHelp(ReaderKitActivity activity) {
        activity.showHelp();
    }

    static ReadingSearchView accessSearchView(ReaderKitActivity activity) {
        return activity.searchView;
    }

    static void callShowPositionSyncDialog(ReaderKitActivity activity, Object[] objects, byte[] bytes) {
        activity.showPositionSyncDialog(objects, bytes);
    }

    static ISearchFeature accessSearchFeature(ReaderKitActivity activity) {
        return activity.searchFeature;
    }

    static void callShowTextSelectionBar(ReaderKitActivity activity, PointF point, boolean z) {
        activity.showTextSelectionBar(point, z);
    }

    static IEpubSearchResult[] accessSearchResults(ReaderKitActivity activity) {
        return activity.searchResults;
    }

    static void callShowToast(ReaderKitActivity activity, String message, int duration) {
        activity.showToast(message, duration);
    }

    static ReaderKitSearchResultPanel accessSearchResultPanel(ReaderKitActivity activity) {
        return activity.searchResultPanel;
    }

    static void callShowTutorial(ReaderKitActivity activity) {
        activity.showTutorial();
    }

    static String accessSelectedText(ReaderKitActivity activity) {
        return activity.selectedText;
    }

    static void callShowUtilityFragment(ReaderKitActivity activity, UtilityState state) {
        activity.showUtilityFragment(state);
    }

    /**
     * A null selection, or one that is only Unicode whitespace, is not highlighted. The user gets
     * a toast and the selection is cleared instead.
     */
    private void addHighlight() {
        String str = this.selectedText;
        if (str == null || StringUtils.trimUnicodeWhitespace(str).length() <= 0) {
            showToast(getString(ResourceStrings.STR_ADD_HIGHLIGHT_EMPTY_TEXT), 0);
            if (getEpubReader2() != null) {
                getEpubReader2().clearSelection();
                return;
            }
            return;
        }
        // With no reader available, a non-empty selection is silently dropped and no analytics
        // event is sent.
        if (getEpubReader2() != null) {
            getEpubReader2().setHighlight();
            FirebaseAnalytics firebaseAnalytics = this.analytics;
            if (firebaseAnalytics != null) {
                Bundle params = new Bundle();
                params.putString("contentId", this.book.getBookid());
                params.putString("type", "highlight");
                this.analytics.logEvent("add_highlight", params);
                LogAdapter.verbose(logTag, "FA event: add_highlight (type=highlight)");
            }
        }
    }

    /**
     * The toolbar is first pushed below the top inset. On tablets, or in landscape, all margins
     * are then overridden to zero, so the inset applies only to phones in portrait. With no
     * toolbar, nothing changes.
     */
    private void adjustToolbarPosition() {
        Toolbar toolbar = this.toolbar;
        if (toolbar != null) {
            int topMargin = ReaderUiUtil.getTopInset(this);
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) this.toolbar.getLayoutParams();
            p.setMargins(p.leftMargin, topMargin, p.rightMargin, p.bottomMargin);
            if (ReaderUiUtil.isTablet(this)) {
                p.setMargins(0, 0, 0, 0);
            } else if (ReaderUiUtil.isLandscape(this)) {
                p.setMargins(0, 0, 0, 0);
            }
            this.toolbar.setLayoutParams(p);
        }
    }

    static View accessReadingMenuView(ReaderKitActivity activity) {
        return activity.readingMenuView;
    }

    static void callStartOrientationIconAnimation(ReaderKitActivity activity) {
        activity.startOrientationIconAnimation();
    }

    /**
     * Two nulls count as equal, and exactly one null counts as unequal. Non-null arrays are
     * compared after stripNullTerminator, so a copy with a trailing terminator and one without can
     * still match.
     */
    private boolean byteArraysMatch(byte[] arr1, byte[] arr2) {
        if (arr1 == null && arr2 == null) {
            return true;
        }
        if (arr1 != null && arr2 != null) {
            return Arrays.equals(stripNullTerminator(arr1), stripNullTerminator(arr2));
        }
        return false;
    }

    static Toolbar accessToolbar(ReaderKitActivity activity) {
        return activity.toolbar;
    }

    static void callStartPositionSyncTask(ReaderKitActivity activity) {
        activity.startPositionSyncTask();
    }

    /**
     * This runs whichever action was deferred in pendingFunction. It then always resets
     * pendingFunction to None, so each deferred action runs at most once, even when it is None or
     * unmatched.
     */
    private void callHighlightFunction() {
        if (this.pendingFunction == FunctionTypeEnum.AddHighlight) {
            addHighlight();
        } else if (this.pendingFunction == FunctionTypeEnum.RemoveHighlight) {
            removeHighlight();
        } else if (this.pendingFunction == FunctionTypeEnum.SearchBook) {
            searchBook();
        } else if (this.pendingFunction == FunctionTypeEnum.SearchGoogle) {
            searchGoogle();
        }
        this.pendingFunction = FunctionTypeEnum.None;
    }

    /**
     * Returns null when the utility_view container is empty or holds a different fragment type.
     */
    private OverlayFragment checkOverlayFragment() {
        Fragment overlayFragment = getSupportFragmentManager().findFragmentById(IdResources.utility_view);
        if (overlayFragment instanceof OverlayFragment) {
            return (OverlayFragment) overlayFragment;
        }
        return null;
    }

    private void clearLastUsedUrl() {
        if (!this.lastUsedUrl.isEmpty()) {
            this.lastUsedUrl = "";
        }
    }

    private void clearOrientationIconAnimation() {
        LogAdapter.verbose(logTag, "clearOrientationIconAnimation");
        View view = this.orientationIconLayout;
        // The animation is cleared only while the layout is visible (0 is View.VISIBLE).
        if (view != null && view.getVisibility() == 0) {
            LogAdapter.verbose(logTag, "mOrientationIconLayout.clearAnimation");
            this.orientationIconLayout.clearAnimation();
        }
    }

    static int accessLastPageIndex(ReaderKitActivity activity) {
        return activity.lastPageIndex;
    }

    static void callUpdateEndOfPublicationVisibility(ReaderKitActivity activity, boolean z) {
        activity.updateEndOfPublicationVisibility(z);
    }

    /**
     * A book in state "hidden" is switched to "download" and persisted first, so the queued task
     * sees the new state. The activity then closes with result code 10 after queuing.
     */
    private void doDownload(Book downloadBook) {
        if (downloadBook.getBook_state().equals("hidden")) {
            downloadBook.setBook_state("download");
            BookDbOperation.getInstance().update(downloadBook, true);
        }
        ExternalTask task = new ExternalTask(6);
        task.setObj(new Fullfilment(downloadBook));
        ExternalTaskScheduler.getInstance().addTask(task);
        cleanupAndClose(10);
    }

    /**
     * A null book is ignored. When the download location preference is 1 but no SD card is
     * mounted, the preference is reset to 0 before the dialog appears. The download then continues
     * only through the dialog's confirm or cancel handlers, not through the doDownload call below.
     */
    private void downloadBook(final Book book) {
        if (book == null) {
            return;
        }
        if (AppPreferencesIf.getInstance().getIntValue("download_location_key") == 1) {
            if (!StorageUtils.isSdCardMounted(this)) {
                AppPreferencesIf.getInstance().setIntValue("download_location_key", 0);
                new AlertDialog.Builder(this).setIcon(AppIcons.getAppIcon(this)).setTitle(ResourceStrings.STR_DL_LOCATION_CHANGE).setMessage(ResourceStrings.STR_SD_NOT_FOUND)
                        .setPositiveButton(ResourceStrings.STR_OK, (dialog, which) -> onSdCardMissingConfirm(book, dialog, which))
                        .setOnCancelListener(dialog -> onSdCardMissingCancel(book, dialog)).create().show();
                return;
            }
        }
        // This is reached when the location preference is not 1, or when the SD card is present.
        doDownload(book);
    }

    static void accessSetLastTapTime(ReaderKitActivity activity, long lastTapTime) {
        activity.lastTapTime = lastTapTime;
    }

    static void callUpdateScreen(ReaderKitActivity activity, StatusEnum status) {
        activity.updateScreen(status);
    }

    static void accessSetLastOrientation(ReaderKitActivity activity, int lastOrientation) {
        activity.lastOrientation = lastOrientation;
    }

    static String accessLogTag() {
        return logTag;
    }

    /**
     * Returns true when there is no book to read. The quit is posted to the handler instead of
     * being called directly, so the caller can return and finish its current step before the
     * activity shuts down.
     */
    private boolean finishIfReadingObjectsIsInvalid() {
        if (this.book == null) {
            Runnable mShowBookDetailsRunnable = new Runnable() {
                @Override // java.lang.Runnable
                public void run() {
                    ReaderKitActivity.this.quitActivity();
                }
            };
            this.messageHandler.postDelayed(mShowBookDetailsRunnable, 0L);
            return true;
        }
        return false;
    }

    private enum StatusEnum {
        None,
        Reading,
        ReadingMenu,
        TextSelection,
        Setting,
        Search
    }

    private enum FunctionTypeEnum {
        None,
        AddHighlight,
        RemoveHighlight,
        SearchBook,
        SearchGoogle
    }

    private enum ReadNextResult {
        Ok,
        NoBooksFound,
        LastBook,
        NeedToDownload,
        ShowNextBookInfo
    }

    private enum UtilityState {
        READING_MENU,
        SETTING_PANEL,
        FAKE_TOUCH
    }

    /**
     * The handler is static and holds the activity through a field, so messages are ignored once
     * that field is null.
     */
    private static class MessageHandler extends Handler {
        ReaderKitActivity activity;

        MessageHandler(ReaderKitActivity currentActivity) {
            this.activity = currentActivity;
        }

        @Override // android.os.Handler
        public void handleMessage(Message msg) {
            if (this.activity == null) {
                return;
            }
            // Message what == 0 carries a HandleReadingPositions.NetworkLocationUpdate in obj.
            // Other codes go only to the base handler.
            if (msg.what == 0) {
                this.activity.processNetworkLocation((HandleReadingPositions.NetworkLocationUpdate) msg.obj);
            }
            super.handleMessage(msg);
        }
    }
}

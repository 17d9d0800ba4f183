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
import app.library.ChromeCustomTabHelper;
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
import app.resources.ViewIds;
import app.resources.ResourceIds;
import com.draratro.drbd.mobile.reader.librarycode.util.StorageUtil;
import app.ui.IconProvider;
import java.util.Arrays;
import java.util.Observer;
import android.net.Uri;
import android.view.animation.AlphaAnimation;
import com.draratro.drbd.epubreader2.IEpubPackage;
import com.draratro.drbd.epubreader2.IEpubSetting;
import com.draratro.drbd.epubreader2.ReaderApplication;
import com.draratro.drbd.mobile.reader.librarycode.NewReservationDetailsData;
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.SettingsFragment;
import com.draratro.drbd.mobile.reader.librarycode.externalif.NotificationIf;
import com.draratro.drbd.mobile.reader.librarycode.views.ReadingEndOfPublicationBar;
import com.draratro.jp.DrmManager.MetadataParser;
import app.library.LargeScreenHelper;
import java.nio.charset.StandardCharsets;
import android.view.OrientationEventListener;
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.ReaderKitOrientationUtil;
import logging.DebugLog;
import app.resources.DrawableIds;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.res.Configuration;
import android.text.TextUtils;
import androidx.core.view.WindowInsetsCompat;
import com.draratro.drbd.epubreader2.EpubReaderFragment;
import com.draratro.drbd.epubreader2.sview2.Sv2Fragment;
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.ReaderKitSettingUtil;
import com.draratro.drbd.mobile.reader.librarycode.reading2.ReadingEnums;
import app.library.BookUtils;
import app.library.SkipScanConfig;
import java.util.ArrayList;
import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.drawable.PaintDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import androidx.fragment.app.FragmentTransaction;
import com.draratro.drbd.android.net.Network;
import com.draratro.drbd.epubreader2.IEpubReader2;
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.FakeTouchFragment;
import com.draratro.drbd.mobile.reader.librarycode.fragments.ItemDetailsFragment;
import com.draratro.drbd.mobile.reader.librarycode.reading2.utils.RenderUtils;
import app.resources.ColorResources;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import com.draratro.drbd.epubreader2.IDebugMonitor;
import com.draratro.drbd.epubreader2.IMessageView;
import com.draratro.drbd.mobile.reader.librarycode.reading2.ReadingEnums.ScreenOrientationEnum;
import app.resources.ToastHelper;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import android.util.Log;
import android.widget.ImageButton;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import com.draratro.drbd.epubreader2.EpubSearchResult;
import com.draratro.drbd.epubreader2.IReaderApplication;
import com.draratro.drbd.epubreader2.media.IRdkMediaPlayerManager;
import com.draratro.drbd.epubreader2.media2.IRdkPlayerView;
import com.draratro.drbd.exomedia.RdkExoPlayerView;
import com.draratro.drbd.java.util.StringUtil;
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.NonLinearJumpDialogFragment;
import com.draratro.drbd.mobile.reader.librarycode.dblistener.DbListener;
import com.draratro.jp.DrmManager.DrmManager;
import app.resources.LayoutIds;
import utils.ActivityTracker;
import android.content.res.Resources;
import android.text.format.DateFormat;
import android.util.Base64;
import com.draratro.drbd.epubreader2.IEpubBookInfo;
import com.draratro.drbd.java.util.TimeUtil;
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.AppMarkupStore;
import com.draratro.drbd.mobile.reader.librarycode.externalif.CloudSyncErrorHandler;
import com.draratro.drbd.mobile.reader.librarycode.externalif.ReadingPositionIF;
import utils.KeyboardUtil;
import com.draratro.drbd.java.net.URIEncoder;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import android.os.Looper;
import android.view.Window;
import android.view.WindowInsets;
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.JumpToDialog;
import com.draratro.drbd.mobile.reader.librarycode.db.AnnotationDbContentDescriptor;
import com.draratro.drbd.mobile.reader.librarycode.externalif.ICloudSyncErrorHandler;
import common.SyncFinishedNotification;
import app.library.ThumbnailCache;
import androidx.core.content.ContextCompat;
import java.util.Observable;
import java.util.concurrent.Executors;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Besides the viewer callbacks, the class observes DbListener book changes through
 * java.util.Observer and receives search progress through ISearchFeature.ICallback. Several
 * callbacks hop to the UI thread with runOnUiThread or messageHandler before they touch views, so
 * keep new view work inside those hops.
 */
public class ReaderKitActivity extends AppCompatActivity implements IReaderKitActivity, IAppMarkupStoreCallback, LoadingFragment.ILoadingFragmentCallback, ISearchFeature.ICallback, Observer {
    private static final String logTag;
    private View orientationIconLayout;
    private ImageView orientationIconImage;
    private Animation orientationIconAnimation;
    /**
     * Set from the argument of toggleOverlayUx and cleared when a quick second tap is swallowed;
     * together with lastTapTime it stops a second overlay toggle from landing within one second of
     * a requested one.
     */
    boolean overlayUxRequested;
    private Bitmap loadingImage;
    private String selectedText;
    /**
     * Created in setLayout through initOrientationSensor. onResume enables it, onPause disables
     * it, and the orientation lock menu item enables or disables it as the lock is turned on or
     * off.
     */
    OrientationListener orientationListener;
    private View endOfPublicationView;
    private Animation fadeInAnimation;
    private String bookPath;
    private Animation fadeOutAnimation;
    /**
     * Created in initFullScreenMode, which onCreate calls only after the Book object resolves; it
     * decides how the status and navigation bars are hidden or shown.
     */
    private SystemUIController systemUiController;
    private View readingMenuView;
    private ReaderKitTextSelectionBar textSelectionBar;
    private ReadingSearchView searchView;
    private View searchPanelView;
    private ReaderKitSearchResultPanel searchResultPanel;
    private Animation fadeInAnimation2;
    private Animation fadeOutAnimation2;
    private KeepTurnOnModule keepTurnOnModule;
    /**
     * Time of the last tap accepted by toggleOverlayUx; also writable through
     * accessSetLastTapTime.
     */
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
    /**
     * Configuration orientation captured on the first layout in onStart;
     * saveCurrentPageScreenImage returns null without saving whenever the current configuration no
     * longer matches it.
     */
    private int initialOrientation;
    /**
     * 1 for right-to-left content and 0 otherwise, set from MetadataParser.isRtL in
     * getContentProperties; dispatchKeyEvent uses it to decide whether left or right D-pad means
     * the previous page.
     */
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
    /**
     * Guard for the auto-start audio prompt. It is set to true before the first prompt and nothing
     * in this class sets it back, so each activity instance shows at most one auto-start prompt.
     */
    boolean audioStarting;
    /**
     * Current screen state. updateScreen is the only place that changes it after construction;
     * onTapScreen, dispatchKeyEvent, dispatchTouchEvent and the selection callbacks branch on it.
     */
    private StatusEnum status;
    private String bookTitle;
    private String bookAuthor;
    private String bookPublisher;
    private String bookIdentifier;
    /**
     * Page-top CFI last saved locally by onSetCurrentPageInfo. The comparison there keeps the same
     * page from being written twice, and updateEndOfPublicationVisibility saves it again when the
     * end bar appears.
     */
    private String lastPosition;
    private String lastPositionSynced;
    private Toolbar toolbar;
    private Menu optionsMenu;
    private ActionMenuView actionMenuView;
    /**
     * True between onPause and onResume. While it is set, showLoadingDialog and onToggleOverlayUx
     * only record their work in loadingState and lastPageIndex, and the two delayed executors skip
     * and log instead of changing fragments.
     */
    private boolean bookLoaded;
    /**
     * Set in onUserLeaveHint and cleared in onResume; onSelectionEvent ignores selection events
     * while it is set.
     */
    private boolean inBackground;
    /**
     * Set at the end of onCreate. onStart uses it to run setLayout, the open_book analytics event
     * and the initial updateScreen only once, then clears it.
     */
    private boolean needsLayout;
    /**
     * Deferred loading-fragment work: -1 means nothing pending, 0 means show (replace) the loading
     * fragment, 1 means remove it. It starts at 0 from the constructor, and
     * loadingDialogDelayedExecution resets it to -1.
     */
    private int loadingState;
    /**
     * Holds the rendition orientation code written by getContentProperties: 0 for unspecified, 1
     * for landscape, 2 for portrait. setLayout, showMenuItem and updateOrientationIconImage read
     * it with that meaning; the constructor value 1 lasts only until getContentProperties runs.
     */
    private int currentPage;
    /**
     * Set by onSetTotalPageCounts. It is the denominator of getReadLevel and the page count handed
     * to ThumbnailCache.
     */
    private int totalPageCount;
    private boolean endOfPublicationShown;
    private boolean autoRotate;
    private boolean bookInfoShown;
    /**
     * True while the loading dialog is showing (set and cleared in showLoadingDialog);
     * updateScreen refuses to enter the Setting state while it is true.
     */
    private boolean isSelectionBarVisible;
    private MessageHandler messageHandler;
    private long startTime;
    /**
     * Last bShowLoadingImage value given to showLoadingDialog; replaceLoadingFragment passes it to
     * LoadingFragment.newInstance.
     */
    private boolean loadingFlag;
    private int noPage;
    private int noPosition;
    private boolean inPageJump;
    /**
     * Deferred overlay action recorded while paused: -1 none, 2 hide the overlay, 3 show it, 4
     * toggle it. onToggleOverlayUx maps its types 1, 2 and 0 to 2, 3 and 4, and
     * overlayDelayedExecution replays the action and resets this to -1.
     */
    private int lastPageIndex;
    /**
     * Latest page info, assigned on the UI thread inside onSetCurrentPageInfo. toggleOverlayUx
     * ignores taps until it is set, and getCurrentPage returns 0 while it is null.
     */
    private IEpubPageInfo pageInfo;
    private boolean pageJumpObserved;
    /**
     * Text-selection action queued by TextSelectionHandler; callHighlightFunction runs it and
     * resets it to None.
     */
    private FunctionTypeEnum pendingFunction;
    private IEpubSearchResult[] searchResults;
    /**
     * Delivered asynchronously to onInitialized after requestSearchFeature; terminateSearchFeature
     * releases it and sets it back to null.
     */
    private ISearchFeature searchFeature;
    /**
     * Target of the last followed internal link, used to drop repeat taps on the same link;
     * clearLastUsedUrl empties it on each page-info update.
     */
    private String lastUsedUrl;
    /**
     * True from onCreate until the loading dialog is first hidden. While true,
     * onSetCurrentPageInfo does not save positions, and the first hide runs the one-time work:
     * book details, position sync, reapplying search results and setting startTime.
     */
    private boolean audioActive;
    /**
     * Cleared by onDrmError so that onStart does not log open_book for a book that failed to open.
     */
    private boolean analyticsEnabled;
    private FirebaseAnalytics analytics;
    private String lastSearchQuery;
    /**
     * Webtoon flag from MetadataParser.isWebtoonEnabled; isWebtoonContent returns it, and it
     * changes the viewer choice, the menu layout and the end-of-publication rule.
     */
    boolean pageRestoreNeeded;
    private MenuItem orientationLockItem;
    private MenuItem bookInfoItem;
    private MenuItem bookInfoMenuItem;
    private MenuItem fifthMenuItem2;
    private MenuItem hideableMenuItem;
    private MenuItem hideableMenuItem3;
    private MenuItem hideableMenuItem9;
    /**
     * Despite its name, initMenuItem stores the read-previous item here, while hideableMenuItem9
     * holds read-next; setMenuItemStatus enables both together.
     */
    private MenuItem downloadItem;
    private View toolbarView;
    private Animation hideAnimation;
    /**
     * 0 for reflow content and 1 for fixed content, from MetadataParser.isReflow; isFixedContent
     * tests for 1.
     */
    private int contentType;
    /**
     * Viewer type chosen in setupReadingFragment: 0 for the general viewer type, 1 for the simple
     * one. isGeneralViewer, onDrmError and the analytics events report it.
     */
    int pageSyncState;
    /**
     * Orientation-icon shows left. It is reset to 3 on the first layout and when the orientation
     * lock is toggled, and startOrientationIconAnimation decrements it, so the icon appears at
     * most three times per reset.
     */
    private int lastPosition2;
    private boolean loadingShown;
    private String bookUrl;
    // next book info.
    private String nextBookUrl;
    /**
     * Filled asynchronously by getBookDetails. readNext and readPrev test these with isEmpty and
     * only fall back to series lookups and toasts when they are empty.
     */
    private String nextBookAid = "";
    private String nextBookId = "";
    private String nextPaidContentAid = "";
    private String prevBookAid = "";
    private String prevBookId = "";
    private String prevPaidContentAid = "";

    static {
        // Tag for verbose logs and Crashlytics breadcrumbs; helper classes read it through
        // accessLogTag.
        logTag = "ReaderKitActivity";
    }

    /**
     * Clears the two preference keys this activity writes while a book is open and the config's
     * last book path, sets the result, clears RouterActivity's killed-by-Android flag, then stops
     * sounds and finishes through quitActivity. Result codes passed in this class are 10 for back
     * and download, 15 for the next volume and 16 for the previous one.
     */
    private void cleanupAndClose(int retValue) {
        String str = logTag;
        LogAdapter.verbose(str, "cleanupAndClose(" + retValue + ")");
        FirebaseCrashlytics.getInstance().log(str + "::cleanupAndClose (" + retValue + ")");
        AppPreferencesIf.getInstance().deleteKey("current_showing_bookpath");
        AppPreferencesIf.getInstance().deleteKey("next_bookaid_current_book");
        ClientConfigMgr.getInstance().setLastBookPath(null);
        // The result has to be set before quitActivity calls finish, otherwise the caller does not
        // receive it.
        setResult(retValue);
        RouterActivity.setKilledByAndroidFlag(false);
        quitActivity();
    }

    /**
     * On auto start, asks the user whether to resume, rewind or cancel; on a user-started play it
     * starts the player at once and logs a playback_audio event with the source href, viewer mode
     * and time-limited flag.
     */
    @Override
    public void onStartAudioPlay(final IRdkMediaPlayer aplayer, boolean isAutoStart) {
        if (isAutoStart) {
            // Only the first auto-start request shows a prompt; later ones return here without
            // prompting.
            if (this.audioStarting) {
                return;
            }
            this.audioStarting = true;
            // runOnUiThread runs the block at once when called on the UI thread and posts it
            // otherwise, so this callback can arrive from any thread and the dialog is still built
            // on the UI thread.
            runOnUiThread(new Runnable() {
                @Override // java.lang.Runnable
                public void run() {
                    // Resume calls start, the neutral button calls rewindAndStart, and both the
                    // cancel button and a back-press cancel only dismiss, so audio stays stopped
                    // unless the user chooses to play.
                    new AlertDialog.Builder(ReaderKitActivity.this).setTitle(ResourceIds.STR_AUDIO_RESUME).setMessage(ResourceIds.STR_RESUME_CONFIRM).setPositiveButton(ResourceIds.STR_RESUME_PLAY, new DialogInterface.OnClickListener() {
                        @Override // android.content.DialogInterface.OnClickListener
                        public void onClick(DialogInterface dialog, int which) {
                            aplayer.start();
                        }
                    }).setNeutralButton(ResourceIds.STR_REWIND_FROM_START, new DialogInterface.OnClickListener() {
                        @Override // android.content.DialogInterface.OnClickListener
                        public void onClick(DialogInterface dialog, int which) {
                            aplayer.rewindAndStart();
                        }
                    }).setNegativeButton(ResourceIds.STR_CANCEL_PLAY, new DialogInterface.OnClickListener() {
                        @Override // android.content.DialogInterface.OnClickListener
                        public void onClick(DialogInterface dialog, int which) {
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
            // A non-automatic start plays immediately, without a prompt.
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
     * Same cleanup as the one-argument overload, but the result carries returnData; readNext and
     * readPrev put the other volume's bookPath in it and pushBackKey puts reading time and level
     * in it.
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
        // confirmation UI lives in ResumePlaybackPrompt, which receives the audio spec and
        // start offset so the choice can seek to it.
        if (isAutoStart) {
            if (this.audioStarting) {
                return;
            }
            this.audioStarting = true;
            runOnUiThread(new ResumePlaybackPrompt(this, this, audio, aproxy, millis));
            return;
        }
        // A non-automatic start seeks to millis within the given audio and plays without a prompt.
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
     * Sets defaults that later steps replace: getContentProperties overwrites currentPage,
     * contentType and lastOrientation, and the first hide of the loading dialog sets startTime.
     * The framework constructs activities on the main thread, so messageHandler is bound to the
     * main looper.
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
     * With no usable selection (null, or empty after trimming Unicode whitespace) it shows a short
     * toast and clears the selection; otherwise it asks the viewer to highlight the current
     * selection and logs add_highlight. Nothing happens when no viewer fragment is attached.
     */
    private void addHighlight() {
        String str = this.selectedText;
        if (str == null || StringUtils.trimUnicodeWhitespace(str).length() <= 0) {
            showToast(getString(ResourceIds.STR_ADD_HIGHLIGHT_EMPTY_TEXT), 0);
            if (getEpubReader2() != null) {
                getEpubReader2().clearSelection();
                return;
            }
            return;
        }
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
     * The top margin first becomes the top inset from LargeScreenHelper, but tablets and landscape
     * screens then get every margin set to 0, so only a phone in portrait keeps the inset. Left,
     * right and bottom margins survive only in that case.
     */
    private void adjustToolbarPosition() {
        Toolbar toolbar = this.toolbar;
        if (toolbar != null) {
            int topMargin = LargeScreenHelper.getTopInset(this);
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) this.toolbar.getLayoutParams();
            p.setMargins(p.leftMargin, topMargin, p.rightMargin, p.bottomMargin);
            if (LargeScreenHelper.isTablet(this)) {
                p.setMargins(0, 0, 0, 0);
            } else if (LargeScreenHelper.isLandscape(this)) {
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
     * Compares two positions while ignoring one trailing zero byte on either side. Both null gives
     * true and exactly one null gives false; for example {'a','b',0} and {'a','b'} match after
     * stripNullTerminator.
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
     * Runs the action queued in pendingFunction and then resets it to None, so each queued action
     * runs at most once.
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
     * utility_view can hold an OverlayFragment or a FakeTouchFragment; this returns only the
     * former and null otherwise.
     */
    private OverlayFragment checkOverlayFragment() {
        Fragment overlayFragment = getSupportFragmentManager().findFragmentById(ViewIds.utility_view);
        if (overlayFragment instanceof OverlayFragment) {
            return (OverlayFragment) overlayFragment;
        }
        return null;
    }

    /**
     * Called on every page-info update, so a link that was just followed can be followed again
     * once the page changes.
     */
    private void clearLastUsedUrl() {
        if (!this.lastUsedUrl.isEmpty()) {
            this.lastUsedUrl = "";
        }
    }

    /**
     * Only a layout that is currently VISIBLE has its animation cleared.
     */
    private void clearOrientationIconAnimation() {
        LogAdapter.verbose(logTag, "clearOrientationIconAnimation");
        View view = this.orientationIconLayout;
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
     * A book in the hidden state is switched to download and saved before the fulfilment task is
     * queued. The activity then closes with result 10 at once; it does not wait for the queued
     * task.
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
     * A null book is ignored. When downloads target the SD card (preference value 1) and no card
     * is mounted, the preference is reset to 0 and a notice is shown; both OK and cancel still
     * continue into doDownload, so the download is redirected here, never aborted.
     */
    private void downloadBook(final Book book) {
        if (book == null) {
            return;
        }
        if (AppPreferencesIf.getInstance().getIntValue("download_location_key") == 1) {
            if (!StorageUtil.isSdCardMounted(this)) {
                AppPreferencesIf.getInstance().setIntValue("download_location_key", 0);
                new AlertDialog.Builder(this).setIcon(IconProvider.getAppIcon(this)).setTitle(ResourceIds.STR_DL_LOCATION_CHANGE).setMessage(ResourceIds.STR_SD_NOT_FOUND)
                        .setPositiveButton(ResourceIds.STR_OK, (dialog, which) -> onDownloadConfirmed(book, dialog, which))
                        .setOnCancelListener(dialog -> onDownloadDismissed(book, dialog)).create().show();
                return;
            }
        }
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
     * Returns true and schedules quitActivity when no Book is loaded. The quit goes through
     * messageHandler with no delay, so it runs after the current callback (for example onCreate or
     * onCreateOptionsMenu) has returned.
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

    /**
     * Screen states. Each value has a branch in updateScreen deciding which menus, fragments and
     * bars are visible, and onTapScreen and dispatchKeyEvent behave differently per value.
     */
    private enum StatusEnum {
        None,
        Reading,
        ReadingMenu,
        TextSelection,
        Setting,
        Search
    }

    /**
     * Selection-bar actions that can be queued in pendingFunction and later run by
     * callHighlightFunction.
     */
    private enum FunctionTypeEnum {
        None,
        AddHighlight,
        RemoveHighlight,
        SearchBook,
        SearchGoogle
    }

    private enum ReadNextResult {
        Ok,             // successful transition to next book
        NoBooksFound,   // no next books in series was found
        LastBook,       // Unable to switch to next book, as we are on the last book
        NeedToDownload, // unable to switch to next book, as the next book needs to be downloaded
        ShowNextBookInfo // go to Brief page for next book
    }

    /**
     * Which fragment showUtilityFragment places: READING_MENU puts an OverlayFragment in
     * utility_view, SETTING_PANEL puts a SettingsFragment in settingsFragment, and FAKE_TOUCH puts
     * a FakeTouchFragment in utility_view.
     */
    private enum UtilityState {
        READING_MENU,
        SETTING_PANEL,
        FAKE_TOUCH
    }

    /**
     * Static nested Handler holding the activity explicitly rather than as an inner class.
     * sendMessage delivers messages here, and the activity also posts deferred runnables through
     * it.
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
            // Message code 0 carries a HandleReadingPositions.NetworkLocationUpdate, which
            // processNetworkLocation compares with the local position; other codes are passed to
            // the base Handler.
            if (msg.what == 0) {
                this.activity.processNetworkLocation((HandleReadingPositions.NetworkLocationUpdate) msg.obj);
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Accepts only a path of exactly two segments, "item" (any letter case) followed by a
     * 20-character id. For example "/item/" plus a 20-character id splits into ["", "item", id]
     * and returns the id, while a 19-character id or an extra segment returns null.
     */
    private String getAidfromItemUrl(String item_url) {
        String[] temp = Uri.parse(item_url).getPath().split("/");
        if (temp.length == 3) {
            if (temp[1].equalsIgnoreCase("item")
                    && (temp[2].length() == 20)) {
                return temp[2];
            }
        }

        return null;
    }

    /**
     * Queues a task that fetches series neighbours for this book; the callback fills the prev/next
     * ids and aids and stores the next-book aid in preferences. Results arrive asynchronously, so
     * readNext and readPrev see whatever has arrived by the time they run.
     */
    private void getBookDetails(String id) {

        ExternalTask reservationDetailsTask = new ExternalTask(22);
        String bookId;
        // Ids longer than 20 characters are cut to their first 20; for example a 25-character
        // entitlement id is sent as its first 20 characters, and shorter ids are sent unchanged.
        if (id.length() > 20) {
            bookId = id.substring(0, 20);
        } else {
            bookId = id;
        }
        reservationDetailsTask.setObj(new NotificationIf(bookId, 1) {
            @Override
            public void onProcessComplete(Object im) {
                LogAdapter.verbose(logTag, "onProcessComplete()");
                NewReservationDetailsData reservationDetailsData = (NewReservationDetailsData) im;
                if (reservationDetailsData != null) {
                    setPrevBookId(ReaderKitActivity.this, reservationDetailsData.getPrevBookId());
                    setPrevBookAid(ReaderKitActivity.this, reservationDetailsData.getPrevBookAid());
                    setNextBookId(ReaderKitActivity.this, reservationDetailsData.getNextBookId());
                    String nextAid = reservationDetailsData.getNextBookAid();
                    setNextBookAid(ReaderKitActivity.this, nextAid);
                    // The paid-content aid is taken from the primary next-book aid before the
                    // fallback below can replace nextBookAid, so readNext's paid-content lookup
                    // uses only the primary value.
                    setNextPaidContentAid(ReaderKitActivity.this, nextAid);
                    // The fallback id is used only when the primary next-book id is null or empty.
                    if (nextBookId == null || nextBookId.isEmpty()) {
                        setNextBookId(ReaderKitActivity.this, reservationDetailsData.getFallbackNextBookId());
                    }
                    if (nextBookAid == null || nextBookAid.isEmpty()) {
                        setNextBookAid(ReaderKitActivity.this, reservationDetailsData.getFallbackNextBookAid());
                    }
                    setPrevPaidContentAid(ReaderKitActivity.this, reservationDetailsData.getPrevPaidContentAid());

                    // Persisted under the same key that showLoadingDialog reads back into
                    // nextBookAid and that cleanupAndClose deletes.
                    AppPreferencesIf.getInstance().setStringValue(
                            "next_bookaid_current_book", nextBookAid);
                }
            }
        });
        ExternalTaskScheduler.getInstance().addTask(reservationDetailsTask);
    }

    /**
     * Reads the book's metadata once and derives contentType, lastOrientation, the rendition
     * orientation code kept in currentPage, and the webtoon flag. It must run before setBookObject
     * and setupReadingFragment, because the viewer choice and the menus depend on these values.
     * The parser is closed in finally even when a getter throws.
     */
    private void getContentProperties() {
        MetadataParser m = null;
        try {
            m = new MetadataParser(bookPath);
            contentType = m.isReflow() ? 0 : 1;
            lastOrientation = m.isRtL() ? 1 : 0;
            currentPage = 0;
            String renditionOrientationStr = m.getRenditionOrientation();
            // "portrait" gives 2 and "landscape" gives 1; any other value leaves the 0 set just
            // above, which setLayout treats as automatic orientation.
            if(renditionOrientationStr.equals("portrait")){
                currentPage=2;
            }
            if(renditionOrientationStr.equals("landscape")){
                currentPage=1;
            }
            pageRestoreNeeded = m.isWebtoonEnabled();
        } finally {
            if (m != null) {
                m.close();
            }
        }

    }

    /**
     * Webtoon content reports a single current page. Other content may show two pages at once, so
     * the larger of the higher and lower page numbers is used; for example lower 12 and higher 13
     * gives 13. The result is 0 before any page info arrives.
     */
    private int getCurrentPage() {
        int currentPage = 0;

        if (this.pageInfo != null) {
            if (isWebtoonContent()) {
                currentPage = this.pageInfo.getCurrentPageNumber();
            } else {
                int highPage = this.pageInfo.getHigherPageNum();
                int lowPage = this.pageInfo.getLowerPageNum();

                currentPage = (highPage > lowPage) ? (highPage) : (lowPage);
            }
        }
        return currentPage;
    }

    /**
     * Looks up the EPUB package for bookPath in the application's package manager. It returns null
     * when the application is not a ReaderApplication or the package is not registered, and
     * callers fall back to their default key and touch handling.
     */
    private IEpubSetting getEpubSetting() {
        IEpubSetting setting = null;

        if (getApplicationContext() instanceof ReaderApplication) {
            ReaderApplication app = (ReaderApplication) getApplicationContext();
            IEpubPackage epubPackage = app.getEpubPackageManager().getEpubPackage(this.bookPath);
            if (epubPackage != null) {
                setting = epubPackage.getSetting();
            }
        }
        return setting;
    }

    /**
     * Decodes stored position bytes as UTF-8, stopping at the last zero byte. For example
     * {'a','b',0} gives "ab", {'a',0,'b'} gives "a" (the scan runs from the end and stops at the
     * last zero), and an array with no zero byte decodes whole. Null or empty input gives ""
     * instead of null.
     */
    private String getPositionString(byte[] move_pos) {
        String pos = null;

        if (move_pos != null && move_pos.length > 0) {

            int pos_len = move_pos.length - 1;
            while (pos_len >= 0) {
                if (move_pos[pos_len] == 0x00) {
                    break;
                } else {
                    pos_len--;
                }
            }
            if (pos_len < 0) {
                pos_len = move_pos.length;
            }
            pos = new String(move_pos, 0, pos_len, StandardCharsets.UTF_8);
        }

        if (pos == null) {
            pos = "";
        }

        return pos;
    }

    /**
     * Percentage of the book reached, rounded and clamped to 0..100, or -1 when either the current
     * page or the total is 0. For example page 50 of 200 gives 25, and page 3 of 7 gives 42.86,
     * which rounds to 43.
     */
    private int getReadLevel() {
        int level = -1;

        double current_page = (double) this.getCurrentPage();
        double total = (double) this.getTotalPage();

        if (total > 0 && current_page > 0) {
            double rate = (current_page / total) * 100;
            level = (int) Math.round((rate < 0) ? 0 : ((rate > 100) ? 100 : rate));
        }

        return level;
    }

    private int getTotalPage() {
        return this.totalPageCount;
    }




    /**
     * The action menu view is present only when either utility reports support and LargeScreenHelper
     * does not suppress it.
     */
    private boolean hasActionMenuView() {
        return (!(LargeScreenHelper.supportsActionMenu(this) || LargeScreenHelper.supportsActionMenu(this))
                || LargeScreenHelper.suppressesActionMenu(this)) ? (false) : (true);
    }

    /**
     * Checks if a delayed execution is still pending
     *
     * @return true if both pending values are set
     */
    private boolean hasDelayedExecution() {
        return this.loadingState != -1 && this.lastPageIndex != -1;
    }

    /**
     * Hides end of publication view
     */
    private void hideEndOfPublication() {
        // The view stays visible until fadeOutAnimation ends; its listener then sets GONE. A view
        // that is already GONE is left untouched.
        if (this.endOfPublicationView != null && this.endOfPublicationView.getVisibility() != View.GONE) {
            this.endOfPublicationView.startAnimation(this.fadeOutAnimation);
            this.endOfPublicationShown = false;
        }
    }

    /**
     * Hides every tracked menu item, but only after initMenuItem has set autoRotate. showSearchBar
     * calls it so that the toolbar holds only the search view.
     */
    private void hideMenuItem() {
        if (autoRotate) {
            if (firstMenuItem != null) {
                firstMenuItem.setVisible(false);
            }
            if (secondMenuItem != null) {
                secondMenuItem.setVisible(false);
            }
            if (hideableMenuItem3 != null) {
                hideableMenuItem3.setVisible(false);
            }
            if (orientationLockItem != null) {
                orientationLockItem.setVisible(false);
            }
            if (bookInfoItem != null) {
                bookInfoItem.setVisible(false);
            }
            if (fifthMenuItem != null) {
                fifthMenuItem.setVisible(false);
            }
            if (bookInfoMenuItem != null) {
                bookInfoMenuItem.setVisible(false);
            }
            if (fifthMenuItem2 != null) {
                fifthMenuItem2.setVisible(false);
            }
            if (hideableMenuItem9 != null) {
                hideableMenuItem9.setVisible(false);
            }
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
        }
    }

    /**
     * Hides search view
     */
    private void hideSearchView() {
        // The search operation is terminated first, and selectedText is cleared so a late
        // onInitialized callback has no query to restart. The panel only becomes GONE when
        // fadeOutAnimation2 ends.
        terminateSearchFeature();
        selectedText = null;
        if (this.searchPanelView != null && this.searchPanelView.getVisibility() != View.GONE) {
            if (this.fadeOutAnimation2 != null) {
                this.searchPanelView.startAnimation(this.fadeOutAnimation2);
            }
        }

    }

    /**
     * Hides text selection menu bar
     */
    private void hideTextSelectionBar() {
        // INVISIBLE keeps the panel's layout space, unlike GONE; the state then returns to Reading
        // through updateScreen, which also hides the reading menu and any utility fragment.
        if (this.readingMenuView != null) {
            this.readingMenuView.setVisibility(View.INVISIBLE);
        }
        updateScreen(StatusEnum.Reading);
    }

    /**
     * Hides text selection bar without status change
     */
    private void hideTextSelectionBarWithoutStatusChange() {
        // Clears the viewer's selection and hides the bar but leaves status alone. Page turns,
        // page-info updates and selection events during Search use it so that the current screen
        // state survives.
        if (getEpubReader2() != null) {
            getEpubReader2().clearSelection();
        }
        if (this.readingMenuView != null) {
            this.readingMenuView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Hides currently shown utility fragment (eg. setting fragment)
     */
    private void hideUtilityFragment() {
        // hide the settings fragment if required
        Fragment settingsFragment = getSupportFragmentManager().findFragmentById(ViewIds.settingsFragment);
        // A SettingsFragment gets finishSettings before it is removed; then any fragment in
        // utility_view is removed too. Bars are force-hidden and the action menu view is set to
        // GONE, returning the screen to plain reading.
        if (settingsFragment != null) {
            if (settingsFragment instanceof SettingsFragment) {
                SettingsFragment settings = (SettingsFragment) settingsFragment;
                settings.finishSettings();
                getSupportFragmentManager().beginTransaction().remove(settingsFragment).commit();
            }
        }

        Fragment f = getSupportFragmentManager().findFragmentById(ViewIds.utility_view);
        if (f != null) {
            getSupportFragmentManager().beginTransaction().remove(f).commit();
        }

        this.systemUiController.hideSystemBars(true);
        showActionMenuView(View.GONE);
    }

    /**
     * Wires the end-of-publication bar's buttons and builds its fade-in and fade-out animations,
     * both lasting the platform's medium animation time. Later show and hide calls reuse these
     * animations, so this must run (via setLayout) before either is called.
     */
    private void initEndOfPublication() {
        final int animationTime = getResources().getInteger(android.R.integer.config_mediumAnimTime);
        this.endOfPublicationView = findViewById(ViewIds.layoutEndOfPublication);
        ReadingEndOfPublicationBar eopBar = endOfPublicationView
                .findViewById(ViewIds.panelEndOfPublication);
        if (eopBar != null) {

            eopBar.setButtonClickHandler(new ReadingEndOfPublicationBar.ButtonClickHandler() {
                @Override
                public void onDismissed() {
                    hideEndOfPublication();
                }

                @Override
                public void onJump() {
                    if (analytics != null) {
                        Bundle info = new Bundle();
                        info.putString("source", "viewer_eop");
                        info.putString("type", isFixedContent() ? "fixed" : "reflow");
                        analytics.logEvent("jump_page_by_eop", info);
                        LogAdapter.verbose(logTag, "FA event: jump_page_by_eop (source=viewer_eop)");
                    }
                    // The jump button returns to page 1 after logging jump_page_by_eop with the
                    // content type.
                    jumpToPage(1);
                }

                @Override
                public void onReadNext() {
                    // The read-next button logs read_nextprev_volume with a type taken from
                    // readNext's result.
                    ReadNextResult result = readNext();
                    if (analytics != null) {
                        Bundle info = new Bundle();
                        info.putString("source", "viewer_eop");
                        switch (result) {
                            case Ok:
                                info.putString("type", "OkToOpen");
                                LogAdapter.verbose(logTag, "FA event: read_nextprev_volume (type=OkToOpen)");
                                break;
                            case NoBooksFound:
                                info.putString("type", "NoBooksFound");
                                LogAdapter.verbose(logTag, "FA event: read_nextprev_volume (type=NoBooksFound)");
                                break;
                            case LastBook:
                                info.putString("type", "LastBook");
                                LogAdapter.verbose(logTag, "FA event: read_nextprev_volume (type=LastBook)");
                                break;
                            case NeedToDownload:
                                info.putString("type", "NeedToDownload");
                                LogAdapter.verbose(logTag, "FA event: read_nextprev_volume (type=NeedToDownload)");
                                break;
                            case ShowNextBookInfo:
                                info.putString("type", "ShowNextBookInfo");
                                info.putString("url", bookAuthor);
                                LogAdapter.verbose(logTag, "FA event: read_nextprev_volume (type=ShowNextBookInfo, url=" + bookAuthor + ")");
                                break;
                        }
                        analytics.logEvent("read_nextprev_volume", info);
                        LogAdapter.verbose(logTag, "FA event: read_nextprev_volume (source=viewer_eop)");
                    }
                }

                @Override
                public void onShare() {
                    shareBook(book);
                    if (analytics != null) {
                        Bundle info = new Bundle();
                        info.putString("source", "viewer_eop");
                        analytics.logEvent("select_share", info);
                        LogAdapter.verbose(logTag, "FA event: select_share (source=viewer_eop)");
                    }
                }

                @Override
                public void onStore() {
                }
            });
            if (book != null) {
                eopBar.setButtonVisibility(book);
            }
        }

        this.fadeInAnimation = new AlphaAnimation(0, 1);
        this.fadeInAnimation.setDuration(animationTime);
        this.fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The same VISIBLE, GONE, VISIBLE sequence as the search panel's fade-in; the view
                // ends VISIBLE when the animation starts.
                if (endOfPublicationView != null) {
                    endOfPublicationView.setVisibility(View.VISIBLE);
                    endOfPublicationView.setVisibility(View.GONE);
                    endOfPublicationView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });

        this.fadeOutAnimation = new AlphaAnimation(1, 0);
        this.fadeOutAnimation.setDuration(animationTime);
        this.fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (endOfPublicationView != null) {
                    endOfPublicationView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Requests sticky immersive mode on the decor view, then creates the controller that hides and
     * shows the bars relative to reading_view.
     */
    private void initFullScreenMode() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        this.systemUiController = new SystemUIController(findViewById(ViewIds.reading_view), this);
    }

    /**
     * Adds items in display order to the menu chosen by onCreateOptionsMenu; SHOW_AS_ACTION_ALWAYS
     * items appear as icons and SHOW_AS_ACTION_NEVER items go to the overflow. The fields assigned
     * here are what hideMenuItem, showMenuItem and setMenuItemStatus change later, so a new item
     * that should follow the screen state needs a field here and entries there.
     */
    private void initMenuItem(Menu menu) {
        // The thumbnail item exists only for fixed, non-webtoon content, and a tap does something
        // only while the overlay fragment is visible.
        if (isFixedContent() && !isWebtoonContent()) {
            secondMenuItem = menu.add(0, ResourceIds.STR_SHOW_THUMBNAIL, 0, getResources().getString(ResourceIds.STR_SHOW_THUMBNAIL));
            secondMenuItem.setIcon(DrawableIds.ic_menu_show_thumbnail);
            secondMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            secondMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    OverlayFragment overlayFragment = checkOverlayFragment();
                    if (overlayFragment != null && overlayFragment.isVisible()) {
                        overlayFragment.toggleThumbnailListVisibility();
                        // These ratios, one third and one quarter, are passed unchanged to the
                        // overlay's thumbnail image scale.
                        float leftRatio = 0.33333334F;
                        float topRatio = 0.25F;
                        overlayFragment.setImageScale(leftRatio, topRatio);
                        // Thumbnails are fetched only for fixed content, for the book's page count.
                        if (ReaderKitActivity.this.isFixedContent()) {
                            DebugLog.tag("fetchingThumbnail").debug("onMenuItemClick: %s",
                                    ReaderKitActivity.this.totalPageCount);
                            ThumbnailCache.getInstance().loadThumbnails(accessReaderApp(ReaderKitActivity.this), accessBookPath(ReaderKitActivity.this),
                                    ReaderKitActivity.this.totalPageCount, true);
                            // Right after the fetch, the thumbnails of every other book are
                            // deleted (the flag keeps this book's).
                            ThumbnailCache.getInstance().deleteThumbnails(ReaderKitActivity.this.getApplicationContext(), accessBookPath(ReaderKitActivity.this), true);
                        }
                    }
                    return true;
                }
            });
        }

        // Go-to logs show_jump_list and opens the jump dialog through showToc, which first returns
        // the screen to Reading.
        firstMenuItem = menu.add(0, ResourceIds.STR_GO_TO, 0, getResources().getString(ResourceIds.STR_GO_TO));
        firstMenuItem.setIcon(DrawableIds.cm_ic_jumpto);
        firstMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        firstMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                if (accessAnalytics(ReaderKitActivity.this) != null) {
                    Bundle analyticsBundle = new Bundle();
                    accessAnalytics(ReaderKitActivity.this).logEvent("show_jump_list", analyticsBundle);
                    LogAdapter.verbose(accessLogTag(), "FA event: show_jump_list");
                }

                ReaderKitActivity.this.showToc(true);
                return true;
            }
        });

        // Settings moves to the Setting state; updateScreen refuses this while the loading dialog
        // is up.
        secondMenuItem = menu.add(0, ResourceIds.STR_SETTINGS, 0, getResources().getString(ResourceIds.STR_SETTINGS));
        secondMenuItem.setIcon(DrawableIds.cm_ic_reading_settings);
        secondMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        secondMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                callUpdateScreen(ReaderKitActivity.this, StatusEnum.Setting);
                return true;
            }
        });

        // Search enters the Search state, opens the keyboard on the search box and places a
        // FakeTouchFragment in the utility view.
        hideableMenuItem3 = menu.add(0, ResourceIds.STR_SEARCH, 0, getResources().getString(ResourceIds.STR_SEARCH));
        hideableMenuItem3.setIcon(DrawableIds.cm_ic_search);
        hideableMenuItem3.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        hideableMenuItem3.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                callUpdateScreen(ReaderKitActivity.this, StatusEnum.Search);

                if (accessSearchView(ReaderKitActivity.this) != null) {
                    KeyboardUtil.showKeyboard(accessSearchView(ReaderKitActivity.this).getSearchBox());
                    callShowUtilityFragment(ReaderKitActivity.this, UtilityState.FAKE_TOUCH);
                }

                return true;
            }
        });

        // For purchased webtoon books acquired by purchase, read-previous and read-next are shown
        // as toolbar icons; other books get them in the overflow further below.
        if (isWebtoonContent() && book.isIs_purchased() && "purchase".equals(book.getAccrual_method())) {
            downloadItem = menu.add(0, ResourceIds.STR_MENU_READ_PREV, 0, getResources().getString(ResourceIds.STR_MENU_READ_PREV));
            downloadItem.setIcon(DrawableIds.cm_ic_read_prev);
            downloadItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            downloadItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    ReaderKitActivity.callReadPrev(ReaderKitActivity.this);

                    if (accessAnalytics(ReaderKitActivity.this) != null) {
                        Bundle analyticsBundle = new Bundle();
                        analyticsBundle.putString("source", "read_prev_btn");
                        accessAnalytics(ReaderKitActivity.this).logEvent("read_nextprev_volume", analyticsBundle);
                        LogAdapter.verbose(accessLogTag(), "FA event: read_nextprev_volume (source=read_prev_btn)");
                    }

                    return true;
                }
            });

            hideableMenuItem9 = menu.add(0, ResourceIds.STR_MENU_READ_NEXT, 0, getResources().getString(ResourceIds.STR_MENU_READ_NEXT));
            hideableMenuItem9.setIcon(DrawableIds.cm_ic_read_next);
            hideableMenuItem9.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            hideableMenuItem9.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    ReadNextResult readNextResult = ReaderKitActivity.callReadNext(ReaderKitActivity.this);
                    if (accessAnalytics(ReaderKitActivity.this) != null) {
                        Bundle analyticsBundle = new Bundle();
                        analyticsBundle.putString("source", "read_next_btn");
                        switch (readNextResult) {
                            case NoBooksFound: {
                                analyticsBundle.putString("type", "NoBooksFound");
                                LogAdapter.verbose(accessLogTag(), "FA event: read_nextprev_volume (type=NoBooksFound)");
                                break;
                            }
                            case LastBook: {
                                analyticsBundle.putString("type", "LastBook");
                                LogAdapter.verbose(accessLogTag(), "FA event: read_nextprev_volume (type=LastBook)");
                                break;
                            }
                            case NeedToDownload: {
                                analyticsBundle.putString("type", "NeedToDownload");
                                LogAdapter.verbose(accessLogTag(), "FA event: read_nextprev_volume (type=NeedToDownload)");
                                break;
                            }
                            case ShowNextBookInfo: {
                                analyticsBundle.putString("type", "ShowNextBookInfo");
                                analyticsBundle.putString("url", nextBookUrl);
                                LogAdapter.verbose(accessLogTag(), "FA event: read_nextprev_volume (type=ShowNextBookInfo, url=" + nextBookUrl + ")");
                                break;
                            }
                            case Ok:
                            default: {
                                analyticsBundle.putString("type", "OkToOpen");
                                LogAdapter.verbose(accessLogTag(), "FA event: read_nextprev_volume (type=OkToOpen)");
                                break;
                            }
                        }
                        accessAnalytics(ReaderKitActivity.this).logEvent("read_nextprev_volume", analyticsBundle);
                        LogAdapter.verbose(accessLogTag(), "FA event: read_nextprev_volume (source=read_next_btn)");
                    }

                    return true;
                }
            });
        }

        // Checking the item stores the opposite of its current check state as the lock setting.
        // Turning the lock on enables the sensor listener and turning it off disables it;
        // lastPosition2 is re-armed to 3 so the icon can show again, and onPrepareOptionsMenu
        // refreshes the check mark.
        orientationLockItem = menu.add(0, ResourceIds.STR_ORIENTATION_LOCK, 0, getResources().getString(ResourceIds.STR_ORIENTATION_LOCK));
        orientationLockItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        orientationLockItem.setCheckable(true);
        orientationLockItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                ReaderKitOrientationUtil.updateScreenOrientationSetting(ReaderKitActivity.this, !menuItem.isChecked());

                if ( !menuItem.isChecked()) {
                    OrientationEventListener orientationEventListener = ReaderKitActivity.this.orientationListener;
                    if (orientationEventListener != null) {
                        orientationEventListener.enable();
                    }
                } else {
                    OrientationEventListener orientationEventListener2 = ReaderKitActivity.this.orientationListener;
                    if (orientationEventListener2 != null) {
                        orientationEventListener2.disable();
                    }
                }
                lastPosition2 = 3;
                onPrepareOptionsMenu(menu);
                callStartOrientationIconAnimation(ReaderKitActivity.this);

                return true;
            }
        });

        // Toggles the show_statusbar_always preference, which SystemUIController reads on its next
        // hide or show; the menu is refreshed so the check mark follows the new value.
        bookInfoItem = menu.add(0, ResourceIds.STR_STATUSBAR_SHOWNALWAYS, 0, getResources().getString(ResourceIds.STR_STATUSBAR_SHOWNALWAYS));
        bookInfoItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        bookInfoItem.setCheckable(true);
        bookInfoItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem2) {
                AppPreferencesIf preferences = AppPreferencesIf.getInstance();
                boolean checkable = !menuItem2.isChecked();

                preferences.setBoolValue("show_statusbar_always", checkable);
                ReaderKitActivity.this.onPrepareOptionsMenu(menu);

                return true;
            }
        });
        // History back is enabled only when the viewer reports history (see setMenuItemStatus); it
        // returns the screen to Reading after the jump.
        fifthMenuItem = menu.add(0, ResourceIds.STR_HISTORY_BACK, 0, getResources().getString(ResourceIds.STR_HISTORY_BACK));
        fifthMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        fifthMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem2) {
                if (getEpubReader2() != null) {
                    if (accessAnalytics(ReaderKitActivity.this) != null) {
                        Bundle analyticsBundle = new Bundle();
                        accessAnalytics(ReaderKitActivity.this).logEvent("jump_page_by_history", analyticsBundle);
                        LogAdapter.verbose(accessLogTag(), "FA event: jump_page_by_history (type=prev)");
                    }

                    getEpubReader2().historyBack();
                    callUpdateScreen(ReaderKitActivity.this, StatusEnum.Reading);
                }
                return true;
            }
        });

        bookInfoMenuItem = menu.add(0, ResourceIds.STR_BOOK_INFO, 0, getResources().getString(ResourceIds.STR_BOOK_INFO));
        bookInfoMenuItem.setIcon(DrawableIds.cm_ic_l_info_list);
        bookInfoMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        bookInfoMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem2) {
                callShowBookInfo(ReaderKitActivity.this);
                return true;
            }
        });
        fifthMenuItem2 = menu.add(0, ResourceIds.STR_HELP, 0, getResources().getString(ResourceIds.STR_HELP));
        fifthMenuItem2.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        fifthMenuItem2.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem2) {
                callShowHelp(ReaderKitActivity.this);
                return true;
            }
        });

        // Non-webtoon books get read-next and read-previous in the overflow; setMenuItemStatus
        // enables them only for purchased books acquired by purchase.
        if (!isWebtoonContent()) {
            hideableMenuItem9 = menu.add(0, ResourceIds.STR_MENU_READ_NEXT, 0, getResources().getString(ResourceIds.STR_MENU_READ_NEXT));
            hideableMenuItem9.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

            hideableMenuItem9.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    ReadNextResult readNextResult = ReaderKitActivity.callReadNext(ReaderKitActivity.this);

                    // FA event: read_nextprev_volume
                    if (accessAnalytics(ReaderKitActivity.this) != null) {
                        Bundle analyticsBundle = new Bundle();
                        analyticsBundle.putString("source", "read_next_menu");
                        switch (readNextResult) {
                            case NoBooksFound: {
                                analyticsBundle.putString("type", "NoBooksFound");
                                LogAdapter.verbose(accessLogTag(), "FA event: read_nextprev_volume (type=NoBooksFound)");
                                break;
                            }
                            case LastBook: {
                                analyticsBundle.putString("type", "LastBook");
                                LogAdapter.verbose(accessLogTag(), "FA event: read_nextprev_volume (type=LastBook)");
                                break;
                            }
                            case NeedToDownload: {
                                analyticsBundle.putString("type", "NeedToDownload");
                                LogAdapter.verbose(accessLogTag(), "FA event: read_nextprev_volume (type=NeedToDownload)");
                                break;
                            }
                            case ShowNextBookInfo: {
                                analyticsBundle.putString("type", "ShowNextBookInfo");
                                analyticsBundle.putString("url", nextBookUrl);
                                LogAdapter.verbose(accessLogTag(), "FA event: read_nextprev_volume (type=ShowNextBookInfo, url=" + nextBookUrl + ")");
                                break;
                            }
                            case Ok:
                            default: {
                                analyticsBundle.putString("type", "OkToOpen");
                                LogAdapter.verbose(accessLogTag(), "FA event: read_nextprev_volume (type=OkToOpen)");
                                break;
                            }
                        }
                        accessAnalytics(ReaderKitActivity.this).logEvent("read_nextprev_volume", analyticsBundle);
                        LogAdapter.verbose(accessLogTag(), "FA event: read_nextprev_volume (source=read_next_menu)");
                    }

                    return true;
                }
            });

            downloadItem = menu.add(0, ResourceIds.STR_MENU_READ_PREV, 0, getResources().getString(ResourceIds.STR_MENU_READ_PREV));
            downloadItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

            downloadItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    ReaderKitActivity.callReadPrev(ReaderKitActivity.this);

                    // FA event: read_nextprev_volume (source=read_prev_menu)
                    if (accessAnalytics(ReaderKitActivity.this) != null) {
                        Bundle analyticsBundle = new Bundle();
                        analyticsBundle.putString("source", "read_prev_menu");
                        accessAnalytics(ReaderKitActivity.this).logEvent("read_nextprev_volume", analyticsBundle);
                        LogAdapter.verbose(accessLogTag(), "FA event: read_nextprev_volume (source=read_prev_menu)");
                    }

                    return true;
                }
            });
        }


        // showMenuItem and hideMenuItem do nothing until this is set, so the items stay as created
        // until the menu is built.
        autoRotate = true;
    }

    /**
     * Finds the orientation icon views and builds hideAnimation, which sets the icon layout to
     * GONE when it ends; startOrientationIconAnimation plays it two seconds after showing the
     * icon.
     */
    private void initOrientationIcon() {
        int duration = getResources().getInteger(android.R.integer.config_mediumAnimTime);

        orientationIconLayout = findViewById(ViewIds.layoutOrientationIcon);
        orientationIconImage = (ImageView) findViewById(ViewIds.imageOrientationIcon);


        hideAnimation = new AlphaAnimation(1.0f, 0.0f);
        hideAnimation.setDuration(duration);
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                callInvisibleOrientationIconLayout(ReaderKitActivity.this);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
    }

    private void initOrientationSensor() {
        // Sensor rate 3 is SensorManager.SENSOR_DELAY_NORMAL.
        this.orientationListener = new OrientationListener(this, 3);
    }

    /**
     * Stops all viewer sounds before finishing, so audio does not keep playing after the activity
     * closes.
     */
    private void quitActivity() {
        stopMediaPlay();
        finish();
    }

    /**
     * Pads both sides by the larger horizontal system-bar inset, so content stays centred; for
     * example left 0 and right 48 gives 48 on each side. Returning CONSUMED keeps child views from
     * applying the insets again.
     */
    static WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat insets) {
        int insetLeft = insets.getInsets(WindowInsetsCompat.Type.systemBars()).left;
        int insetRight = insets.getInsets(WindowInsetsCompat.Type.systemBars()).right;
        int inset = Math.max(insetLeft, insetRight);
        v.setPadding(inset, 0, inset, 0);
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Creates the search view, wires the result panel's actions to the search feature, and builds
     * the panel's fade animations. The search view uses the toolbar's context when there is a
     * toolbar and the activity otherwise.
     */
    private void initSearchView(){
        final int longAnimTime = getResources().getInteger(android.R.integer.config_mediumAnimTime);
        searchView = new ReadingSearchView(toolbar != null ? toolbar.getContext() : this);
        searchPanelView = findViewById(ViewIds.layoutSearchResults);
        if (searchPanelView != null) {
            searchResultPanel = (ReaderKitSearchResultPanel) searchPanelView.findViewById(ViewIds.panelSearchResults);
            if (searchResultPanel != null) {
                searchResultPanel.setSearchResultActionListener(new ReaderKitSearchResultPanel.SearchResultActionListener() {
                    @Override
                    public void onSearchCancelled() {
                        if (accessSearchFeature(ReaderKitActivity.this) == null) {
                            return;
                        }
                        accessSearchFeature(ReaderKitActivity.this).cancelSearch();
                        if (accessSearchResultPanel(ReaderKitActivity.this) != null) {
                            // in case onEndOfSearchResults is not called
                            ReaderKitActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    accessSearchResultPanel(ReaderKitActivity.this).completeSearching(0);
                                }
                            });
                        }
                    }

                    @Override
                    public boolean onSearchStart(String keyword, int direction, int matchCase, int wholeWords, String range){
                        if (accessSearchFeature(ReaderKitActivity.this) == null) {
                            return false;
                        }
                        int result = accessSearchFeature(ReaderKitActivity.this).search(keyword, direction, matchCase, wholeWords, range);
                        // A search result of 2 means search is not available here: a toast is
                        // shown and false tells the panel that no search started.
                        if (result == 2) {
                            ReaderKitActivity.callShowToast(ReaderKitActivity.this, ReaderKitActivity.this.getString(ResourceIds.search_not_available), Toast.LENGTH_SHORT);
                            return false;
                        }
                        return true;
                    }

                    // Picking a result jumps to its CFI and leaves Search, which also terminates
                    // the search feature through updateScreen.
                    @Override
                    public void onSelectedSearchResult(String cfi) {
                        ReaderKitActivity.callJumpToCfi(ReaderKitActivity.this, cfi);
                        ReaderKitActivity.callUpdateScreen(ReaderKitActivity.this, StatusEnum.Reading);
                    }

                    @Override
                    public void onShowHighlight(IEpubSearchResult[] results, boolean doNotify) {
                        if (doNotify && getEpubReader2() != null) {
                            // prepare the search result data to request the renderer to show the highlight
                            getEpubReader2().setSearchResult(results);
                        }
                        // Results are kept even when the viewer is not notified, so
                        // showLoadingDialog can hand them to the viewer again after a reload.
                        ReaderKitActivity.setSearchResults(ReaderKitActivity.this, results);
                    }

                    @Override
                    public void onShowToast(String message) {
                        ReaderKitActivity.callShowToast(ReaderKitActivity.this, message, Toast.LENGTH_SHORT);
                    }

                });
            }
        }
        fadeInAnimation2 = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation2.setDuration(longAnimTime);
        fadeInAnimation2.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                if(accessSearchPanelView(ReaderKitActivity.this) != null) {
                    accessSearchPanelView(ReaderKitActivity.this).setVisibility(View.VISIBLE);//set end location
                    accessSearchPanelView(ReaderKitActivity.this).setVisibility(View.GONE);//run the animation, but show nothing
                    accessSearchPanelView(ReaderKitActivity.this).setVisibility(View.VISIBLE);//restore to our desired state ("End" location)
                }
            }
            @Override
            public void onAnimationRepeat(Animation animation) { }
            @Override
            public void onAnimationEnd(Animation animation) { }
        });

        fadeOutAnimation2 = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimation2.setDuration(longAnimTime);
        fadeOutAnimation2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(accessSearchPanelView(ReaderKitActivity.this) != null) {
                    accessSearchPanelView(ReaderKitActivity.this).setVisibility(View.GONE);
                }
            }
        });

        searchResultPanel.adjustViewSize(this);
    }

    /**
     * The bar starts hidden, and this hide also moves the state from None to Reading during
     * setLayout, so the updateScreen(Reading) that onStart calls next finds nothing to change.
     */
    private void initTextSelection() {
        readingMenuView = (View) findViewById(ViewIds.layoutTextSelectionPanel);
        textSelectionBar = (ReaderKitTextSelectionBar)(findViewById(ViewIds.panelTextSelection));
        TextSelectionHandler textSelectionHandler = new TextSelectionHandler();
        textSelectionBar.setOnSelectionBarPressedListener(textSelectionHandler);
        hideTextSelectionBar();
    }

    private void invisibleOrientationIconImage(){
        orientationIconImage.setVisibility(View.GONE);
    }

    private void invisibleOrientationIconLayout(){
        if(orientationIconLayout != null){
            orientationIconLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Plain substring test on the stored media status: text containing "playing":true exactly
     * matches, while "playing": true with a space, or no stored status, does not.
     */
    private boolean isMediaPlaying() {
        String status = getMediaStatusData();
        return (!TextUtils.isEmpty(status) && status.contains("\"playing\":true"));
    }

    /**
     * Visible only when the video_view exists and is VISIBLE; dispatchKeyEvent then lets volume
     * keys change volume instead of turning pages.
     */
    private boolean isMovieViewVisible() {
        View videoPlayer = findViewById(ViewIds.video_view);
        return (videoPlayer != null && videoPlayer.getVisibility() == View.VISIBLE);
    }

    static void setLoadingImage(ReaderKitActivity lis, Bitmap bitmap) {
            lis.loadingImage = bitmap;
    }

    /**
     * Each jump is dropped silently when no viewer fragment is attached to reading_view.
     */
    private void jumpToCfi(String cfi){
        if(getEpubReader2() != null) {
            getEpubReader2().jumpToCfi(cfi);
        }
    }

    private void jumpToPage(int pageNo){
        if(getEpubReader2() != null) {
            getEpubReader2().jumpToPage(pageNo);
        }
    }

    private void jumpToUrl(String url){
        if(getEpubReader2() != null) {
            getEpubReader2().jumpToUrl(url);
        }
    }

    static void setNextBookAid(ReaderKitActivity lis, String value) {
            lis.nextBookAid = value;
    }
    /**
     * The module is created lazily on the first call and closed and dropped in onStop, so each
     * start creates a new one on the first touch or resume.
     */
    private void keepTurnOn() {
        if (keepTurnOnModule == null) {
            keepTurnOnModule = KeepTurnOnModule.newInstance(this);
        }

        keepTurnOnModule.keepTurnOn();
    }

    static void setNextBookId(ReaderKitActivity lis, String value) {
            lis.nextBookId = value;
    }
    /**
     * Confirming the SD-card notice proceeds with the download on the changed location.
     */
    private void onDownloadConfirmed(final Book book, final DialogInterface dialog, int which) {
        dialog.dismiss();
        doDownload(book);
    }

    /**
     * Cancelling the notice also proceeds with the download; only the location changed.
     */
    private void onDownloadDismissed(final Book book, final DialogInterface dialog) {
        dialog.dismiss();
        doDownload(book);
    }

    /**
     * Replays a loading-fragment change recorded while paused: 0 adds the loading fragment and 1
     * removes it, then the slot resets to -1. It skips and leaves the slot as it is when called
     * while still paused.
     */
    private synchronized void loadingDialogDelayedExecution() {
        if(bookLoaded){
            LogAdapter.verbose(logTag, "[skip] loadingDialogDelayedExecution");
            return;
        }
        LogAdapter.verbose(logTag, "loadingDialogDelayedExecution");

        switch (loadingState) {
            case 0:
                replaceLoadingFragment();
                break;
            case 1:
                removeLoadingFragment();
                break;
        }
        loadingState = -1;
    }

    static void setNextPaidContentAid(ReaderKitActivity lis, String value) {
            lis.nextPaidContentAid = value;
    }

    static void setLoadingState(ReaderKitActivity lis, int value) {
            lis.loadingState = value;
    }
    static void setPrevPaidContentAid(ReaderKitActivity lis, String value) {
            lis.prevPaidContentAid = value;
    }
    /**
     * A tap toggles between Reading and ReadingMenu; from TextSelection it clears the selection
     * and returns to Reading, and from Setting or Search it returns to Reading.
     */
    private void onTapScreen() {
        if (status == StatusEnum.Reading) {
            updateScreen(StatusEnum.ReadingMenu);
        } else if (status == StatusEnum.ReadingMenu) {
            updateScreen(StatusEnum.Reading);
        } else if (status == StatusEnum.TextSelection) {
            // hide context menu on tap screen
            if(getEpubReader2() != null) {
                getEpubReader2().clearSelection();
            }
            hideTextSelectionBar();
        } else if (status == StatusEnum.Setting) {
            updateScreen(StatusEnum.Reading);
        } else if (status == StatusEnum.Search) {
            updateScreen(StatusEnum.Reading);
        }
    }

    private void openViewer(int viewType) {
        final String cfi = getLastReadingPosition();
        Fragment fragment;
        // viewType 1, or any webtoon content, opens the Sv2Fragment viewer. Only that path applies
        // the stored brightness here. Both viewers open at the last reading position.
        if (viewType == 1 || isWebtoonContent()) {
            fragment = Sv2Fragment.newInstance(bookPath, cfi);
            updateBrightness(ReaderKitSettingUtil.getScreenBrightness(), ReaderKitSettingUtil.useSystemScreenSetting());
        } else {
            fragment = EpubReaderFragment.newInstance(bookPath, cfi);
            ((EpubReaderFragment) fragment).setJumpEffect(true);
        }
        if (fragment != null) {
            // replace drops any viewer already in reading_view; getEpubReader2 finds the reader by
            // looking up this container.
            getSupportFragmentManager().beginTransaction()
                    .replace(ViewIds.reading_view, fragment)
                    .commit();
        }
    }

    /**
     * Replays an overlay action recorded by onToggleOverlayUx while paused: 2 hides the overlay, 3
     * shows it and 4 toggles it, then the slot resets to -1. It skips while still paused.
     */
    private synchronized void overlayDelayedExecution() {
        if(bookLoaded){
            LogAdapter.verbose(logTag, "[skip] overlayDelayedExecution");
            return;
        }
        LogAdapter.verbose(logTag, "overlayDelayedExecution");

        switch (lastPageIndex) {
            case 2:
                showOverlayUx(false);
                break;
            case 3:
                showOverlayUx(true);
                break;
            case 4:
                toggleOverlayUx(false);
                break;
        }
        lastPageIndex = -1;
    }

    static void setPrevBookAid(ReaderKitActivity lis, String value) {
            lis.prevBookAid = value;
    }

    /**
     * Enter starts a search only in the Search state; elsewhere false lets dispatchKeyEvent pass
     * the key on.
     */
    private boolean pushEnterKey() {
        if (status == StatusEnum.Search) {
            startSearch();
            return true;
        }
        return false;
    }

    static void setPrevBookId(ReaderKitActivity lis, String value) {
            lis.prevBookId = value;
    }

    static void setSearchResults(ReaderKitActivity lis, IEpubSearchResult[] value) {
            lis.searchResults = value;
    }

    /**
     * Looks for the next volume in this order: the series in the Book row, then the DB entry for
     * nextPaidContentAid, then a details page for nextBookAid or nextBookId, then a toast. A found
     * volume that is not downloaded triggers the download prompt; a downloaded one closes this
     * activity with result 15 and its bookPath. The return value only reports which branch ran,
     * for analytics.
     */
    private ReadNextResult readNext(){
        ReadNextResult nextBookResult = ReadNextResult.Ok;
        Book nextBook = book.getNextBookInSeries();

        if (nextBook == null && !nextPaidContentAid.isEmpty()) {
            LogAdapter.verbose(logTag, "No next book in series is found in entitlement. (mNextPaidContentAid= " + nextPaidContentAid + ")");
            // try to find the next book in the related series
            nextBook = BookDbOperation.getInstance().getBookByAid(nextPaidContentAid);
            if (nextBook != null) {
                LogAdapter.verbose(logTag, "Next book in related series is found in entitlement. (contentid= " + nextBook.getBookid() + ")");
            }
        }

        if(nextBook == null){
            ArrayList<Book> seriesBooks = book.getSeriesBooks();

            // An aid opens the details page directly. nextBookId goes through
            // launchReadNextOrPrevDetails, which cuts an aid out of a URL between "/item/" and
            // "?utm_source".
            if (!nextBookAid.isEmpty()) {
                launchReadNextOrPrevDetailsWithAidResId(nextBookAid, ResourceIds.STR_NEXT_BOOK);
                nextBookResult = ReadNextResult.ShowNextBookInfo;
            }
            else if (!nextBookId.isEmpty()) {
                launchReadNextOrPrevDetails(nextBookId, true);
                nextBookResult = ReadNextResult.ShowNextBookInfo;
            }
            // Nothing found. Display toast
            else if(seriesBooks.isEmpty()) {
                showToast(getString(ResourceIds.STR_MSG_NO_READNEXT), Toast.LENGTH_LONG);
                nextBookResult = ReadNextResult.NoBooksFound;
            }
            else{
                showToast(getString(ResourceIds.STR_MSG_LAST_BOOK), Toast.LENGTH_LONG);
                nextBookResult = ReadNextResult.LastBook;
            }
        }
        else{
            if(nextBook.isDownloaded() == false){
                nextBookResult = ReadNextResult.NeedToDownload;
                showBookDownloadDialog(getString(ResourceIds.STR_DOWNLOAD_NEXT), nextBook);
            }
            else{
                // The next volume's stored position is reset before its path is handed back in the
                // result.
                nextBook.resetCurrentPos();

                Intent intent = new Intent();
                intent.putExtra("bookPath", nextBook.getAbsolutePath(this));
                cleanupAndClose(15, intent);
            }
        }

        return nextBookResult;
    }

    /**
     * Mirror of readNext for the previous volume, without the paid-content lookup or a result
     * value; a downloaded previous volume closes with result 16 and its stored position is kept.
     */
    private void readPrev() {
        Book prevBook = book.getPrevBookInSeries();
        if(prevBook == null){
            ArrayList<Book> seriesBooks = book.getSeriesBooks();
            if (!prevBookAid.isEmpty()) {
                launchReadNextOrPrevDetailsWithAidResId(prevBookAid, ResourceIds.STR_PREV_BOOK);
            }
            else if (!prevBookId.isEmpty()) {
                launchReadNextOrPrevDetails(prevBookId, false);
            } else if(seriesBooks.isEmpty()) {
                showToast(getString(ResourceIds.STR_MSG_NO_READPREV), Toast.LENGTH_LONG);
            }
            else{
                showToast(getString(ResourceIds.STR_MSG_HEAD_BOOK), Toast.LENGTH_LONG);
            }
        }
        else{
            if(prevBook.isDownloaded() == false){
                showBookDownloadDialog(getString(ResourceIds.STR_DOWNLOAD_PREV), prevBook);
            }
            else{
                Intent intent = new Intent();
                intent.putExtra("bookPath", prevBook.getAbsolutePath(ClientConfigMgr.getAppContext()));
                cleanupAndClose(16, intent);
            }
        }
    }

    private void removeHighlight() {
        if(getEpubReader2() != null) {
            getEpubReader2().unsetHighlight();
        }
    }

    /**
     * Removes only a LoadingFragment found in loading_view; anything else there is left alone.
     */
    private synchronized void removeLoadingFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(ViewIds.loading_view);
        if(fragment instanceof LoadingFragment) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }
    }

    /**
     * Adds the loading fragment only when loading_view is empty, so repeated show calls do not
     * stack fragments.
     */
    private synchronized void replaceLoadingFragment() {
        if(getSupportFragmentManager().findFragmentById(ViewIds.loading_view) == null) {
            LoadingFragment fragment = LoadingFragment.newInstance(getString(ResourceIds.loading), loadingFlag);
            getSupportFragmentManager().beginTransaction()
                    .replace(ViewIds.loading_view, fragment)
                    .commit();
        }
    }

    /**
     * Any previous search operation is terminated before a new one is requested. The feature
     * arrives later in onInitialized, which then starts searching for selectedText.
     */
    private void requestSearchFeature() {
        if (getEpubReader2() != null) {
            if (searchFeature != null) {
                getEpubReader2().terminateSearchOperation(searchFeature);
            }
            getEpubReader2().requestSearchFeature(this);
        }
    }

    /**
     * First press turns the player sideways: its width and height take the decor's height and
     * width, for example a 1080x1920 decor gives width 1920 and height 1080, and it rotates 90
     * degrees in portrait or -90 in landscape. A second press restores the decor size and rotation
     * 0. The button's selected state follows.
     */
    private void rotatePlayerView(View v) {
        View player = (View) findViewById(ViewIds.video_view);
        ViewGroup.LayoutParams playerParam = player.getLayoutParams();
        int viewWidth = getWindow().getDecorView().getWidth();
        int viewHeight = getWindow().getDecorView().getHeight();
        if (player.getRotation() == 0) {
            v.setSelected(true);
            playerParam.height = viewWidth;
            playerParam.width = viewHeight;
            player.setLayoutParams(playerParam);
            Configuration config = getResources().getConfiguration();
            if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                player.setRotation(90);
            } else {
                player.setRotation(-90);
            }
        } else {
            v.setSelected(false);
            playerParam.height = viewHeight;
            playerParam.width = viewWidth;
            player.setLayoutParams(playerParam);
            player.setRotation(0);
        }
    }

    static void setSelectedText(ReaderKitActivity lis, String value) {
            lis.selectedText = value;
    }

    /**
     * Needs a non-blank selection; the selection becomes the query, and the toolbar is reset
     * before entering Search so that showSearchBar starts from the normal title layout. The search
     * itself begins when the requested feature arrives in onInitialized.
     */
    private void searchBook() {
        if(selectedText == null || StringUtils.trimUnicodeWhitespace(selectedText).length() <= 0)
        {
            showToast(getString(ResourceIds.STR_SELECT_TEXT_SEARCH_EMPTY_TEXT), Toast.LENGTH_SHORT);
            return;
        }
        if(searchView != null) {
            searchView.setQuery(selectedText);
        }
        if (getEpubReader2() != null) {
            if (analytics != null) {
                Bundle param = new Bundle();
                param.putString("source", "viewer_selectedtext");
                param.putString("contentId", book.getBookid());
                analytics.logEvent("search_text", param);
                LogAdapter.verbose(logTag, "FA event: search_text ("
                                + "source=" + param.getString("source") +")" );
            }
            getEpubReader2().clearSelection();
            setupNormalToolBar();
            updateScreen(StatusEnum.Search);
        }
    }

    /**
     * The selection is cleared first in every case. Non-blank text is cleaned for external use and
     * sent as a web-search intent; when no app handles the intent a toast replaces it, and the
     * analytics event is still logged.
     */
    private void searchGoogle() {
        if(getEpubReader2() != null) {
            getEpubReader2().clearSelection();
        }
        if (selectedText != null && StringUtils.trimUnicodeWhitespace(selectedText).length() > 0) {
            String sanitizedText = StringUtils.cleanForExternal(ReadingEnums.DocumentType.EPUB, selectedText);
            try {
                Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
                intent.putExtra(SearchManager.QUERY, sanitizedText);
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                showToast(getString(ResourceIds.STR_SELECT_TEXT_NO_SEARCH_APP), Toast.LENGTH_SHORT);
            }
            if (analytics != null) {
                Bundle param = new Bundle();
                param.putString("source", "viewer_selectedtext");
                param.putString("contentId", book.getBookid());
                analytics.logEvent("search_web", param);
                LogAdapter.verbose(logTag, "FA event: search_web ("
                        + "source=" + param.getString("source") +")");
            }
        }else {
            showToast(getString(ResourceIds.STR_SELECT_TEXT_SEARCH_EMPTY_TEXT), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Skips empty or excluded paths. A path missing from the DB is added using its last segment as
     * the title (for example "/a/b/c.epub" gives "c.epub") and then read back; the result reports
     * whether a Book is now loaded.
     */
    private boolean setBookObject() {
        if (!TextUtils.isEmpty(bookPath) && !SkipScanConfig.isExcludedPath(bookPath)) {
            // get book information from db
            book = BookDbOperation.getInstance().getBookByAbsolutePath(bookPath);
            if (book == null) {
                int pos = bookPath.lastIndexOf('/');
                String title = (pos < 0) ? bookPath: bookPath.substring(pos + 1);

                // book is created and stored in db
                BookUtils.addBookFromFileNameHelper2(ClientConfigMgr.getAppContext(), title, bookPath, true, null, null);

                // get book
                book = BookDbOperation.getInstance().getBookByAbsolutePath(bookPath);
            }
        }
        return (book != null);
    }

    /**
     * Applies the rendition orientation (1 landscape, 2 portrait, anything else automatic) and
     * then creates the orientation icon, sensor listener, search view, end bar and selection bar
     * in that order; later code assumes these views exist after onStart.
     */
    private void setLayout() {
        ReadingEnums.OrientationEnum orientationEnum = ReadingEnums.OrientationEnum.Auto;
        switch (currentPage) {
            case 1:
                orientationEnum = ReadingEnums.OrientationEnum.Landscape;
                break;
            case 2:
                orientationEnum = ReadingEnums.OrientationEnum.Portrait;
                break;
            case 0:
            default:
                orientationEnum = ReadingEnums.OrientationEnum.Auto;
                break;
        }
        ReaderKitOrientationUtil.setScreenOrientation(this, orientationEnum);
        initOrientationIcon();
        initOrientationSensor();
        initSearchView();
        initEndOfPublication();
        initTextSelection();
    }

    /**
     * Refreshes item state after showMenuItem: the lock is unchecked in multi-window mode, the
     * status-bar item follows its setting, and history back is enabled only with viewer history.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private void setMenuItemStatus() {
        showMenuItem();
        if (orientationLockItem != null) {
            if (isInMultiWindowMode()) {
                orientationLockItem.setChecked(false);
            } else if (ReaderKitOrientationUtil.isOrientationLock(this)) {
                orientationLockItem.setChecked(true);
            } else {
                orientationLockItem.setChecked(false);
            }
        }
        if (bookInfoItem != null) {
            bookInfoItem.setChecked(ReaderKitSettingUtil.isStatusBarShownAlways());
        }
        if (fifthMenuItem != null) {
            if (getEpubReader2() != null && getEpubReader2().hasHistory()) {
                fifthMenuItem.setEnabled(true);
            } else {
                fifthMenuItem.setEnabled(false);
            }
        }


        // For non-webtoon books hideableMenuItem9 and downloadItem were created in initMenuItem,
        // so this relies on the menu having been built; both are enabled only for purchased books
        // acquired by purchase.
        if (!isWebtoonContent()) {
            if (book.isIs_purchased() && "purchase".equals(book.getAccrual_method())) {
                hideableMenuItem9.setEnabled(true);
                downloadItem.setEnabled(true);
            } else {
                hideableMenuItem9.setEnabled(false);
                downloadItem.setEnabled(false);
            }
        }
    }

    /**
     * Removes the search view from the toolbar, restores the book title and author, shows the
     * items again and repaints the overlay background; the toolbar position is adjusted even when
     * there is no toolbar or book.
     */
    private void setupNormalToolBar() {
        if (toolbar != null && book != null) {
            if (searchView != null) {
                searchView.hideIME();
            }
            toolbar.removeView(searchView);
            toolbar.setTitle(book.getTitle());
            toolbar.setSubtitle(book.getAuthor());
            showMenuItem();
            toolbar.setBackground(new PaintDrawable(getResources().getColor(ColorResources.ColorBkgndReadingOverlay)));
        }
        adjustToolbarPosition();
    }

    /**
     * Fixed content uses the simple viewer type (1) unless the viewer_use_always_key preference is
     * set; everything else uses the general type (0). The choice is kept in pageSyncState.
     */
    private void setupReadingFragment() {
        if (readerApp != null) {
            // 0: general viewer, 1: simple viewer
            int selectedType = 0;
            if (isFixedContent() && !AppPreferencesIf.getInstance().getBoolValue("viewer_use_always_key")) {
                selectedType = 1;
            }
            openViewer(selectedType);
            pageSyncState = selectedType;
            LogAdapter.verbose(logTag, "setupReadingFragment / kind=" + ((selectedType == 0)?"General viewer":"Simple viewer"));
        }
    }

    /**
     * Setup the top toolbar.
     */
    private void setupToolbar() {
        // The toolbar becomes the support action bar, so onCreateOptionsMenu and the home button
        // go through it.
        toolbar = findViewById(ViewIds.toolBar);
        if (toolbar != null) {
            toolbar.setTitle(book != null ? book.getTitle() : "");
            toolbar.setSubtitle(book != null ? book.getAuthor() : "");
            LargeScreenHelper.initToolbar(this, toolbar);
            setSupportActionBar(toolbar);
        }
    }

    /**
     * Shares a formatted title and author, plus the book's web detail link on a new line when
     * there is one, through a chooser. A null book does nothing.
     */
    private void shareBook(Book book) {
        if (book == null) {
            return;
        }
        String message = String.format(getString(ResourceIds.STR_SHARE_DEFAULT_MESSAGE_FORMAT),
                book.getTitle(),
                book.getAuthor());
        String subject = getString(ResourceIds.STR_READER_APPNAME);
        String Web_detail = book.getWeb_detail();
        String url = null;

        if (!TextUtils.isEmpty(Web_detail)) {
            Uri web_uri = Uri.parse(Web_detail);
            url = web_uri.buildUpon().path(web_uri.getPath()).build().toString();
        }
        if (url != null) {
            message += "\n" + url;
        }

        LogAdapter.verbose(logTag, "shareOther: message: " + message + ", subject: " + subject + ", link: " + url);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(Intent.createChooser(intent, getString(ResourceIds.STR_SHARE_DIALOG_TITLE)));
    }

    /**
     * Acts only when hasActionMenuView allows it and the view exists in the layout; each call also
     * refreshes the item states.
     */
    private void showActionMenuView(int status) {
        if (hasActionMenuView() && actionMenuView != null) {
            actionMenuView.setVisibility(status);
            setMenuItemStatus();
        }
    }

    /**
     * Not cancelable, so the user must pick yes (download) or no (dismiss).
     */
    private void showBookDownloadDialog(String msg, final Book book) {
        new AlertDialog.Builder(this)
                .setIcon(IconProvider.getAlertIcon(this))
                .setTitle(getString(ResourceIds.STR_DOWNLOAD_CONFIRM))
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(ResourceIds.STR_YES, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        downloadBook(book);
                    }
                })
                .setNegativeButton(ResourceIds.STR_NO, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * bookInfoShown lets onResume skip the orientation icon after returning from the info screen
     * while the lock is on.
     */
    private void showBookInfo() {
        if (analytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString("source", "viewer");
            bundle.putString("contentId", book.getBookid());
            analytics.logEvent("show_bookinfo", bundle);
            LogAdapter.verbose(logTag, "FA event: show_bookinfo (source=viewer)");
        }

        bookInfoShown = true;
        ItemDetailsFragment.showBookInfo(this, book.getPrimaryKey(), "Reading View");
    }

    /**
     * Not cancelable, and OK finishes the activity, so a book that cannot open never stays on
     * screen.
     */
    private void showCannotOpenDialog(int res) {
        final Activity activity = this;
        new AlertDialog.Builder(this)
                .setIcon(IconProvider.getAlertIcon(this))
                .setMessage(res)
                .setCancelable(false)
                .setPositiveButton(ResourceIds.STR_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        activity.finish();
                    }
                })
                .show();
    }

    /**
     * The view is made VISIBLE before the fade-in starts, and the analytics event fires only when
     * it was not already visible.
     */
    private void showEndOfPublication() {
        if (endOfPublicationView != null && endOfPublicationView.getVisibility() != View.VISIBLE) {
            endOfPublicationView.setVisibility(View.VISIBLE);
            endOfPublicationView.startAnimation(fadeInAnimation);
            if (analytics != null) {
                Bundle bundle = new Bundle();
                bundle.putString("source", "viewer");
                analytics.logEvent("show_lastpage_menu", bundle);
                LogAdapter.verbose(logTag, "FA event: show_lastpage_menu (source=viewer)");
            }
            endOfPublicationShown = false;
        }
    }

    /**
     * Help opens the reading tutorial each time, while showTutorial opens it only once per
     * install.
     */
    private void showHelp() {
        if (analytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString("source", "viewer");
            analytics.logEvent("show_help", bundle);
            LogAdapter.verbose(logTag, "FA event: show_help (source=viewer)");
        }

        Intent intent = new Intent(this, TutorialActivity.class);
        intent.putExtra("tutorial.type", "reading");
        startActivity(intent);
    }

    /**
     * Does nothing without a Book, since finishIfReadingObjectsIsInvalid schedules a quit. Search
     * is shown only for reflow content, and the orientation lock is disabled in multi-window mode
     * and otherwise shown only when the book has no rendition orientation.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private void showMenuItem() {
        if (finishIfReadingObjectsIsInvalid()) {
            return;
        }

        if (autoRotate) {
            if (firstMenuItem != null)
                firstMenuItem.setVisible(true);
            if (secondMenuItem != null)
                secondMenuItem.setVisible(true);
            if (hideableMenuItem3 != null) {
                if (contentType == 0) {
                    hideableMenuItem3.setVisible(true);
                } else {
                    hideableMenuItem3.setVisible(false);
                }
            }
            if (orientationLockItem != null) {
                if (isInMultiWindowMode()) {
                    orientationLockItem.setEnabled(false);
                } else {
                    orientationLockItem.setEnabled(true);
                    if (currentPage == 0) {
                        orientationLockItem.setVisible(true);
                    } else {
                        orientationLockItem.setVisible(false);
                    }
                }
            }
            if (bookInfoItem != null)
                bookInfoItem.setVisible(true);
            if (fifthMenuItem != null) {
                fifthMenuItem.setVisible(true);
            }
            if (bookInfoMenuItem != null) {
                bookInfoMenuItem.setVisible(true);
            }
            if (fifthMenuItem2 != null) {
                fifthMenuItem2.setVisible(true);
            }
            if (hideableMenuItem9 != null) {
                hideableMenuItem9.setVisible(true);
            }
            if (downloadItem != null) {
                downloadItem.setVisible(true);
            }
        }
    }

    /**
     * Show position sync dialog.
     */
    private void showPositionSyncDialog(Object[] args, final byte[] output) {
        final ReaderKitActivity activity = this;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(IconProvider.getAlertIcon(activity))
                .setTitle(ResourceIds.STR_SYNC_TO_LAST_POSITION)
                .setMessage(activity.getString(ResourceIds.STR_MSG_POSITION_SYNC, args[0], args[1]))
                .setCancelable(false)
                .setPositiveButton(ResourceIds.STR_YES, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String positionStr = callGetPositionString(activity, output);
                        callJumpToCfi(activity, positionStr);
                    }
                })
                .setNegativeButton(ResourceIds.STR_NO, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });
        builder.create().show();
    }

    /**
     * Replaces the toolbar's title and items with the search view and shows the result panel;
     * LargeScreenHelper is told that the search bar is visible.
     */
    private void showSearchBar() {
        if (toolbar != null) {
            hideMenuItem();
            toolbar.setTitle(null);
            toolbar.setSubtitle(null);
            toolbar.addView(searchView);
            toolbar.setVisibility(View.VISIBLE);
            showSearchView();
        }

        if (searchResultPanel != null) {
            searchResultPanel.adjustViewSize(this);
        }
        LargeScreenHelper.setSearchBarVisible(this, true);
    }

    /**
     * Requests a fresh search feature every time; the panel is faded in and the system bars are
     * requested visible only when the panel was not already visible.
     */
    private void showSearchView() {
        requestSearchFeature();
        if (searchPanelView != null) {
            if (searchPanelView.getVisibility() != View.VISIBLE) {
                if (systemUiController != null) {
                    systemUiController.showSystemBars(true);
                }
                searchPanelView.setVisibility(View.VISIBLE);
                if (fadeInAnimation2 != null) {
                    searchPanelView.startAnimation(fadeInAnimation2);
                }
            }
        }
    }

    /**
     * Centres the bar horizontally on the touch point and places it above the point, leaving 80 dp
     * plus a 4 px gap, then clamps it inside reading_view. For example density 2 gives 160 px; a
     * 200x100 bar at (500, 600) lands at x = 500 - 102 = 398 and y = 600 - 264 = 336. isMarker
     * shows Add highlight and otherwise Remove highlight.
     */
    private void showTextSelectionBar(PointF center, boolean isMarker) {
        if (textSelectionBar != null) {
            textSelectionBar.setShowAddHighlight(isMarker);
            textSelectionBar.setShowRemoveHighlight(!isMarker);
            textSelectionBar.requestLayout();
        }

        View v = findViewById(ViewIds.reading_view);
        final int gapFromTouch = 4;
        final int barHeight = (int) (80 * getResources().getDisplayMetrics().density);

        float x = (center.x + center.x) / 2 - ((textSelectionBar.getWidth() + gapFromTouch) / 2f);
        float y = (int) center.y - (textSelectionBar.getHeight() + barHeight + gapFromTouch);

        if ((x + textSelectionBar.getWidth() + gapFromTouch) > v.getRight()) {
            x = v.getRight() - (textSelectionBar.getWidth() + gapFromTouch);
        }

        if (x < 0) {
            x = 0f;
        }

        if (y + (barHeight + textSelectionBar.getHeight()) > v.getBottom()) {
            y = v.getBottom() - (barHeight + textSelectionBar.getHeight());
        }

        if (y < 0) {
            y = 0;
        }

        if (readingMenuView != null) {
            readingMenuView.setPadding((int) x, (int) y, 0, 0);
            readingMenuView.setVisibility(View.VISIBLE);
        }

        // Selection closes the reading menu so that the bar is not shown over the toolbar.
        if (status == StatusEnum.ReadingMenu) {
            hideReadingMenu();
        }

        updateScreen(StatusEnum.TextSelection);
    }

    /**
     * Cancels the previous toast so that only one is on screen, and offsets it from the bottom by
     * a value converted by RenderUtils.convertDPI from 144 in portrait or 96 in landscape, using
     * the default density and the screen's vertical dpi.
     */
    private void showToast(String msg, int duration) {
        if (toast != null) toast.cancel();
        toast = Toast.makeText(getApplicationContext(), msg, duration);

        int val;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            val = Math.round(RenderUtils.convertDPI(144f, DisplayMetrics.DENSITY_DEFAULT, (int) displayMetrics.ydpi));
        } else {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            val = Math.round(RenderUtils.convertDPI(96f, DisplayMetrics.DENSITY_DEFAULT, (int) displayMetrics.ydpi));
        }
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, val);
        toast.show();
    }

    /**
     * The ShownReadingTutorial flag is set before the tutorial starts, so it opens at most once
     * per install.
     */
    private void showTutorial() {
        boolean shown = AppPreferencesIf.getInstance().getBoolValue("ShownReadingTutorial", false);
        if (!shown) {
            AppPreferencesIf.getInstance().setBoolValue("ShownReadingTutorial", true);
            Intent intent = new Intent(this, TutorialActivity.class);
            intent.putExtra("tutorial.type", "reading");
            startActivity(intent);
        }
    }

    /**
     * All fragment changes go into one transaction committed at the end. The settings panel uses
     * the simple viewer's type (1) under the same rule as setupReadingFragment; only the general
     * type calls beginSettings on the viewer, and any overlay in utility_view is removed before
     * settings appear.
     */
    private void showUtilityFragment(UtilityState status) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (status == UtilityState.READING_MENU) {
            Fragment fragment = OverlayFragment.newInstance();
            showActionMenuView(View.VISIBLE);
            systemUiController.showSystemBars(true);
            ft.replace(ViewIds.utility_view, fragment);
        } else if (status == UtilityState.SETTING_PANEL) {
            SettingsFragment fragment;
            if (isFixedContent() && !AppPreferencesIf.getInstance().getBoolValue("viewer_use_always_key")) {
                fragment = SettingsFragment.newInstance(bookPath, 1);
            } else {
                fragment = SettingsFragment.newInstance(bookPath, 0);
                if (getEpubReader2() != null)
                    getEpubReader2().beginSettings(fragment);
            }
            systemUiController.hideSystemBars(true);
            showActionMenuView(View.GONE);
            Fragment preFragment = getSupportFragmentManager().findFragmentById(ViewIds.utility_view);
            if (preFragment != null) {
                ft.remove(preFragment);
            }
            ft.replace(ViewIds.settingsFragment, fragment);
        } else if (status == UtilityState.FAKE_TOUCH) {
            Fragment fragment = FakeTouchFragment.newInstance();
            systemUiController.showSystemBars(true);
            showActionMenuView(View.GONE);
            ft.replace(ViewIds.utility_view, fragment);
        }
        ft.commit();
    }

    /**
     * Shown once, and only for fixed content opened in the simple viewer; the flag is stored
     * before the dialog appears.
     */
    private void showViewerUpdateInfo() {
        boolean shown = AppPreferencesIf.getInstance().getBoolValue("ShownUpdateInfo", false);
        if (!shown && isFixedContent() && !AppPreferencesIf.getInstance().getBoolValue("viewer_use_always_key")) {
            AppPreferencesIf.getInstance().setBoolValue("ShownUpdateInfo", true);
            AlertDialog dialog =
                    new AlertDialog.Builder(this)
                            .setTitle(ResourceIds.STR_VIEWER_UPDATE_NOTICE)
                            .setMessage(ResourceIds.STR_VIEWER_UPDATE_NOTICE_DESC)
                            .setPositiveButton(ResourceIds.STR_OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    dialog.dismiss();
                                }
                            })
                            .create();
            dialog.show();
        }
    }

    /**
     * Suppressed in Search and while the icon is already visible. Each show uses one of the
     * lastPosition2 counts, updates the image and schedules hideAnimation 2000 ms later if the
     * icon is still visible then.
     */
    private void startOrientationIconAnimation() {
        if (status == StatusEnum.Search)
            return;

        if (orientationIconLayout != null && orientationIconLayout.getVisibility() != View.VISIBLE) {
            if (lastPosition2 > 0) {
                lastPosition2--;
                updateOrientationIconImage();
                visibleOrientationIconLayout();
                messageHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (accessOrientationIconLayout(ReaderKitActivity.this) != null && accessOrientationIconLayout(ReaderKitActivity.this).getVisibility() == View.VISIBLE) {
                            accessOrientationIconLayout(ReaderKitActivity.this).startAnimation(hideAnimation);
                        }
                    }
                }, 2000);
            }
        }
    }

    /**
     * Start position sync task.
     */
    private void startPositionSyncTask() {
        // Needs network. The activity is registered with ClientConfigMgr before the sync starts,
        // and SyncPagePositionTask checks the network again itself.
        if (!Network.isNetworkConnected(this.getApplicationContext())) {
            return;
        }
        ClientConfigMgr.getInstance().setBookReadingActContext(ReaderKitActivity.this);
        new SyncPagePositionTask().startSync();
    }

    /**
     * The query comes from the search view into selectedText; a blank query shows a toast and
     * starts nothing.
     */
    private void startSearch() {
        selectedText = searchView.getQuery();
        if (selectedText == null || StringUtils.trimUnicodeWhitespace(selectedText).length() <= 0) {
            // show message
            showToast(getString(ResourceIds.STR_SEARCH_EMPTY_TEXT), Toast.LENGTH_SHORT);
            return;
        }

        // hide keyboard
        if (searchView != null) {
            searchView.hideIME();
        }

        if (searchResultPanel != null && selectedText != null && !selectedText.isEmpty()) {
            searchResultPanel.startSearch(selectedText);
        }
    }

    private void stopMediaPlay() {
        IEpubReader2 reader2 = getEpubReader2();
        if (reader2 != null)
            reader2.stopAllSounds();
    }

    /**
     * Removes exactly one trailing zero byte; null, empty arrays and arrays without a trailing
     * zero are returned as they are. For example {'x',0,0} becomes {'x',0}.
     */
    private byte[] stripNullTerminator(byte[] position) {
        if (position == null) {
            return null;
        } else if (position.length == 0) {
            return position;
        } else if (position[position.length - 1] != 0x00) {
            return position;
        } else {
            byte[] temp = new byte[position.length - 1];
            System.arraycopy(position, 0, temp, 0, temp.length);
            return temp;
        }
    }

    private void updateBrightness(final float brightness, boolean isSystem) {
        final WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // -1 is WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, which hands brightness back
        // to the system setting.
        layoutParams.screenBrightness = isSystem ? -1F : brightness;
        getWindow().setAttributes(layoutParams);
    }

    /**
     * The end bar applies only to purchase or sample books while no media is playing. Non-webtoon
     * books use the viewer's last-page flag; webtoon books use the page-down flick passed in.
     * Showing it also saves the current position without an image.
     */
    private void updateEndOfPublicationVisibility(boolean isPageDownFlick) {
        if (book == null) {
            return;
        }
        final String action = book.getAccrual_method();
        boolean isPurchase = ("purchase".equals(action) || "sample".equals(action));
        boolean flag1 = !isWebtoonContent() ?
                isLastPage() :
                isPageDownFlick;

        if (flag1 && isPurchase && !isMediaPlaying()) {
            if (!endOfPublicationShown) {
                showEndOfPublication();
                saveLastReadingPosition(null, lastPosition, null);
            }
        } else {
            hideEndOfPublication();
        }
    }

    /**
     * A fixed rendition orientation decides the locked icon first; then the saved orientation
     * setting; with neither, the device orientation picks an unlocked icon.
     */
    private void updateOrientationIconImage() {
        if (orientationIconImage == null) {
            return;
        }
        ScreenOrientationEnum orientation = ReaderKitOrientationUtil.getOrientationSetting(this);
        if (currentPage == 1) {
            orientationIconImage.setImageResource(DrawableIds.cm_ic_lock_locked_l_dark);
        } else if (currentPage == 2) {
            orientationIconImage.setImageResource(DrawableIds.cm_ic_lock_locked_p_dark);
        } else if (orientation == ScreenOrientationEnum.LandscapeReverse || orientation == ScreenOrientationEnum.Landscape) {
            orientationIconImage.setImageResource(DrawableIds.cm_ic_lock_locked_l_dark);
        } else if (orientation == ScreenOrientationEnum.PortraitReverse || orientation == ScreenOrientationEnum.Portrait) {
            orientationIconImage.setImageResource(DrawableIds.cm_ic_lock_locked_p_dark);
        } else {
            ScreenOrientationEnum deviceOrientation = ReaderKitOrientationUtil.getScreenOrientation(this);
            if (deviceOrientation == ScreenOrientationEnum.LandscapeReverse || deviceOrientation == ScreenOrientationEnum.Landscape) {
                orientationIconImage.setImageResource(DrawableIds.cm_ic_lock_unlocked_l_dark);
            } else if (deviceOrientation == ScreenOrientationEnum.PortraitReverse || deviceOrientation == ScreenOrientationEnum.Portrait) {
                orientationIconImage.setImageResource(DrawableIds.cm_ic_lock_unlocked_p_dark);
            }
        }
    }

    /**
     * The only place that changes status. Settings are refused during loading, a repeated target
     * does nothing, and leaving Search tears down the search view first. status is assigned before
     * the branch runs, so helpers such as visibleOrientationIconImage already see the new state.
     */
    private void updateScreen(StatusEnum target) {
        if (isSelectionBarVisible && target == StatusEnum.Setting) {
            LogAdapter.verbose(logTag, "do not show setting screen during page loading");
            return;
        }
        if (status == target) {
            return;
        }
        if (status == StatusEnum.Search) {
            hideSearchView();
        }
        status = target;
        if (status == StatusEnum.Reading || status == StatusEnum.TextSelection) {
            hideReadingMenu();
            hideUtilityFragment();
        } else if (status == StatusEnum.ReadingMenu) {
            showReadingMenu();
            showUtilityFragment(UtilityState.READING_MENU);
        } else if (status == StatusEnum.Setting) {
            hideReadingMenu();
            showUtilityFragment(UtilityState.SETTING_PANEL);
        } else if (status == StatusEnum.Search) {
            hideReadingMenu();
            showSearchBar();
        }
    }

    /**
     * The icon image is not shown during Search.
     */
    private void visibleOrientationIconImage() {
        if (orientationIconLayout != null && status != StatusEnum.Search) {
            orientationIconImage.setVisibility(View.VISIBLE);
        }
    }

    private void visibleOrientationIconLayout() {
        if (orientationIconLayout != null && status != StatusEnum.Search) {
            orientationIconLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * In Reading, volume up, D-pad up and the backward D-pad key (right for right-to-left books,
     * left otherwise) turn back a page on key-up when the setting allows and no video is visible,
     * and otherwise raise the volume; the forward keys mirror this. Both key-down and key-up are
     * consumed. In Setting every key is consumed and back dismisses the settings.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        if (status == StatusEnum.Reading) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_DPAD_UP
                    || (lastOrientation == 1
                    && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                    || (lastOrientation == 0
                    && keyCode == KeyEvent.KEYCODE_DPAD_LEFT)) {
                if (action == KeyEvent.ACTION_UP) {
                    IEpubSetting epubSetting = getEpubSetting();
                    if (epubSetting != null
                            && epubSetting.getTurnByVolumeKey()
                            && !isMovieViewVisible()) {
                        if (getEpubReader2() != null) {
                            getEpubReader2().prevPage();
                        }
                    } else {
                        if (readerApp != null) {
                            readerApp.setVolume(true);
                        }
                    }
                }
                return true; // consumed
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                    || (lastOrientation == 0
                    && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
                    || (lastOrientation == 1
                    && keyCode == KeyEvent.KEYCODE_DPAD_LEFT)) {
                if (action == KeyEvent.ACTION_UP) {
                    IEpubSetting epubSetting = getEpubSetting();
                    if (epubSetting != null
                            && epubSetting.getTurnByVolumeKey()
                            && !isMovieViewVisible()) {
                        if (getEpubReader2() != null) {
                            getEpubReader2().nextPage();
                        }
                    } else {
                        if (readerApp != null) {
                            readerApp.setVolume(false);
                        }
                    }
                }
                return true; // consumed
            }
        } else if (status == StatusEnum.Setting) {
            if (action == KeyEvent.ACTION_UP) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    Fragment fragment = getSupportFragmentManager().findFragmentById(ViewIds.settingsFragment);
                    if (fragment instanceof SettingsFragment) {
                        ((SettingsFragment) fragment).dismiss();
                    }
                }
            }
            return true;
        }

        // Records the key pressed last; back resets it to 0.
        if (action == KeyEvent.ACTION_DOWN) {
            KeyCodeStatus.setKeyCode(keyCode);
        }
        // Back and Enter act on key-up only; their key-down events are consumed so the framework
        // does not act on them too.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (action != KeyEvent.ACTION_UP) {
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                KeyCodeStatus.setKeyCode(0);
                return pushBackKey();
            }
        } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
            if (action != KeyEvent.ACTION_UP) {
                return true;
            }
            if (pushEnterKey()) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Each new touch keeps the screen on and hides the orientation icon. In Search, with the
     * result panel hidden, a touch outside the search view returns to Reading when the
     * page-transition setting is 2; the event is still passed on either way.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            keepTurnOn();
            invisibleOrientationIconLayout();
        }

        if (status == StatusEnum.Search) {
            if (searchResultPanel.getVisibility() != View.VISIBLE) {
                Rect toolBarRect = new Rect();
                searchView.getHitRect(toolBarRect);

                int x = (int) (ev.getX());
                int y = (int) (ev.getY());

                if (!toolBarRect.contains(x, y)) {
                    IEpubSetting epubSetting = getEpubSetting();
                    if (epubSetting != null
                            && epubSetting.getPageTransition() == 2) {
                        updateScreen(StatusEnum.Reading);
                    }
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public int getActiveTime() {
        // Seconds since loading first finished, 0 before then; for example startTime 10,000 ms ago
        // gives 10.
        return startTime == 0 ? 0 : (int) ((System.currentTimeMillis() - startTime) / 1000);
    }

    public Book getBook() {
        return book;
    }

    @Override
    public String getContentId() {
        return book != null ? book.getBookid() : null;
    }

    @Override
    public IEpubPageInfo getCurrentPageInfo() {
        return pageInfo;
    }

    @Override
    public IDebugMonitor getDebugMonitor() {
        return null;
    }

    /**
     * The viewer is whatever fragment occupies reading_view, when it implements IEpubReader2; null
     * before the fragment is attached.
     */
    @Override
    public IEpubReader2 getEpubReader2() {
        Fragment f = getSupportFragmentManager().findFragmentById(ViewIds.reading_view);
        return f instanceof IEpubReader2 ? ((IEpubReader2) f) : null;
    }

    /**
     * Chooses the landscape or portrait image path by the current screen orientation and decodes
     * it up to the last zero byte.
     */
    @Override
    public String getLastImagePath() {
        if (book == null) {
            return null;
        }
        ScreenOrientationEnum orientation = ReaderKitOrientationUtil.getScreenOrientation(this);
        byte[] lastImageBinary;
        if (orientation == ScreenOrientationEnum.Landscape || orientation == ScreenOrientationEnum.LandscapeReverse) {
            lastImageBinary = book.getLastImagePath_l();
        } else {
            lastImageBinary = book.getLastImagePath_p();
        }
        return lastImageBinary != null ? getPositionString(lastImageBinary) : null;
    }

    @Override
    public String getLastReadingPosition() {
        if (book == null) return null;

        byte[] lastPosition = book.getCurrent_pos();
        return lastPosition != null ? getPositionString(lastPosition) : null;
    }

    @Override
    public Bitmap getLoadingImage() {
        return loadingImage;
    }

    @Override
    public String getMediaStatusData() {
        if (book == null) return null;
        byte[] mediaStatus = book.getMediaStatus();
        return mediaStatus != null ? getPositionString(mediaStatus) : null;
    }

    @Override
    public IMessageView getMessageView() {
        return null;
    }

    /**
     * Page numbers are 1-based and -1 means the current page. A cached "<name>_tb_<page>.jpeg" in
     * the app-private imageDir is decoded when present; otherwise the viewer renders page - 1 at
     * the view size times scale, and the result is written back as JPEG quality 90. For example
     * "book.epub", page 5 and scale 0.25 on a 1000x1600 view gives "book_tb_5.jpeg", rendered at
     * height 400 and width 250.
     */
    public Bitmap getPageThumbnail(int page, float scale) {
        // Use disk cache
        Bitmap result = null;
        {
            // Get base filename
            File file = new File(bookPath);
            String filename = file.getName(); // With suffix
            // Get rid of suffix if needed
            int dotIndex = filename.lastIndexOf('.');
            if (dotIndex > 0) {
                filename = filename.substring(0, dotIndex);
            }

            if (page == -1) {
                if (pageInfo != null) {
                    page = pageInfo.getCurrentPageNumber();
                }
            }

            File directory = new ContextWrapper(getApplicationContext())
                    .getDir("imageDir", Context.MODE_PRIVATE);
            filename += "_tb_" + page + ".jpeg";
            File thumnailFile = new File(directory, filename);
            if (thumnailFile.exists()) {
                // If the file exists, read data
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(thumnailFile);
                    result = BitmapFactory.decodeStream(fis);
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    try {
                        if (fis != null)
                            fis.close();
                    } catch (IOException ex) {
                        // No handling.
                    }
                }
                return result;
            } else {
                // Generate thumbnail image
                Fragment f = getSupportFragmentManager().findFragmentById(ViewIds.reading_view);
                IEpubReader2 reader = null;
                if (f instanceof EpubReaderFragment) {
                    reader = (IEpubReader2) f;
                } else if (f instanceof Sv2Fragment) {
                    reader = (IEpubReader2) f;
                } else if (f instanceof Sv2Fragment) {
                    reader = (IEpubReader2) f;
                } else {
                    // Nothing to do.
                    return null;
                }

                // A viewer without a laid-out view cannot be measured, so no thumbnail is
                // produced.
                if (f.getView() == null) {
                    return null;
                }
                int measuredHeight = (int) (f.getView().getHeight() * scale);
                int measuredWidth = (int) (f.getView().getWidth() * scale);
                result = reader.getThumbnailImage(page - 1, measuredHeight,
                        measuredWidth);
                if (result != null) {
                    // Write to File.
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(thumnailFile, false);
                        result.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                        fos.flush();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        try {
                            if (fos != null)
                                fos.close();
                        } catch (IOException ex) {
                            // No handling.
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public int getTotalPageCounts() {
        return totalPageCount;
    }

    /**
     * Hides the keyboard, toolbar and system bars, then brings the orientation icon image back
     * outside Search.
     */
    public void hideReadingMenu() {
        if (searchView != null) {
            searchView.hideIME();
        }
        if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }
        if (systemUiController != null) {
            systemUiController.hideSystemBars(true);
        }
        visibleOrientationIconImage();
    }

    @Override
    public boolean isFixedContent() {
        return contentType == 1;
    }

    @Override
    public boolean isGeneralViewer() {
        return pageSyncState == 0;
    }

    public boolean isLastPage() {
        if (getSupportFragmentManager() != null) {
            IEpubPageInfo pageInfo = getCurrentPageInfo();

            if (pageInfo != null) {
                return pageInfo.isLastPage();
            }
        }

        return false;
    }

    /**
     * Same purchase-or-sample and no-media rule as the end bar, without the last-page test.
     */
    public boolean isOverScrollingAllowed() {
        if (book == null) {
            return false;
        }
        final String action = book.getAccrual_method();
        boolean isPurchase = ("purchase".equals(action) || "sample".equals(action));

        return isPurchase && !isMediaPlaying();
    }

    public boolean isPageJumpObserved() {
        return pageJumpObserved;
    }

    @Override
    public boolean isTimeLimitedContent() {
        return !TextUtils.isEmpty(book.getReadingPeriod_end());
    }

    @Override
    public boolean isWebtoonContent() {
        return pageRestoreNeeded;
    }

    /**
     * Cuts the aid out of the URL between "/item/" and "?utm_source"; for example
     * ".../item/ABC?utm_source=x" gives "ABC". Both markers are required.
     */
    public void launchReadNextOrPrevDetails(String readingEndBannerUrl, boolean isReadNextBook) {
        if (!Network.isNetworkConnected(this)) {
            ToastHelper.showToast(this, getString(ResourceIds.STR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG);
            return;
        }

        int indexOfStartEmbeddedAidQuery = readingEndBannerUrl.indexOf("/item/");
        int indexOfEndEmbeddedAidQuery = readingEndBannerUrl.indexOf("?utm_source");
        String aid = readingEndBannerUrl.substring(indexOfStartEmbeddedAidQuery + "/item/".length(), indexOfEndEmbeddedAidQuery);

        launchReadNextOrPrevDetailsWithAidResId(aid, isReadNextBook ? ResourceIds.STR_NEXT_BOOK : ResourceIds.STR_PREV_BOOK);
    }

    /**
     * A positive aidResId marks a next/previous request with its title resource; 0 marks a tapped
     * external store link. Offline shows a toast and an empty aid does nothing.
     */
    public void launchReadNextOrPrevDetailsWithAidResId(String aid, int aidResId) {
        if (!Network.isNetworkConnected(this)) {
            ToastHelper.showToast(this, getString(ResourceIds.STR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG);
            return;
        }

        if (TextUtils.isEmpty(aid)) {
            return;
        }

        Intent readNextOrReadPrevIntent = new Intent(getApplicationContext(), ReadNextOrReadPrevDetailsActivity.class)
                .putExtra("intentFrom", "ViewerReadNextPrev")
                .putExtra("AID", aid);

        if (aidResId > 0) {
            readNextOrReadPrevIntent.putExtra("TitleTag", aidResId);
            readNextOrReadPrevIntent.putExtra("Source", "viewer_nextprev");
        } else {
            readNextOrReadPrevIntent.putExtra("Source", "viewer_extlink");
        }
        startActivity(readNextOrReadPrevIntent);
    }

    /**
     * Reads the raw path bytes without stopping at a zero byte. The image is used once: after
     * decoding, the file is deleted and the Book's last-image data cleared, whether or not
     * decoding worked.
     */
    @Override
    public Bitmap loadSavedPageScreenImage() {
        if (book == null) {
            return null;
        }
        ReadingEnums.ScreenOrientationEnum screenOrientation = ReaderKitOrientationUtil.getScreenOrientation(this);
        byte[] imagePathBytes;
        if (screenOrientation != ReadingEnums.ScreenOrientationEnum.Landscape
                && screenOrientation != ReadingEnums.ScreenOrientationEnum.LandscapeReverse) {
            imagePathBytes = book.getLastImagePath_p();
        } else {
            imagePathBytes = book.getLastImagePath_l();
        }
        String imagePath = null;
        if (imagePathBytes != null) {
            imagePath = new String(imagePathBytes, 0, imagePathBytes.length, StandardCharsets.UTF_8);
        }

        Bitmap bitmap = null;
        if (imagePath != null) {
            File imageFile = new File(imagePath);
            if (imageFile.exists()) {
                FileInputStream stream = null;
                try {
                    stream = new FileInputStream(imageFile);
                    bitmap = BitmapFactory.decodeStream(stream);
                } catch (Exception e) {
                    // the saved image could not be read
                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                        }
                    }
                }
                // the saved image is used only once
                try {
                    imageFile.delete();
                } catch (Exception e) {
                }
                book.clearLastImage();
            }
        }
        return bitmap;
    }

    @Override
    public void onAddBookMark() {
        // Duration 0 is Toast.LENGTH_SHORT.
        showToast(getString(ResourceIds.STR_MSG_BOOKMARK_ADDED), 0);
        if (analytics != null) {
            Bundle params = new Bundle();
            params.putString("contentId", book.getBookid());
            params.putString("type", "bookmark");
            analytics.logEvent("add_bookmark", params);
            LogAdapter.verbose(logTag, "FA event: add_bookmark (type=bookmark)");
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Bars are hidden again once the window is attached, overriding anything the system showed
        // during creation.
        if (systemUiController != null)  {
            systemUiController.hideSystemBars(true);
        }
    }

    /**
     * Only fixed content keeps thumbnails, so only then is the bookmark mark in the cache updated
     * and a visible overlay told to redraw that item.
     */
    @Override
    public void onBookmarkUpdate(int pageIndex, boolean addedOnThisPage) {
        if (isFixedContent()) {
            ThumbnailCache.getInstance().updateBookmark(pageIndex, addedOnThisPage);
            OverlayFragment overlayFragment = checkOverlayFragment();
            if (overlayFragment != null) {
                if (overlayFragment.isVisible()) {
                    overlayFragment.notifyThumbnailItemChange(pageIndex);
                }
            }
        }
    }

    @Override
    public void onChangeBookmarkState(int pageIndex, boolean addedOnThisPage) {
    }

    /**
     * Search callbacks can come from another thread, so the panel update is posted to the UI
     * thread.
     */
    @Override
    public void onCompleted(ISearchFeature searchFeature, final int count) {
        // Completed searching
        if(searchResultPanel != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    accessSearchResultPanel(ReaderKitActivity.this).completeSearching(count);
                }
            });
        }
    }

    /**
     * Any utility panel is closed on configuration changes, and the stored brightness is applied
     * again.
     */
    @Override
    public void onConfigurationChanged(final Configuration configuration) {
        super.onConfigurationChanged(configuration);
        hideUtilityFragment();
        boolean isSystemSetting = ReaderKitSettingUtil.useSystemScreenSetting();
        updateBrightness(ReaderKitSettingUtil.getScreenBrightness(), isSystemSetting);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Onward, each step depends on the one before: the content path, then the metadata, then
        // the Book, then the viewer fragment; a missing path or Book schedules a quit and leaves
        // the rest unbuilt.
        analytics = FirebaseAnalytics.getInstance(this);
        super.onCreate(savedInstanceState);

        ReaderApp app = ReaderApp.getInstance();
        // In case the app was killed by the system.
        if (null!=app && !app.isInitialized()) {
            LogAdapter.debug(logTag, "App was killed re-initializing...");
            app.reinitialize();
        }

        setContentView(LayoutIds.readerkit_main);

        ActivityTracker.getInstance().register(this);

        if (getApplicationContext() instanceof ReaderApp) {
            readerApp = (ReaderApp) getApplicationContext();
        }

        Intent activityIntent = getIntent();

        if (activityIntent != null && activityIntent.getExtras() != null) {
            bookPath = (String) activityIntent.getExtras().get("bookPath");
        }
        FirebaseCrashlytics.getInstance().log(logTag + "::onCreate / mContentPath = " + bookPath);
        // Without a path the Book is still null, so this schedules the quit and skips the rest of
        // onCreate.
        if (bookPath == null) {
            LogAdapter.error(logTag, "setBookObject: can not get content path from intent.");
            finishIfReadingObjectsIsInvalid();
            return;
        }

        // remove saved book path
        AppPreferencesIf.getInstance().deleteKey("current_showing_bookpath");

        // Metadata must be read before setBookObject and setupReadingFragment, because the viewer
        // type and webtoon handling depend on it.
        getContentProperties();

        // On reflow content on SDK 35 or later, reading_view is padded for horizontal system-bar
        // insets.
        if (!isFixedContent() && Build.VERSION.SDK_INT>=Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(ViewIds.reading_view), (v, windowInsets) -> {
                return applyWindowInsets(v, windowInsets);
            });
        }

        if (setBookObject()) {
            // After recreation the fragment manager restores the viewer, so a new one is only
            // created on a fresh start.
            if (savedInstanceState == null) {
                setupReadingFragment();
            }

            initFullScreenMode();

            if (isInMultiWindowMode()) {
                if (analytics != null) {
                    Bundle params = new Bundle();
                    params.putString("timing", "before_open");
                    analytics.logEvent("enter_multiwindow_viewer", params);
                }
                LogAdapter.verbose(logTag, "FA event: enter_multiwindow_viewer (timing=before_open)");
            }
        }
        else {
            finishIfReadingObjectsIsInvalid();
        }
        // onStart performs the deferred layout once; audioActive stays set until loading first
        // finishes.
        needsLayout = true;
        audioActive = true;

        ((ReaderApp) getApplicationContext()).onAttachReaderActivity(this);

        setupToolbar();

        DbListener.getInstance().registerObserver(this, 1);

        // An ExoPlayer-based video view gets its rotate button wired to rotatePlayerView, and a
        // player view is handed to the media player manager so that video renders in this layout.
        View videoView = findViewById(ViewIds.video_view);
        if (videoView instanceof RdkExoPlayerView) {
            ImageButton orientationButton = (ImageButton) videoView.findViewById(ViewIds.exo_rotate_screen);
            if (orientationButton != null) {
                orientationButton.setSelected(false);
                orientationButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callRotatePlayerView(ReaderKitActivity.this, v);
                    }
                });
            }
        }
        if ((getApplication() instanceof ReaderApplication) && (videoView instanceof IRdkPlayerView)) {
            IRdkMediaPlayerManager playerManager = ((ReaderApplication)getApplication()).getMediaPlayerManager();
            if (playerManager != null) {
                playerManager.setPlayerView((IRdkPlayerView)videoView);
            }
        }
    }

    /**
     * When an ActionMenuView is used it replaces the options menu: its menu is cleared and the
     * items are built into it instead. A missing Book returns false and schedules a quit.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clear the extended menu items in the options menu
        if(finishIfReadingObjectsIsInvalid()) {
            return false;
        }
        if(hasActionMenuView()) {
            // ActionMenuView may be missing from the layout, so check it before use.
            actionMenuView = (ActionMenuView) findViewById(ViewIds.actionMenuView);
            if (actionMenuView != null) {
                actionMenuView.getMenu().clear();
                menu = actionMenuView.getMenu();
            }
        }
        initMenuItem(menu);

        optionsMenu = menu;
        return true;
    }

    @Override
    public void onDestroy() {
        // Undoes onCreate's registrations: the player view is detached from the manager, and the
        // tracker, DB observer and ReaderApp attachment are released.
        super.onDestroy();

        if(getApplication() instanceof IReaderApplication) {
            IRdkMediaPlayerManager playerManager = ((IReaderApplication)getApplication()).getMediaPlayerManager();
            if(null != playerManager)
                playerManager.setPlayerView((IRdkPlayerView)null);
        }

        ActivityTracker.getInstance().unregister(this);
        DbListener.getInstance().unRegisterObserver(this, 1);
        optionsMenu = null;

        ((ReaderApp)getApplicationContext()).onDetachReaderActivity();
    }

    /**
     * Records the content id, path, viewer mode, error code and DRM last error in Crashlytics,
     * then shows a dialog that finishes the activity. Codes 11, 28 and 29 pick their own messages
     * and the rest share a generic one; analytics for this open are disabled and sounds stopped.
     */
    @Override
    public void onDrmError(int errorCode) {
        String drmLastError = DrmManager.getLastError();
        LogAdapter.verbose(logTag, "DrmManager.getLastError = " + drmLastError);
        FirebaseCrashlytics.getInstance().setCustomKey("contentId", book != null ? book.getBookid() : "null");
        FirebaseCrashlytics.getInstance().setCustomKey("contentPath", bookPath);
        FirebaseCrashlytics.getInstance().setCustomKey("viewerMode", (pageSyncState==0) ? "General viewer" : "Simple viewer");
        FirebaseCrashlytics.getInstance().setCustomKey("errorCode", errorCode);
        FirebaseCrashlytics.getInstance().setCustomKey("DrmLastError", drmLastError);
        FirebaseCrashlytics.getInstance().recordException(new Exception("Content open error"));

        switch (errorCode) {
            case 11:
                showCannotOpenDialog(ResourceIds.STR_MSG_CANNOT_OPEN_FILE_REMOVED);
                break;
            case 28:
                showCannotOpenDialog(ResourceIds.STR_MSG_EXPIRED_CONTENT);
                break;
            case 29:
                showCannotOpenDialog(ResourceIds.STR_MSG_OTHER_USER_CONTENT);
                break;
            default:
                showCannotOpenDialog(ResourceIds.STR_MSG_CANNOT_OPEN);
        }
        analyticsEnabled = false;
        stopMediaPlay();
    }

    @Override
    public void onExternalLinkTapped(String url) {
        Log.i(logTag, "onExternalLinkTapped: On External link tapped. url=" + url);
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();

            // Only store links in books without a reading-period end are handled inside the app;
            // other hosts and time-limited books open through ChromeCustomTabHelper.
            if ("ebookstore.example".equalsIgnoreCase(host) && (TextUtils.isEmpty(book.getReadingPeriod_end()))) {
                Log.i(logTag, "onExternalLinkTapped: Link target is reader store site");
                String aidResId = getAidfromItemUrl(url);
                // A store link is opened in-app only when an aid can be parsed and the user is
                // logged in; otherwise a dialog explains that the link cannot be handled and
                // offers to share it.
                if ((!TextUtils.isEmpty(aidResId)) && (ClientConfigMgr.loggedIn())) {
                    if (!Network.isNetworkConnected(this)) {
                        ToastHelper.show(this, getString(ResourceIds.STR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG);
                        return;
                    }
                    launchReadNextOrPrevDetailsWithAidResId(aidResId, 0);
                } else {
                    Log.i(logTag, "onExternalLinkTapped: this url cannot be handled in this version. url=" + url);
                    (new AlertDialog.Builder(this))
                            .setTitle(ResourceIds.STR_VIEWER_EXTLINK_ERR_TITLE)
                            .setMessage(ResourceIds.STR_VIEWER_EXTLINK_ERR_DESC)
                            .setPositiveButton(ResourceIds.STR_OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    arg0.dismiss();
                                }
                            })
                            .setNeutralButton(ResourceIds.STR_SHARE_LINK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    Intent activityIntent = new Intent(Intent.ACTION_SEND);
                                    activityIntent.setType("text/plain");
                                    activityIntent.putExtra(Intent.EXTRA_SUBJECT, getString(ResourceIds.STR_READER_APPNAME));
                                    activityIntent.putExtra(Intent.EXTRA_TEXT, accessBook(ReaderKitActivity.this).getTitle() + "\n" + url);
                                    startActivity(Intent.createChooser(activityIntent, getString(ResourceIds.STR_SHARE_DIALOG_TITLE)));
                                    // FA
                                    if (accessAnalytics(ReaderKitActivity.this) != null) {
                                        Bundle p = new Bundle();
                                        p.putString("source", "external_link_msg");
                                        accessAnalytics(ReaderKitActivity.this).logEvent("select_share", p);
                                        LogAdapter.verbose(accessLogTag(), "FA event: select_share (source=external_link_msg)");
                                    }
                                }
                            })
                            .setNeutralButtonIcon(AppCompatResources.getDrawable(this, DrawableIds.cm_ic_share))
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface arg0) {
                                    arg0.dismiss();
                                }
                            })
                            .create()
                            .show();

                    if (analytics != null) {
                        Bundle params = new Bundle();
                        params.putString("url", StringUtil.checkAndOmitFAParamValue(url));
                        params.putString("contentId", book.getBookid());
                        analytics.logEvent("select_link_external_show_msg", params);
                        LogAdapter.verbose(logTag, "FA event: select_link_external_show_msg (url=" + url + ")");
                    }
                }
            } else {
                Log.i(logTag, "onExternalLinkTapped: Link target is other site or in the time limited content.");
                ChromeCustomTabHelper.openUrlInChromeCustomTab(this, url);

                if (analytics != null) {
                    Bundle params = new Bundle();
                    params.putString("url", StringUtil.checkAndOmitFAParamValue(url));
                    params.putString("contentId", book.getBookid());
                    analytics.logEvent("select_link_external", params);
                    LogAdapter.verbose(logTag, "FA event: select_link_external (url=" + url + ")");
                }
            }
        }

        if (getEpubReader2() != null)
            getEpubReader2().clearSelection();
        this.hideTextSelectionBar();
    }

    /**
     * Keeps the feature for later calls and, on the UI thread, starts searching the current
     * selectedText when there is one; a cleared selectedText means nothing starts.
     */
    @Override
    public void onInitialized (ISearchFeature searchFeature) {
        this.searchFeature = searchFeature;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(accessSearchResultPanel(ReaderKitActivity.this) != null && accessSelectedText(ReaderKitActivity.this) != null
                        && !accessSelectedText(ReaderKitActivity.this).isEmpty()) {
                    accessSearchResultPanel(ReaderKitActivity.this).startSearch(accessSelectedText(ReaderKitActivity.this));
                }
            }
        });
    }

    @Override
    public void onInternalLinkTapped(String url, int pageIndex) {
       // A repeat tap on the same link target is ignored until a different one is followed or
       // the page changes (clearLastUsedUrl).
       if (!lastUsedUrl.equals(url)) {
            jumpToUrl(url);
            if (getEpubReader2() != null)
                getEpubReader2().clearSelection();
            this.hideTextSelectionBar();
            lastUsedUrl = url;

            // FA
            if (analytics != null) {
                Bundle params = new Bundle();
                params.putString("url", url);
                params.putString("contentId", book.getBookid());
                analytics.logEvent("select_link_internal", params);
                LogAdapter.verbose(logTag, "FA event: select_link_internal (url=" + url + ")");
            }
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        if (isInMultiWindowMode && analytics != null) {
            Bundle params = new Bundle();
            params.putString("timing", "after_open");
            analytics.logEvent("enter_multiwindow_viewer", params);
            LogAdapter.verbose(logTag, "FA event: enter_multiwindow_viewer (timing=after_open)");
        }
    }

    /**
     * Any earlier NL_JUMP dialog is dismissed first, so only one non-linear jump dialog is open at
     * a time.
     */
    @Override
    public void onNonLinearLinkTapped(String linkTarget) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("NL_JUMP");
        if (fragment instanceof DialogFragment) {
            ((DialogFragment)fragment).dismiss();
        }
        NonLinearJumpDialogFragment.newInstance(linkTarget).show(getSupportFragmentManager(), "NL_JUMP");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button behaves exactly like the back key.
        if (item.getItemId() == android.R.id.home) {
            return pushBackKey();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Turn type 1 checks the end bar without a flick, hides the selection bar, and leaves Search
     * or TextSelection for Reading; turn type 2 checks the end bar as a page-down flick.
     */
    @Override
    public void onPageTurnCompleted(int turnType) {
        if (turnType == 1) {
            updateEndOfPublicationVisibility(false);
            hideTextSelectionBarWithoutStatusChange();
            // If user turns page in search view, the search toolbar will be hidden.
            if (status == StatusEnum.Search && searchResultPanel.getVisibility() != View.VISIBLE) {
                updateScreen(StatusEnum.Reading);
            } else if (status == StatusEnum.TextSelection) {
                updateScreen(StatusEnum.Reading);
            }
        }
        if (turnType == 2) {
            updateEndOfPublicationVisibility(true);
        }

    }

    /**
     * Stops the sensor and keyboard and closes the options menu. bookLoaded makes later loading
     * and overlay requests wait until onResume.
     */
    @Override
    protected void onPause() {
        LogAdapter.verbose(logTag, "onPause");
        super.onPause();
        if(orientationListener != null) {
            orientationListener.disable();
        }
        if (searchView != null) {
            searchView.hideIME();
        }

        if(optionsMenu != null) {
            optionsMenu.close();
        }

        bookLoaded = true;
        pageJumpObserved = false;
    }

    /**
     * A missing Book returns false so no menu is shown and a quit is scheduled.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (finishIfReadingObjectsIsInvalid()) {
            return false;
        }

        setMenuItemStatus();

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each page's results arrive on the search thread and are added to the panel on the UI thread.
     */
    @Override
    public void onProgress(ISearchFeature searchFeature, final IEpubSearchResult result) {
        // Search in one page
        if(searchResultPanel != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    accessSearchResultPanel(ReaderKitActivity.this).addSearchResult((EpubSearchResult) result);
                }
            });
        }

    }

    /**
     * Runs after onStart, so setLayout has already created the panel and search view; a saved
     * non-empty search term restores the panel data and query.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        ReaderKitSearchResultPanel.SearchResultPanelData data = savedInstanceState.getParcelable("SearchResult");
        if (data != null && !"".equals(data.searchTerm) && searchResultPanel != null && searchView != null) {
            searchResultPanel.setSearchResultPanelData(data);
            searchView.setQuery(data.searchTerm);
        }
    }

    /**
     * Multi-window mode forces the orientation lock off. The icon shows unless the lock is on and
     * the user is returning from book info, and the jump dialog is closed. The deferred work is
     * posted so that it runs after resume finishes and bookLoaded is false.
     */
    @Override
    protected void onResume() {
        LogAdapter.verbose(logTag, "onResume");
        super.onResume();
        if (finishIfReadingObjectsIsInvalid()) return;
        keepTurnOn();

        if (null != orientationLockItem && this.isInMultiWindowMode()) {
            orientationLockItem.setChecked(false);
            ReaderKitOrientationUtil.updateScreenOrientationSetting(this, false);
        }

        if (!ReaderKitOrientationUtil.isOrientationLock(this) || !bookInfoShown) {
            startOrientationIconAnimation();
        }
        bookInfoShown = false;

        if (orientationListener != null) {
            orientationListener.enable();
        }
        showJumpTo(false);
        bookLoaded = false;
        inBackground = false;
        // run pending delayed work, if any
        messageHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callHasDelayedExecution(ReaderKitActivity.this)) {
                    if (loadingState != -1) {
                        callLoadingDialogDelayedExecution(ReaderKitActivity.this);
                    }
                    if (lastPageIndex != -1) {
                        callOverlayDelayedExecution(ReaderKitActivity.this);
                    }
                }
            }
        });
    }


    /**
     * The jump dialog is closed before saving so that it is not restored, and the search panel's
     * state is saved under "SearchResult" for onRestoreInstanceState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        showJumpTo(false);
        super.onSaveInstanceState(outState);
        if (searchResultPanel != null) {
            outState.putParcelable("SearchResult", searchResultPanel.getSearchResultPanelData());
        }
    }

    /**
     * A tap on an existing highlight shows the bar with Remove highlight; the selection text is
     * stored first so that the bar's actions can use it.
     */
    @Override
    public void onSelectHighlight(float x, float y, String text) {
        selectedText = text;
        final PointF point = new PointF();
        point.x = x;
        point.y = y;
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callShowTextSelectionBar(ReaderKitActivity.this, point, false);
            }
        });

    }

    @Override
    public void onSelectionChanged(String selectedText) {
        this.selectedText = selectedText;
    }

    /**
     * Events are ignored while in the background or when the x position lies outside the window
     * width. Events 0 and 3 fetch the selected keyword and show the bar with Add highlight; 1 and
     * 2 hide the bar, keeping the Search state when in it.
     */
    @Override
    public void onSelectionEvent(int event, float startX, float startY) {
        if (inBackground) return;
        if (startX < 0
                || getWindow().getDecorView().getWidth() < startX) return;
        switch (event) {
            case 0:
            case 3:
                final PointF point = new PointF();
                point.x = startX;
                point.y = startY;
                getEpubReader2().getSearchKeyword(new IEpubReader2.ISelectedTextLambda() {
                    @Override
                    public void onResult(String text) {
                        setSelectedText(ReaderKitActivity.this, text);
                        callShowTextSelectionBar(ReaderKitActivity.this, point, true);
                    }
                });

                break;
            case 1:
            case 2:
                if (status == StatusEnum.Search) {
                    hideTextSelectionBarWithoutStatusChange();
                } else {
                    hideTextSelectionBar();
                }
                break;
        }
    }

    @Override
    public void onSetBookInfo(IEpubBookInfo info) {
    }

    /**
     * Only pages without an error are processed. The page-top CFI is saved locally when it
     * changed, but not during the initial load (audioActive). On the UI thread, the selection bar
     * is hidden, pageInfo stored, the end bar checked for non-webtoon books and the link guard
     * cleared.
     */
    @Override
    public void onSetCurrentPageInfo(final IEpubPageInfo info) {
        if (info == null) return;

        if (info.getErrorCode() == 0) {
            String pageTop = info.getLowerPageTopCfi();
            //save the last pos
            if (!audioActive && !TextUtils.isEmpty(pageTop)) {
                if (!pageTop.equals(this.lastPosition)) {
                    saveLastReadingPositionLocal(pageTop);
                    this.lastPosition = pageTop;
                }
            }

            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callHideTextSelectionBarWithoutStatusChange(ReaderKitActivity.this);
                    pageInfo = info;

                    if (!isWebtoonContent())
                        callUpdateEndOfPublicationVisibility(ReaderKitActivity.this, false);
                    clearLastUsedUrl();
                }
            });
        }
    }

    /**
     * Fixed content starts loading thumbnails in the background for the new count and then calls
     * deleteThumbnails with this book's path.
     */
    @Override
    public void onSetTotalPageCounts(int totalPageCount) {
        this.totalPageCount = totalPageCount;
        if (isFixedContent()) {
            ThumbnailCache.getInstance().loadThumbnails(readerApp, bookPath, totalPageCount, false);
            ThumbnailCache.getInstance().deleteThumbnails(this, bookPath, true);
        }
    }

    /**
     * First start after creation logs open_book (for example "/x/book.epub" as reflow gives
     * "reflow_.epub", and a webtoon gives "fixed_webtoon.epub") and builds the layout. Every start
     * registers for markup store callbacks, which onStop removes.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (book == null) return;
        String extension;
        if (needsLayout) {
            if (analyticsEnabled) {
                extension = bookPath.substring(bookPath.lastIndexOf('.'));
                if (analytics != null) {

                    Bundle params = new Bundle();
                    if (isFixedContent()) {
                        if (isWebtoonContent()) {
                            params.putString("type", "fixed_webtoon" + extension);
                        } else {
                            params.putString("type", "fixed_" + extension);
                        }
                    } else {
                        params.putString("type", "reflow_" + extension);
                    }
                    params.putString("contentPath", bookPath);
                    params.putString("contentId", book.getBookid());
                    params.putString("viewerMode", pageSyncState == 0 ? "General viewer" : "Simple viewer");
                    String contentPlayType = TextUtils.isEmpty(book.getReadingPeriod_end()) ? "Regular" : "LimitedTime";
                    params.putString("contentPlayType", contentPlayType);
                    analytics.logEvent("open_book", params);
                    LogAdapter.verbose(logTag, "FA event: open_book: " + params);
                }
            }

            setLayout();
            updateScreen(StatusEnum.Reading);
            needsLayout = false;

            Configuration configuration = getResources().getConfiguration();
            if (null != configuration) {
                initialOrientation = configuration.orientation;
            }

            lastPosition2 = 3;
        }

        if (getApplicationContext() instanceof ReaderApp) {
            ReaderApp readerApp = (ReaderApp) getApplicationContext();
            AppMarkupStore store = readerApp.getAppMarkupStore();
            if (null != store) {
                // register the AppMarkupStore listener
                store.setAppMarkupStoreCallback(this);
            }
        }
    }

    /**
     * Releases the keep-screen-on module and the markup callback registered in onStart.
     */
    @Override
    public void onStop() {
        FirebaseCrashlytics.getInstance().log("close_book (" + bookPath + ")");

        super.onStop();
        if (null != keepTurnOnModule) {
            keepTurnOnModule.close();
            keepTurnOnModule = null;
        }

        if (getApplicationContext() instanceof ReaderApp) {
            ReaderApp readerApp = (ReaderApp) getApplicationContext();
            AppMarkupStore store = readerApp.getAppMarkupStore();
            if (null != store) {
                // unregister the AppMarkupStore listener
                store.setAppMarkupStoreCallback(null);
            }
        }
    }

    /**
     * A terminated search still completes the panel with 0, so its progress display stops.
     */
    @Override
    public void onTerminated(ISearchFeature searchFeature) {
        if (null != searchResultPanel) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // update the search progress bar
                    accessSearchResultPanel(ReaderKitActivity.this).completeSearching(0);
                }
            });
        }
    }

    /**
     * Types: 0 toggles the overlay, 1 hides it, 2 shows it. While paused only the last request is
     * kept, as 4, 2 or 3 in lastPageIndex, for overlayDelayedExecution to replay on resume.
     */
    @Override
    public void onToggleOverlayUx(int type) {
        if (bookLoaded) {
            //remember the last selected tab
            switch (type) {
                case 0:
                    lastPageIndex = 4;
                    break;
                case 1:
                    lastPageIndex = 2;
                    break;
                case 2:
                    lastPageIndex = 3;
                    break;
            }
        } else {
            switch (type) {
                case 0:
                    toggleOverlayUx(false);
                    break;
                case 1:
                    showOverlayUx(false);
                    break;
                case 2:
                    showOverlayUx(true);
                    break;
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Marks the activity as leaving so that selection events are ignored until onResume.
        inBackground = true;
    }

    /**
     * Acts only when logged in and the network position differs from the local one, ignoring one
     * trailing zero byte. Calendar fields 2, 5 and 9 are MONTH, DATE and AM_PM, and MONTH is
     * zero-based hence the +1. For example 14:05 on 7 March in local time gives "3/7" with "14:05"
     * on a 24-hour clock or "PM 2:05" on a 12-hour one.
     */
    public void processNetworkLocation(final HandleReadingPositions.NetworkLocationUpdate networkLocation) {

        if (ClientConfigMgr.loggedIn() && null != networkLocation.getNetworkLocation()) {
            // check if it is same location
            byte[] nl = networkLocation.getNetworkLocation();
            if (!byteArraysMatch(nl, book.getCurrent_pos())) {
                //just use a message dialogue to show the networkLocation
                if (null != messageHandler) {
                    messageHandler.post(new Runnable() {
                        public void run() {
                            try {
                                final int m_ONE = 1;
                                final int m_TWELVE = 12;
                                final int m_MONTH = 2;
                                final int m_DATE = 5;
                                final int m_AM_PM = 9;
                                final int m_AM = 0;
                                final int m_VAL_TEN = 10;

                                boolean is24Hour = DateFormat.is24HourFormat(ReaderKitActivity.this);

                                Calendar calendarUTC = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                                calendarUTC.setTimeInMillis(networkLocation.getNetworkTime());

                                TimeZone id = TimeZone.getDefault();
                                // The instant is set while in UTC, and switching to the default
                                // zone makes the field reads below return local time.
                                calendarUTC.setTimeZone(id);

                                StringBuilder networkPosTime = new StringBuilder();
                                networkPosTime.append(calendarUTC.get(m_MONTH) + m_ONE)
                                        .append('/').append(calendarUTC.get(m_DATE));
                                StringBuilder sb = new StringBuilder();
                                int hourOfDay;
                                if (is24Hour) {
                                    hourOfDay = calendarUTC.get(Calendar.HOUR_OF_DAY);
                                    if (hourOfDay < m_VAL_TEN) {
                                        sb.append('0');
                                    }
                                } else {
                                    if (calendarUTC.get(m_AM_PM) == Calendar.PM) {
                                        sb.append("PM ");
                                    } else {
                                        sb.append("AM ");
                                    }
                                    hourOfDay = calendarUTC.get(Calendar.HOUR);
                                    if (hourOfDay == m_AM) {
                                        hourOfDay = m_TWELVE;
                                    }
                                }

                                sb.append(hourOfDay);
                                sb.append(':');

                                int minute = calendarUTC.get(Calendar.MINUTE);
                                if (minute < m_VAL_TEN) {
                                    sb.append('0');
                                }
                                sb.append(minute);

                                Object[] netDateTime = {sb, networkPosTime};
                                callShowPositionSyncDialog(ReaderKitActivity.this, netDateTime,
                                        networkLocation.getNetworkLocation());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Back first closes a fixed book's thumbnail list, then leaves Search for the reading menu;
     * otherwise it closes with result 10, reading seconds and read level. For example 90,000 ms
     * since startTime gives 90 seconds.
     */
    public boolean pushBackKey() {
        final OverlayFragment of = checkOverlayFragment();
        if (isFixedContent() && null != of && of.isThumbnailListVisible()) {
            of.hideThumbnailList();
        } else if (status == StatusEnum.Search) {
            KeyboardUtil.hideKeyboard(this);
            updateScreen(StatusEnum.ReadingMenu);
        } else {
            Intent intent = new Intent();

            int readingSecondsLastBook = (int) ((System.currentTimeMillis() - startTime) / 1000);

            intent.putExtra("readingsec_lastbook", readingSecondsLastBook);
            intent.putExtra("readlevel_lastbook", getReadLevel());

            cleanupAndClose(10, intent);
        }

        return true;
    }


    @Override
    public void quit() {
        // The quit is delayed 400 ms on the decor view's handler, which lets pending UI work
        // finish before quitActivity runs.
        getWindow().getDecorView().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                callQuitActivity(ReaderKitActivity.this);
            }
        }, 400);
    }

    /**
     * Refuses to save when the orientation changed since the first layout. Name: file base, then
     * the URI-encoded position without a leading '#', then "_p.jpeg", or "_l.jpeg" in landscape;
     * for example "book.epub" with no position in landscape gives "book_l.jpeg". Written as JPEG
     * quality 100 into the app-private imageDir.
     */
    public String saveCurrentPageScreenImage(Bitmap bitmap, String pageLated) {
        Resources res = getResources();
        Configuration configuration = null;
        if (null != res) {
            configuration = res.getConfiguration();
        }

        if (null != configuration) {
            if (initialOrientation != configuration.orientation) {
                // orientation changed since start; ignore the request
                return null;
            }
        }

        String path = null;
        if (null != bitmap) {

            String sfileName = new File(bookPath).getName();
            int dotIndex = sfileName.lastIndexOf('.');
            if (dotIndex > 0) {
                sfileName = sfileName.substring(0, dotIndex);
            }

            if ((null != pageLated) && (!pageLated.isEmpty())) {
                String tmpName = "";
                try {
                    char firstChar = pageLated.charAt(0);
                    if ('#' == firstChar) {
                        pageLated = pageLated.substring(1);
                    }
                    tmpName = URIEncoder.encode(pageLated);
                } catch (Exception e) {
                }
                sfileName = sfileName + tmpName;
            }

            sfileName += "_p.jpeg";
            if (null != configuration) {
                if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    sfileName = sfileName.substring(0, sfileName.length() - "_p.jpeg".length()) + "_l.jpeg";
                }
            }

            // app-private directory for page images
            ContextWrapper cw = new ContextWrapper(getApplicationContext());
            File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);

            File file = new File(directory, sfileName);
            path = file.getPath();
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file, false);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fos != null) fos.close();
                } catch (IOException e) {
                }
            }
        }
        return path;
    }


    /**
     * Updates the local and network positions, the screenshot path for the current orientation,
     * the media status, read level, reading time and modified date, and moves a new book to the
     * normal state before an async DB write. With a sync id and network, a cloud task is queued as
     * well.
     */
    @Override
    public void saveLastReadingPosition(Bitmap bitmap, String position, String strMediaStatus) {
        if (null == book) {
            return;
        }

        if (null != position) {
            book.setCurrent_pos(position.getBytes());
            book.setNetwork_pos(position.getBytes());
        } else {
            book.setCurrent_pos(null);
            book.setNetwork_pos(null);
        }

        if (null != bitmap) {
            String path = saveCurrentPageScreenImage(bitmap, position);
            if (null != path) {
                ReadingEnums.ScreenOrientationEnum orientation = ReaderKitOrientationUtil.getScreenOrientation(this);
                byte[] buffer = path.getBytes();
                if ((orientation == ReadingEnums.ScreenOrientationEnum.Landscape || orientation == ReadingEnums.ScreenOrientationEnum.LandscapeReverse)) {
                    book.setLastImagePath_l(buffer);
                } else {
                    book.setLastImagePath_p(buffer);
                }
            }
        }

        if (null != strMediaStatus) {
            book.setMediaStatus(strMediaStatus.getBytes());
        }

        int readPercent = getReadLevel();
        if (-1 != readPercent) {
            book.setRead_level(readPercent);
        }

        long currentTime = TimeUtil.getCurrentTimeUTC();
        book.setReading_time(currentTime);

        Timestamp modifiedDate = new Timestamp(System.currentTimeMillis());
        book.setModifieddate(modifiedDate);
        if (book.getBook_state().equals("new")) {
            book.setBook_state("normal");
        }
        BookDbOperation.getInstance().updateAsync(book, true);

        // sync the reading position to the cloud
        boolean syncBookMetaData = !TextUtils.isEmpty(book.getSyncBookId()) && Network.isNetworkConnected(getApplicationContext());
        if (syncBookMetaData) {
            // The position plus a zero byte is URL-safe Base64 encoded without line wraps; for
            // example "abc" becomes "YWJjAA==". Base64 text has no zero bytes, so
            // getPositionString returns it whole.
            byte[] b = (position + '\0').getBytes();
            byte[] encoded = new String(Base64.encodeToString(b, Base64.NO_WRAP | Base64.URL_SAFE)).getBytes();
            String positionString = getPositionString(encoded);

            ReadingPositionIF rpif = new ReadingPositionIF();
            rpif.setBook(book);
            rpif.setOpcode(1);
            rpif.setCreatedDate(TimeUtil.getCurrentTimeUTCAsString());
            rpif.setPercent(readPercent);
            rpif.setReadingPos(positionString);
            rpif.setReadingPosSyncErrorHandler(new CloudSyncErrorHandler());

            ExternalTask task = new ExternalTask(8);
            task.setObj(rpif);
            ExternalTaskScheduler.getInstance().addTask(task);
        }
    }

    /**
     * Same local update as saveLastReadingPosition, without a screenshot, media status or cloud
     * task; onSetCurrentPageInfo uses it on every new page.
     */
    public void saveLastReadingPositionLocal(String position) {
        if (null == book) {
            return;
        }

        if (null != position) {
            book.setCurrent_pos(position.getBytes());
            book.setNetwork_pos(position.getBytes());
        } else {
            book.setCurrent_pos(null);
            book.setNetwork_pos(null);
        }

        int readPercent = getReadLevel();
        if (-1 != readPercent) {
            book.setRead_level(readPercent);
        }

        long currentTime = TimeUtil.getCurrentTimeUTC();
        book.setReading_time(currentTime);

        Timestamp modifiedDate = new Timestamp(System.currentTimeMillis());
        book.setModifieddate(modifiedDate);
        if (book.getBook_state().equals("new")) {
            book.setBook_state("normal");
        }
        BookDbOperation.getInstance().updateAsync(book, true);
    }

    /**
     * A null status changes nothing; otherwise it is stored and written synchronously.
     */
    @Override
    public void saveMediaStatus(String strMediaStatus) {
        if (null == book) {
            return;
        }
        if (null != strMediaStatus) {
            book.setMediaStatus(strMediaStatus.getBytes());
            BookDbOperation.getInstance().update(book, true);
        }
    }

    /**
     * Messages with what 0 and a NetworkLocationUpdate reach processNetworkLocation on the main
     * looper.
     */
    public void sendMessage(Message msg) {
        messageHandler.sendMessage(msg);
    }

    public void setPageJumpObserved(boolean observed) {
        pageJumpObserved = observed;
    }

    public enum BookTypeEnum {
        Reflow,
        Fixed
    }

    /**
     * Static holder for the key code of the last key-down event, reset to 0 when back is released.
     */
    private static class KeyCodeStatus {
        static int keyCode;

        static void setKeyCode(int code) {
            keyCode = code;
        }
    }

    /**
     * With the orientation lock on, the sensor angle is sorted into quarters (315 to 45 is 0, 45
     * to 135 is 1, 135 to 225 is 2, the rest is 3) and each change of quarter shows the icon; for
     * example 350 gives 0 and 300 gives 3. With the lock off and the screen in landscape, the
     * search panel, overlay or toolbar is re-laid out on each event.
     */
    private class OrientationListener extends OrientationEventListener {
        private int orientationBucket = -1;
        private Activity activity;

        OrientationListener(Activity activity, int rate) {
            super(activity, rate);
            this.activity = activity;
        }

        public void onOrientationChanged(int orientation) {
            if (ReaderKitOrientationUtil.isOrientationLock(this.activity)) {
                // -1 is OrientationEventListener.ORIENTATION_UNKNOWN, reported when the device
                // lies flat.
                if (orientation == -1) {
                    return;
                }

                // Quarter of the circle the device is turned to
                int bucket;
                if ((315 <= orientation && orientation < 360) || (orientation >= 0 && orientation < 45)) {
                    bucket = 0;
                } else if (45 <= orientation && orientation < 135) {
                    bucket = 1;
                } else if (135 <= orientation && orientation < 225) {
                    bucket = 2;
                } else {
                    bucket = 3;
                }

                if (this.orientationBucket != bucket) {
                    this.orientationBucket = bucket;
                    callStartOrientationIconAnimation(ReaderKitActivity.this);
                }
            } else {
                ReadingEnums.ScreenOrientationEnum screenOrientation = ReaderKitOrientationUtil.getScreenOrientation(this.activity);
                if (screenOrientation == ReadingEnums.ScreenOrientationEnum.Landscape || screenOrientation == ReadingEnums.ScreenOrientationEnum.LandscapeReverse) {
                    if (accessSearchResultPanel(ReaderKitActivity.this) != null && accessSearchResultPanel(ReaderKitActivity.this).getVisibility() == View.VISIBLE) {
                        accessSearchResultPanel(ReaderKitActivity.this).adjustViewSize(this.activity);
                    }

                    OverlayFragment fragment = checkOverlayFragment();
                    if (fragment != null) {
                        fragment.adjustOverlayPosition(fragment.getOverlayView());
                    } else if (accessToolbar(ReaderKitActivity.this) != null) {
                        adjustToolbarPosition();
                    }
                }
            }

        }
    }

    /**
     * Hides and shows the status and navigation bars, using the insets controller on SDK 35 and
     * later and visibility flags before that. visibleRequested records that bars were asked to
     * stay visible, so that the delayed re-hide after the system reveals them is skipped.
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
            // The window never extends into the display cutout area.
            this.activity.getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
        }

        /**
         * A forced call hides even after bars were requested visible and clears that request; an
         * unforced call respects it. With the status bar set to show always, SDK 35 hides only the
         * navigation bar; earlier versions choose between flag sets by multi-window mode, that
         * setting, fixed content and page style.
         */
        void hideSystemBars(boolean force) {
            if (this.rootView != null && (!this.visibleRequested || force)) {
                if (Build.VERSION.SDK_INT >= 35) {
                    this.activity.getWindow().getDecorView().getWindowInsetsController().hide(ReaderKitSettingUtil.isStatusBarShownAlways()?WindowInsets.Type.navigationBars(): WindowInsets.Type.systemBars());
                    this.updateStatusBar(false);
                } else {
                    if (this.activity.isInMultiWindowMode()) {
                        this.rootView.setSystemUiVisibility(5634);
                    } else {
                        int flags = ReaderKitSettingUtil.isStatusBarShownAlways()
                                ? !((ReaderKitActivity) this.activity).isFixedContent() && !ReaderKitSettingUtil.isLightPageStyle()
                                ? 7682 : 15874 : 7687;
                        this.rootView.setSystemUiVisibility(flags);
                    }
                    updateStatusBar(false);
                }
                this.visibleRequested = false;
            }
        }

        void setLightStatusBars(boolean light) {
            Window window = this.activity.getWindow();
            View decorView = window.getDecorView();
            new WindowInsetsControllerCompat(window, decorView).setAppearanceLightStatusBars(light);
        }

        /**
         * On SDK 35 and later the bars are painted by statusbar_bg and navbar_bg views, sized to
         * the bar heights when shown and set to GONE when hidden. Earlier versions colour the
         * system status bar instead: transparent when it shows always while bars are hidden, the
         * primary dark colour otherwise.
         */
        void updateStatusBar(boolean barsShown) {
            if (Build.VERSION.SDK_INT >= 35) {
                View statusBarView = this.activity.findViewById(ViewIds.statusbar_bg);
                View navigationBarView = this.activity.findViewById(ViewIds.navbar_bg);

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
                        ViewGroup.LayoutParams params = statusBarView.getLayoutParams();
                        params.height = LargeScreenHelper.getStatusBarHeight(this.activity);
                        statusBarView.setLayoutParams(params);
                        statusBarView.setVisibility(View.VISIBLE);
                    }
                    if (navigationBarView != null) {
                        ViewGroup.LayoutParams params = navigationBarView.getLayoutParams();
                        params.height = LargeScreenHelper.getNavigationBarHeight(this.activity);
                        navigationBarView.setLayoutParams(params);
                        navigationBarView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                this.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                this.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

                if (!barsShown) {
                    if (ReaderKitSettingUtil.isStatusBarShownAlways()) {
                        this.activity.getWindow().setStatusBarColor(ContextCompat.getColor(this.activity, ColorResources.transparent));
                    } else {
                        this.activity.getWindow().setStatusBarColor(ContextCompat.getColor(this.activity, ColorResources.colorPrimaryDark));
                    }
                } else {
                    this.activity.getWindow().setStatusBarColor(ContextCompat.getColor(this.activity, ColorResources.colorPrimaryDark));
                }
            }
        }

        /**
         * The request is ORed in, so one call with true keeps bars visible until a forced hide.
         */
        void showSystemBars(boolean requested) {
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

        /**
         * Flags of 0 mean the system revealed the bars; they are hidden again after 4 seconds
         * unless visibleRequested is set.
         */
        public void onSystemUiVisibilityChange(int visibility) {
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

    /**
     * Runs one position sync on a new single-thread executor. The Book's network position is
     * cleared and saved first, then a ReadingPositionIF with opcode 0 is handed to
     * HandleReadingPositions; afterwards onSyncFinished is posted to the main thread even when the
     * sync threw.
     */
    private class SyncPagePositionTask {
        private final String tag = SyncPagePositionTask.class.getSimpleName();

        static String getTag(SyncPagePositionTask task) {
            return task.tag;
        }

        void startSync() {
            if (accessBook(ReaderKitActivity.this) != null && Network.isNetworkConnected(ReaderKitActivity.this.getApplicationContext())) {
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

            public void run() {
                try {
                    // Books without a sync id have nothing to sync.
                    if (TextUtils.isEmpty(accessBook(ReaderKitActivity.this).getSyncBookId())) {
                        return;
                    }

                    ICloudSyncErrorHandler errorHandler = new CloudSyncErrorHandler();
                    ReadingPositionIF positionIf = new ReadingPositionIF();
                    accessBook(ReaderKitActivity.this).setNetwork_pos(null);
                    BookDbOperation.getInstance().update(accessBook(ReaderKitActivity.this), false);
                    positionIf.setBook(accessBook(ReaderKitActivity.this));
                    positionIf.setOpcode(0);
                    positionIf.setReadingPosSyncErrorHandler(errorHandler);
                    ExternalTask task = new ExternalTask(8);
                    task.setObj(positionIf);
                    new HandleReadingPositions(task);
                    // Shows the last network error collected by the handler, once, after the sync
                    // call returns.
                    errorHandler.showLastNetworkErrorOnce();
                } catch (RuntimeException e) {
                    LogAdapter.error(SyncPagePositionTask.getTag(SyncPagePositionTask.this), "SyncPagePositionTask error");
                    e.printStackTrace();
                }

                this.mainHandler.post(new Runnable() {
                    public void run() {
                        SyncPagePositionTask.this.onSyncFinished();
                    }
                });
            }
        }
    }

    /**
     * Add and remove highlight run immediately and then return to Reading. The two searches run at
     * once when text has been selected; without text they are stored in pendingFunction instead.
     */
    private class TextSelectionHandler implements ReaderKitTextSelectionBar.OnSelectionBarPressedListener {
        public void onAddHighlight() {
            pendingFunction = FunctionTypeEnum.AddHighlight;
            callHighlightFunction();
            callHideTextSelectionBar(ReaderKitActivity.this);
        }

        public void onRemoveHighlight() {
            pendingFunction = FunctionTypeEnum.RemoveHighlight;
            callHighlightFunction();
            callHideTextSelectionBar(ReaderKitActivity.this);
        }

        public void onSearchBook() {
            if (accessSelectedText(ReaderKitActivity.this) == null) {
                pendingFunction = FunctionTypeEnum.SearchBook;
            } else {
                callSearchBook(ReaderKitActivity.this);
            }

            accessReadingMenuView(ReaderKitActivity.this).setVisibility(View.INVISIBLE);
        }

        public void onSearchGoogle() {
            if (accessSelectedText(ReaderKitActivity.this) == null) {
                pendingFunction = FunctionTypeEnum.SearchGoogle;
            } else {
                callSearchGoogle(ReaderKitActivity.this);
            }

            callHideTextSelectionBar(ReaderKitActivity.this);
        }
    }

    /**
     * The unchecked cast to T lets a checked Throwable be thrown without declaring it; the
     * RuntimeException return type allows callers to write "throw sneakyThrow(t)".
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Runs on the main looper through messageHandler. Showing marks loading (which blocks
     * Settings) and either places the loading fragment or records it for resume. Hiding removes it
     * the same way and drops the loading image; the first hide also fetches book details and
     * starts position sync for purchased books, reapplies search results and sets startTime. Every
     * hide may show the tutorial, and it stores the current book path and reloads the next-book
     * aid.
     */
    public void showLoadingDialog(final boolean bShow, final boolean bShowLoadingImage,
                                  final Bitmap bitmap) {
        messageHandler.post(new Runnable() {
            public void run() {
                View loadingView;

                if (bShow) {
                    LogAdapter.verbose(accessLogTag(),
                            "showLoadingDialog(main): bShow=" + bShow
                                    + ", bShowLoadingImage="
                                    + bShowLoadingImage);
                    isSelectionBarVisible = true;
                    loadingFlag = bShowLoadingImage;
                    setLoadingImage(ReaderKitActivity.this, bitmap);

                    if (bookLoaded) {
                        ReaderKitActivity.setLoadingState(ReaderKitActivity.this, 0);
                    } else {
                        ReaderKitActivity.callReplaceLoadingFragment(ReaderKitActivity.this);
                    }

                    loadingView = ReaderKitActivity.this.findViewById(ViewIds.loading_view);
                    if (loadingView != null) {
                        loadingView.setVisibility(View.VISIBLE);
                    }
                } else {
                    LogAdapter.verbose(accessLogTag(),
                            "showLoadingDialog(main): bShow=" + bShow
                                    + ", bShowLoadingImage="
                                    + bShowLoadingImage);
                    loadingFlag = bShowLoadingImage;
                    loadingView = ReaderKitActivity.this.findViewById(ViewIds.loading_view);
                    if (loadingView != null) {
                        loadingView.setVisibility(View.GONE);
                    }

                    if (bookLoaded) {
                        ReaderKitActivity.setLoadingState(ReaderKitActivity.this, 1);
                    } else {
                        ReaderKitActivity.callRemoveLoadingFragment(ReaderKitActivity.this);
                    }

                    if (accessLoadingImage(ReaderKitActivity.this) != null) {
                        setLoadingImage(ReaderKitActivity.this, null);
                    }

                    isSelectionBarVisible = false;

                    if (audioActive) {
                        if (accessBook(ReaderKitActivity.this) != null
                                && accessBook(ReaderKitActivity.this).isIs_purchased()) {
                            ReaderKitActivity.callGetBookDetails(ReaderKitActivity.this, accessBook(ReaderKitActivity.this).getEntitlement_book_id());
                            ReaderKitActivity.callStartPositionSyncTask(ReaderKitActivity.this);
                        }

                        if (accessSearchResults(ReaderKitActivity.this) != null
                                && getEpubReader2() != null) {
                            getEpubReader2().setSearchResult(accessSearchResults(ReaderKitActivity.this));
                        }

                        audioActive = false;
                        startTime = System.currentTimeMillis();
                    }

                    callShowTutorial(ReaderKitActivity.this);

                    if (accessBookPath(ReaderKitActivity.this) != null) {
                        AppPreferencesIf.getInstance().setStringValue("current_showing_bookpath",
                                accessBookPath(ReaderKitActivity.this));
                        ReaderKitActivity.setNextBookAid(ReaderKitActivity.this, AppPreferencesIf
                                .getInstance().getStringValue("next_bookaid_current_book"));
                    }
                }

            }
        });
    }

    /**
     * Returns to Reading first so that no panel sits over the jump dialog.
     */
    public void showMarkupList(boolean show) {
        this.updateScreen(ReaderKitActivity.StatusEnum.Reading);
        this.showJumpTo(show);
    }

    public void showNonLinearLink(final boolean show, final String link) {
    }

    /**
     * true opens the reading menu and false returns to plain reading.
     */
    public void showOverlayUx(boolean show) {
        if (show) {
            this.updateScreen(ReaderKitActivity.StatusEnum.ReadingMenu);
        } else {
            this.updateScreen(ReaderKitActivity.StatusEnum.Reading);
        }

    }

    /**
     * Opens the reading menu: the end bar is hidden, bars shown, the normal toolbar rebuilt and
     * made visible, and the orientation icon image hidden.
     */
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

    /**
     * Shows or hides only the search panel, without changing status.
     */
    public void showSearchDialog(boolean show) {
        if (show) {
            this.showSearchView();
        } else {
            this.hideSearchView();
        }

    }

    /**
     * true enters Setting (refused during loading) and false returns to Reading.
     */
    public void showSettings(boolean show) {
        if (show) {
            this.updateScreen(ReaderKitActivity.StatusEnum.Setting);
        } else {
            this.updateScreen(ReaderKitActivity.StatusEnum.Reading);
        }

    }

    /**
     * Returns to Reading and then shows or removes the jump dialog.
     */
    public void showToc(boolean show) {
        this.updateScreen(ReaderKitActivity.StatusEnum.Reading);
        this.showJumpTo(show);
    }

    /**
     * Needs both a feature and a viewer; then it terminates the operation and drops the feature.
     */
    public void terminateSearchFeature() {
        if (this.searchFeature != null && this.getEpubReader2() != null) {
            this.getEpubReader2().terminateSearchOperation(this.searchFeature);
            this.searchFeature = null;
        }

    }

    /**
     * Ignored until page info has arrived. For example, a requested toggle that closes the menu at
     * t = 0 leaves status Reading; a second toggle at 500 ms is swallowed and clears the request,
     * so the third toggle acts normally.
     */
    public void toggleOverlayUx(boolean requested) {
        if (this.pageInfo != null) {
            // A second tap within a second of a requested toggle is swallowed
            if (System.currentTimeMillis() - this.lastTapTime < 1000L && this.status == StatusEnum.Reading && this.overlayUxRequested) {
                this.overlayUxRequested = false;
            } else {
                this.onTapScreen();
                this.lastTapTime = System.currentTimeMillis();
                this.overlayUxRequested = requested;
            }

        }
    }

    /**
     * Only one dialog is tagged jump_to_fragment, so a second show is ignored, and hiding removes
     * it in its own transaction.
     */
    public void showJumpTo(boolean show) {
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag("jump_to_fragment");
        if (show) {
            if (fragment == null) {
                JumpToDialog dialog = JumpToDialog.newInstance(this.bookPath, AnnotationDbContentDescriptor.getURI(this.bookPath, true).toString());
                dialog.show(fragmentManager.beginTransaction(), "jump_to_fragment");
            }
        } else if (fragment != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(fragment);
            transaction.commit();
        }

    }

    /**
     * A DB change to this same book with a different markup sync time reloads the viewer's markup
     * store on the UI thread. A finished sync reloads thumbnails for fixed content and then calls
     * deleteThumbnails with this book's path.
     */
    public void update(Observable observable, Object data) {
        if (data instanceof Book) {
            Book changedBook = (Book)data;
            String bookId = changedBook.getBookid();
            String currentBookId = this.book.getBookid();
            String syncTime = changedBook.getMarkup_Synctime();
            String currentSyncTime = this.book.getMarkup_Synctime();
            if (bookId != null && currentBookId != null && bookId.equals(currentBookId) && syncTime != null && currentSyncTime != null && !syncTime.equals(currentSyncTime)) {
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
            if (this.isFixedContent()) {
                ThumbnailCache.getInstance().loadThumbnails(this.readerApp, this.bookPath, this.totalPageCount, true);
                ThumbnailCache.getInstance().deleteThumbnails(this.getApplicationContext(), this.bookPath, true);
            }
        }

    }
}

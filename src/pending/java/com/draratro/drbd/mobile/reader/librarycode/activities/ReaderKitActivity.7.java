package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.ActionMenuView;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draratro.drbd.android.net.Network;
import com.draratro.drbd.epubreader2.EpubSearchResult;
import com.draratro.drbd.epubreader2.IEpubSearchResult;
import com.draratro.drbd.epubreader2.IReaderApplication;
import com.draratro.drbd.epubreader2.ISearchFeature;
import com.draratro.drbd.epubreader2.ReaderApplication;
import com.draratro.drbd.epubreader2.media.IRdkMediaPlayerManager;
import com.draratro.drbd.epubreader2.media2.IRdkPlayerView;
import com.draratro.drbd.exomedia.RdkExoPlayerView;
import com.draratro.drbd.java.util.StringUtil;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.IAppMarkupStoreCallback;
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.IReaderKitActivity;
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.LoadingFragment;
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.NonLinearJumpDialogFragment;
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.OverlayFragment;
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.ReaderKitOrientationUtil;
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.ReaderKitSettingUtil;
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.dblistener.DbListener;
import com.draratro.drbd.mobile.reader.librarycode.reading2.ReadingEnums;
import com.draratro.drbd.mobile.reader.librarycode.views.ReaderKitSearchResultPanel;
import com.draratro.drbd.mobile.reader.librarycode.views.ReadingSearchView;
import com.draratro.drbd.reader.AppModule.AppPreferencesIf;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.jp.DrmManager.DrmManager;

import resources.IdResources;
import resources.LayoutResources;
import resources.ResourceDrawables;
import resources.ResourceStrings;
import resources.ToastHelper;

import utils.ActivityTracker;
import utils.ThumbnailManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Observer;

public class ReaderKitActivity extends AppCompatActivity implements IReaderKitActivity, IAppMarkupStoreCallback,
        LoadingFragment.ILoadingFragmentCallback, ISearchFeature.ICallback, Observer {
    private static final String logTag;
    private Menu optionsMenu;
    private View readingMenuView;
    private SystemUIController systemUiController;
    private ReadingSearchView searchView;
    private ReaderKitSearchResultPanel searchResultPanel;
    private ISearchFeature searchFeature;
    private View toolbarView;
    private MenuItem firstMenuItem;
    private Book book;
    private String bookPath;
    private boolean analyticsEnabled;
    private boolean needsLayout;
    private boolean pageJumpObserved;
    private boolean bookLoaded;
    private ReaderApp readerApp;
    boolean audioStarting;
    int pageSyncState;
    private boolean audioActive;

    private String lastSearchQuery;
    private ActionMenuView actionMenuView;
    private FirebaseAnalytics analytics;
    private final int initialState;
    private StatusEnum status;
    private enum StatusEnum {
        None, Reading, ReadingMenu, TextSelection, Setting, Search
    }
    OrientationListener orientationListener;

    /**
     * Returns the page image saved at the last close for the current orientation, or null.
     * Portrait and every non-landscape orientation use the portrait image.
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
            // The stored path is raw UTF-8 bytes; a null array means no image was saved.
            imagePath = new String(imagePathBytes, 0, imagePathBytes.length, StandardCharsets.UTF_8);
        }

        Bitmap bitmap = null;
        if (imagePath != null) {
            File imageFile = new File(imagePath);
            if (imageFile.exists()) {
                FileInputStream stream = null;
                try {
                    stream = new FileInputStream(imageFile);
                    // decodeStream returns null for data it cannot decode, so the caller must
                    // handle a null bitmap even when the file exists.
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
                    // The file is deleted and the book's record cleared whether or not decoding
                    // succeeded, so a broken image is not retried on the next open.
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
        showToast(getString(ResourceStrings.STR_MSG_BOOKMARK_ADDED), 0);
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
        if (systemUiController != null)  {
            systemUiController.hideSystemBars(true);
        }
    }

    /**
     * Only fixed-layout books have page thumbnails; the overlay list is refreshed only while it is
     * on screen.
     */
    @Override
    public void onBookmarkUpdate(int pageIndex, boolean addedOnThisPage) {
        if (isFixedContent()) {
            ThumbnailManager.getInstance().updateBookmark(pageIndex, addedOnThisPage);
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
     * Search callbacks may arrive off the UI thread, so panel updates are posted with
     * runOnUiThread.
     */
    @Override
    public void onCompleted(ISearchFeature searchFeature, final int count) {
        // Completed searching
        if(searchResultPanel != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getSearchResultPanel(ReaderKitActivity.this).completeSearching(count);
                }
            });
        }
    }

    /**
     * Utility fragments are hidden and brightness is reapplied after every configuration change,
     * because the handled change does not recreate the activity.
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
        analytics = FirebaseAnalytics.getInstance(this);
        // The analytics instance is fetched before super.onCreate, so it is already set if the
        // framework calls back into this activity during super.onCreate.
        super.onCreate(savedInstanceState);

        ReaderApp app = ReaderApp.getInstance();
        // In case the app was killed by the system.
        if (null!=app && !app.isInitialized()) {
            LogAdapter.debug(logTag, "App was killed re-initializing...");
            app.reinitialize();
        }

        setContentView(LayoutResources.readerkit_main);

        ActivityTracker.getInstance().register(this);

        if (getApplicationContext() instanceof ReaderApp) {
            readerApp = (ReaderApp) getApplicationContext();
        }

        Intent activityIntent = getIntent();

        if (activityIntent != null && activityIntent.getExtras() != null) {
            bookPath = (String) activityIntent.getExtras().get("bookPath");
        }
        FirebaseCrashlytics.getInstance().log(logTag + "::onCreate / mContentPath = " + bookPath);
        // Without a book path nothing can be opened; the activity closes itself through the
        // validity check and skips the rest of setup.
        if (bookPath == null) {
            LogAdapter.error(logTag, "setBookObject: can not get content path from intent.");
            finishIfReadingObjectsIsInvalid();
            return;
        }

        // remove saved book path
        AppPreferencesIf.getInstance().deleteKey("current_showing_bookpath");

        getContentProperties();

        // Insets are applied by hand only for reflowable content on the newest API levels;
        // fixed-layout content keeps the default inset handling.
        if (!isFixedContent() && Build.VERSION.SDK_INT>=Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(IdResources.reading_view), (v, windowInsets) -> {
                return applyWindowInsets(v, windowInsets);
            });
        }

        if (setBookObject()) {
            // On recreation the fragment manager restores the reading fragment itself, so adding
            // it again would stack a second one.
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
        // These flags are set even when the book failed to load and finish was requested, so later
        // callbacks see a consistent state.
        needsLayout = true;
        audioActive = true;

        ((ReaderApp) getApplicationContext()).onAttachReaderActivity(this);

        setupToolbar();

        // Registers this activity as an Observer of database changes; the matching update method
        // receives the notifications.
        DbListener.getInstance().registerObserver(this, 1);

        View videoView = findViewById(IdResources.video_view);
        if (videoView instanceof RdkExoPlayerView) {
            ImageButton orientationButton = (ImageButton) videoView.findViewById(IdResources.exo_rotate_screen);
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
        // The player view is handed to the shared media player manager only when both the
        // application and the view have the expected types; onDestroy hands back null.
        if ((getApplication() instanceof ReaderApplication) && (videoView instanceof IRdkPlayerView)) {
            IRdkMediaPlayerManager playerManager = ((ReaderApplication)getApplication()).getMediaPlayerManager();
            if (playerManager != null) {
                playerManager.setPlayerView((IRdkPlayerView)videoView);
            }
        }
    }

    /**
     * When the layout has an ActionMenuView, items are placed in its menu instead of the one
     * passed in, and the stored menu then refers to that view's menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clear the extended menu items in the options menu
        if(finishIfReadingObjectsIsInvalid()) {
            return false;
        }
        if(hasActionMenuView()) {
            // ActionMenuView may be missing from the layout, so check it before use.
            actionMenuView = (ActionMenuView) findViewById(IdResources.actionMenuView);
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
        // The player manager outlives the activity, so its reference to this activity's video view
        // is cleared here.
        super.onDestroy();

        if(getApplication() instanceof IReaderApplication) {
            IRdkMediaPlayerManager playerManager = ((IReaderApplication)getApplication()).getMediaPlayerManager();
            if(null != playerManager)
                playerManager.setPlayerView((IRdkPlayerView)null);
        }

        ActivityTracker.getInstance().unregister(this);
        optionsMenu = null;

        ((ReaderApp)getApplicationContext()).onDetachReaderActivity();
    }

    /**
     * The DRM error and context are recorded before the dialog is shown, so the crash report keeps
     * them even if the user leaves at once.
     */
    @Override
    public void onDrmError(int errorCode) {
        String drmLastError = DrmManager.getLastError();
        LogAdapter.verbose(logTag, "DrmManager.getLastError = " + drmLastError);
        FirebaseCrashlytics.getInstance().setCustomKey("contentId", book != null ? book.getBookid() : "null");
        FirebaseCrashlytics.getInstance().setCustomKey("contentPath", bookPath);
        // pageSyncState 0 is reported as the general viewer and any other value as the simple
        // viewer.
        FirebaseCrashlytics.getInstance().setCustomKey("viewerMode", (pageSyncState==0) ? "General viewer" : "Simple viewer");
        FirebaseCrashlytics.getInstance().setCustomKey("errorCode", errorCode);
        FirebaseCrashlytics.getInstance().setCustomKey("DrmLastError", drmLastError);
        FirebaseCrashlytics.getInstance().recordException(new Exception("Content open error"));

        // Codes 11, 28 and 29 each get their own message; any other code falls back to the generic
        // cannot-open text.
        switch (errorCode) {
            case 11:
                showCannotOpenDialog(ResourceStrings.STR_MSG_CANNOT_OPEN_FILE_REMOVED);
                break;
            case 28:
                showCannotOpenDialog(ResourceStrings.STR_MSG_EXPIRED_CONTENT);
                break;
            case 29:
                showCannotOpenDialog(ResourceStrings.STR_MSG_OTHER_USER_CONTENT);
                break;
            default:
                showCannotOpenDialog(ResourceStrings.STR_MSG_CANNOT_OPEN);
        }
        // Analytics stay off and media stops once the content cannot be opened.
        analyticsEnabled = false;
        stopMediaPlay();
    }

    @Override
    public void onExternalLinkTapped(String url) {
        Log.i(logTag, "onExternalLinkTapped: On External link tapped. url=" + url);
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();

            // Store links are handled in-app only for content without a reading period end;
            // time-limited content and other hosts go to the external opener.
            if ("ebookstore.example".equalsIgnoreCase(host) && (TextUtils.isEmpty(book.getReadingPeriod_end()))) {
                Log.i(logTag, "onExternalLinkTapped: Link target is reader store site");
                String aidResId = getAidfromItemUrl(url);
                // An in-app store jump needs both an item id parsed from the URL and a logged-in
                // user; otherwise a dialog offers only to share the link.
                if ((!TextUtils.isEmpty(aidResId)) && (ClientConfigMgr.loggedIn())) {
                    if (!Network.isNetworkConnected(this)) {
                        ToastHelper.show(this, getString(ResourceStrings.STR_MSG_NETWORK_UNAVAILABLE), Toast.LENGTH_LONG);
                        return;
                    }
                    launchReadNextOrPrevDetailsWithAidResId(aidResId, 0);
                } else {
                    Log.i(logTag, "onExternalLinkTapped: this url cannot be handled in this version. url=" + url);
                    (new AlertDialog.Builder(this))
                            .setTitle(ResourceStrings.STR_VIEWER_EXTLINK_ERR_TITLE)
                            .setMessage(ResourceStrings.STR_VIEWER_EXTLINK_ERR_DESC)
                            .setPositiveButton(ResourceStrings.STR_OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    arg0.dismiss();
                                }
                            })
                            .setNeutralButton(ResourceStrings.STR_SHARE_LINK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    Intent activityIntent = new Intent(Intent.ACTION_SEND);
                                    activityIntent.setType("text/plain");
                                    activityIntent.putExtra(Intent.EXTRA_SUBJECT, getString(ResourceStrings.STR_READER_APPNAME));
                                    activityIntent.putExtra(Intent.EXTRA_TEXT, getCurrentBook(ReaderKitActivity.this).getTitle() + "\n" + url);
                                    startActivity(Intent.createChooser(activityIntent, getString(ResourceStrings.STR_SHARE_DIALOG_TITLE)));
                                    // FA
                                    if (getAnalytics(ReaderKitActivity.this) != null) {
                                        Bundle p = new Bundle();
                                        p.putString("source", "external_link_msg");
                                        getAnalytics(ReaderKitActivity.this).logEvent("select_share", p);
                                        LogAdapter.verbose(getLogTag(), "FA event: select_share (source=external_link_msg)");
                                    }
                                }
                            })
                            .setNeutralButtonIcon(AppCompatResources.getDrawable(this, ResourceDrawables.cm_ic_share))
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
                        // The URL parameter is passed through the helper before logging, while the
                        // log line keeps the full URL.
                        params.putString("url", StringUtil.checkAndOmitFAParamValue(url));
                        params.putString("contentId", book.getBookid());
                        analytics.logEvent("select_link_external_show_msg", params);
                        LogAdapter.verbose(logTag, "FA event: select_link_external_show_msg (url=" + url + ")");
                    }
                }
            } else {
                Log.i(logTag, "onExternalLinkTapped: Link target is other site or in the time limited content.");
                utils.LinkOpener.open(this, url);

                if (analytics != null) {
                    Bundle params = new Bundle();
                    params.putString("url", StringUtil.checkAndOmitFAParamValue(url));
                    params.putString("contentId", book.getBookid());
                    analytics.logEvent("select_link_external", params);
                    LogAdapter.verbose(logTag, "FA event: select_link_external (url=" + url + ")");
                }
            }
        }

        // The selection is cleared and the selection bar hidden on every path, including an empty
        // URL.
        if (getEpubReader2() != null)
            getEpubReader2().clearSelection();
        this.hideTextSelectionBar();
    }

    @Override
    public void onInitialized (ISearchFeature searchFeature) {
        this.searchFeature = searchFeature;

        // Searching starts automatically on the UI thread when the search feature becomes ready
        // and text is selected.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(getSearchResultPanel(ReaderKitActivity.this) != null && getSelectedText(ReaderKitActivity.this) != null
                        && !getSelectedText(ReaderKitActivity.this).isEmpty()) {
                    getSearchResultPanel(ReaderKitActivity.this).startSearch(getSelectedText(ReaderKitActivity.this));
                }
            }
        });
    }

    @Override
    public void onInternalLinkTapped(String url, int pageIndex) {
       // A repeat tap on the same link target is ignored until a different one is followed;
       // lastSearchQuery must not be null here.
       if (!lastSearchQuery.equals(url)) {
            jumpToUrl(url);
            if (getEpubReader2() != null)
                getEpubReader2().clearSelection();
            this.hideTextSelectionBar();
            lastSearchQuery = url;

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

    @Override
    public void onNonLinearLinkTapped(String linkTarget) {
        // Any open non-linear jump dialog is dismissed first, so only one tagged dialog is ever
        // shown.
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("NL_JUMP");
        if (fragment instanceof DialogFragment) {
            ((DialogFragment)fragment).dismiss();
        }
        NonLinearJumpDialogFragment.newInstance(linkTarget).show(getSupportFragmentManager(), "NL_JUMP");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            return pushBackKey();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Turn type 1 is a normal page turn and hides the end-of-publication view; type 2 shows it.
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

        // Pausing marks the book as already loaded and resets page-jump tracking, so the next
        // resume treats it as a return rather than a first open.
        bookLoaded = true;
        pageJumpObserved = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // When reading objects are invalid the menu is not prepared and false keeps it hidden.
        if (finishIfReadingObjectsIsInvalid()) {
            return false;
        }

        setMenuItemStatus();

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onProgress(ISearchFeature searchFeature, final IEpubSearchResult result) {
        // Search in one page
        if(searchResultPanel != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getSearchResultPanel(ReaderKitActivity.this).addSearchResult((EpubSearchResult) result);
                }
            });
        }

    }
}

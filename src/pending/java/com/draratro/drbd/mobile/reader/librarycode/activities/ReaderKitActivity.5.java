package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.draratro.drbd.android.net.Network;
import com.draratro.drbd.epubreader2.IEpubReader2;
import com.draratro.drbd.epubreader2.ISearchFeature;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.FakeTouchFragment;
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.IAppMarkupStoreCallback;
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.IReaderKitActivity;
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.LoadingFragment;
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.OverlayFragment;
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.ReaderKitOrientationUtil;
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.ReaderKitSettingUtil;
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.SettingsFragment;
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.fragments.ItemDetailsFragment;
import com.draratro.drbd.mobile.reader.librarycode.reading2.ReadingEnums;
import com.draratro.drbd.mobile.reader.librarycode.reading2.utils.RenderUtils;
import com.draratro.drbd.mobile.reader.librarycode.reading2.utils.StringUtils;
import com.draratro.drbd.mobile.reader.librarycode.views.ReaderKitSearchResultPanel;
import com.draratro.drbd.mobile.reader.librarycode.views.ReaderKitTextSelectionBar;
import com.draratro.drbd.mobile.reader.librarycode.views.ReadingSearchView;
import com.draratro.drbd.reader.AppModule.AppPreferencesIf;
import com.draratro.drbd.reader.android.util.LogAdapter;
import res.ColorResources;
import res.IdResources;
import res.ResourceStrings;

import util.AlertIconUtil;
import util.ReaderUiUtil;
import java.util.Observer;

public class ReaderKitActivity extends AppCompatActivity implements IReaderKitActivity, IAppMarkupStoreCallback,
        LoadingFragment.ILoadingFragmentCallback, ISearchFeature.ICallback, Observer {

    private static final String logTag;

    private final int initialValue;

    private enum UtilityState {
        READING_MENU,
        SETTING_PANEL,
        FAKE_TOUCH
    }

    private Book book;
    private String bookPath;
    private String bookPublisher;

    private String selectedText;

    private enum StatusEnum {
        None,
        Reading,
        ReadingMenu,
        TextSelection,
        Setting,
        Search,
    }

    private StatusEnum status;
    private SystemUIController systemUiController;
    private MessageHandler messageHandler;
    int pageSyncState;
    private FirebaseAnalytics analytics;

    private View endOfPublicationView;
    private View searchPanelView;
    private View readingMenuView;
    private ImageView orientationIconImage;
    private View orientationIconLayout;
    private ReadingSearchView searchView;
    private ReaderKitTextSelectionBar textSelectionBar;
    private ReaderKitSearchResultPanel searchResultPanel;
    private Toolbar toolbar;
    private ActionMenuView actionMenuView;
    private ReaderApp readerApp;

    private boolean autoRotate;
    private int currentPage;
    private int contentType;
    private int lastPosition2;
    private Toast toast;
    private Animation fadeInAnimation;
    private Animation fadeInAnimation2;
    private int lastPageIndex;

    private boolean bookInfoShown;
    private boolean endOfPublicationShown;

    private MenuItem firstMenuItem;
    private MenuItem secondMenuItem;
    private MenuItem hideableMenuItem3;
    private MenuItem bookInfoItem;
    private MenuItem fifthMenuItem;
    private MenuItem orientationLockItem;

    private MenuItem bookInfoMenuItem;
    private MenuItem fifthMenuItem2;

    private MenuItem hideableMenuItem9;
    private MenuItem downloadItem;

    private void setLayout() {
        ReadingEnums.OrientationEnum orientationEnum = ReadingEnums.OrientationEnum.Auto;
        // currentPage picks the orientation: 1 is landscape, 2 is portrait, and 0 or any other
        // value falls back to Auto.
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
        // The orientation is set before the views are initialised, so the icon and sensor set-up
        // that follow see the chosen mode.
        ReaderKitOrientationUtil.setScreenOrientation(this, orientationEnum);
        initOrientationIcon();
        initOrientationSensor();
        initSearchView();
        initEndOfPublication();
        initTextSelection();
    }

    @TargetApi(Build.VERSION_CODES.N)
    private void setMenuItemStatus() {
        showMenuItem();
        if (orientationLockItem != null) {
            // In multi-window mode the lock is shown unchecked whatever the stored lock setting
            // is.
            if (isInMultiWindowMode()) {
                orientationLockItem.setChecked(false);
            } else if (ReaderKitOrientationUtil.isOrientationLock()) {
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


        // The purchase and download items are only updated for non-webtoon content. Both require a
        // purchased book whose accrual method is exactly "purchase".
        if (!isWebtoonContent()) {
            // book is dereferenced without a null check, so this path assumes a loaded book.
            if (book.isIs_purchased() && "purchase".equals(book.getAccrual_method())) {
                hideableMenuItem9.setEnabled(true);
                downloadItem.setEnabled(true);
            } else {
                hideableMenuItem9.setEnabled(false);
                downloadItem.setEnabled(false);
            }
        }
    }

    private void setupNormalToolBar() {
        if (toolbar != null && book != null) {
            if (searchView != null) {
                searchView.hideIME();
            }
            // The search view is removed before the title and author come back, undoing what
            // showSearchBar added.
            toolbar.removeView(searchView);
            toolbar.v0(book.getTitle());
            toolbar.r0(book.getAuthor());
            showMenuItem();
            toolbar.setBackground(new PaintDrawable(getResources().getColor(ColorResources.ColorBkgndReadingOverlay)));
        }
        // The position is adjusted even when toolbar or book is null.
        adjustToolbarPosition();
    }

    private void setupReadingFragment() {
        if (readerApp != null) {
            // 0: general viewer, 1: simple viewer
            int selectedType = 0;
            // The simple viewer (1) is used only for fixed content when the "always use general
            // viewer" preference is off. The same condition decides the settings mode and the
            // update notice.
            if (isFixedContent() && !AppPreferencesIf.getInstance().getBoolValue("viewer_use_always_key")) {
                selectedType = 1;
            }
            openViewer(selectedType);
            // pageSyncState records which viewer kind was opened: 0 for general, 1 for simple.
            pageSyncState = selectedType;
            LogAdapter.verbose(logTag, "setupReadingFragment / kind=" + ((selectedType == 0)?"General viewer":"Simple viewer"));
        }
    }

    /**
     * Setup the top toolbar.
     */
    private void setupToolbar() {
        toolbar = findViewById(IdResources.toolBar);
        if (toolbar != null) {
            // With no book, empty strings are shown instead of a title and author.
            toolbar.v0(book != null ? book.getTitle() : "");
            toolbar.r0(book != null ? book.getAuthor() : "");
            ReaderUiUtil.initToolbar(this, toolbar);
            setSupportActionBar(toolbar);
        }
    }

    private void shareBook(Book book) {
        if (book == null) {
            return;
        }
        String message = String.format(getString(ResourceStrings.STR_SHARE_DEFAULT_MESSAGE_FORMAT),
                book.getTitle(),
                book.getAuthor());
        String subject = getString(ResourceStrings.STR_READER_APPNAME);
        String Web_detail = book.getWeb_detail();
        String url = null;

        // A missing web detail leaves url null, so the message carries no link line.
        if (!TextUtils.isEmpty(Web_detail)) {
            Uri web_uri = Uri.parse(Web_detail);
            // The URL is rebuilt from its own parsed path, and the result is appended after a
            // newline.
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
        startActivity(Intent.createChooser(intent, getString(ResourceStrings.STR_SHARE_DIALOG_TITLE)));
    }

    private void showActionMenuView(int status) {
        if (hasActionMenuView() && actionMenuView != null) {
            actionMenuView.setVisibility(status);
            setMenuItemStatus();
        }
    }

    private void showBookDownloadDialog(String msg, final Book book) {
        new AlertDialog.Builder(this)
                .setIcon(AlertIconUtil.getAlertIcon(this))
                .setTitle(getString(ResourceStrings.STR_DOWNLOAD_CONFIRM))
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(ResourceStrings.STR_YES, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        downloadBookOf(ReaderKitActivity.this, book);
                    }
                })
                .setNegativeButton(ResourceStrings.STR_NO, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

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

    private void showCannotOpenDialog(int res) {
        final Activity activity = this;
        new AlertDialog.Builder(this)
                .setIcon(AlertIconUtil.getAlertIcon(this))
                .setMessage(res)
                .setCancelable(false)
                .setPositiveButton(ResourceStrings.STR_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        activity.finish();
                    }
                })
                .show();
    }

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
            // The flag is set to false even though the view has just been shown.
            endOfPublicationShown = false;
        }
    }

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

    @TargetApi(Build.VERSION_CODES.N)
    private void showMenuItem() {
        // Returns early when the reading objects are invalid; that check may finish the activity.
        if (finishIfReadingObjectsIsInvalid()) {
            return;
        }

        // Items are only made visible when autoRotate is set; otherwise their visibility is left
        // as it is.
        if (autoRotate) {
            if (firstMenuItem != null)
                firstMenuItem.setVisible(true);
            if (secondMenuItem != null)
                secondMenuItem.setVisible(true);
            if (hideableMenuItem3 != null) {
                // The third item is shown only for contentType 0.
                if (contentType == 0) {
                    hideableMenuItem3.setVisible(true);
                } else {
                    hideableMenuItem3.setVisible(false);
                }
            }
            if (orientationLockItem != null) {
                // In multi-window mode the orientation lock is disabled, and its visibility is not
                // touched.
                if (isInMultiWindowMode()) {
                    orientationLockItem.setEnabled(false);
                } else {
                    orientationLockItem.setEnabled(true);
                    // The lock item is visible only when currentPage is 0, the Auto orientation.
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
        builder.setIcon(AlertIconUtil.getAlertIcon(activity))
                .setTitle(ResourceStrings.STR_SYNC_TO_LAST_POSITION)
                .setMessage(activity.getString(ResourceStrings.STR_MSG_POSITION_SYNC, args[0], args[1]))
                .setCancelable(false)
                .setPositiveButton(ResourceStrings.STR_YES, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // output is turned into a position string and then used as a CFI jump
                        // target.
                        String positionStr = callGetPositionString(activity, output);
                        callJumpToCfi(activity, positionStr);
                    }
                })
                .setNegativeButton(ResourceStrings.STR_NO, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                });
        builder.create().show();
    }

    private void showSearchBar() {
        if (toolbar != null) {
            hideMenuItem();
            // Title and subtitle are cleared so the search view added next has the toolbar to
            // itself.
            toolbar.v0(null);
            toolbar.r0(null);
            toolbar.addView(searchView);
            toolbar.setVisibility(View.VISIBLE);
            showSearchView();
        }

        if (searchResultPanel != null) {
            searchResultPanel.adjustViewSize(this);
        }
        ReaderUiUtil.setSearchBarVisible(this, true);
    }

    private void showSearchView() {
        requestSearchFeature();
        if (searchPanelView != null) {
            // The system bars are shown and the fade-in runs only on a hidden-to-visible change,
            // so repeat calls do nothing.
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

    private void showTextSelectionBar(PointF center, boolean isMarker) {
        if (textSelectionBar != null) {
            textSelectionBar.setShowAddHighlight(isMarker);
            textSelectionBar.setShowRemoveHighlight(!isMarker);
            textSelectionBar.requestLayout();
        }

        View v = findViewById(IdResources.reading_view);
        final int gapFromTouch = 4;
        // 80dp converted to pixels with the display density; at density 2.0 it gives 160px.
        final int barHeight = (int) (80 * getResources().getDisplayMetrics().density);

        // x centres the bar on center.x (the sum halved is center.x itself), shifted left by half
        // of bar width plus gap. Example: center.x=500, width=196, gap=4 gives x=400.
        float x = (center.x + center.x) / 2 - ((textSelectionBar.getWidth() + gapFromTouch) / 2f);
        // y puts the bar above the touch point, leaving room for the bar, the extra 80dp barHeight
        // and the gap. Example: center.y=600, height=100, density 2 (barHeight 160), gap 4 gives
        // y=336.
        float y = (int) center.y - (textSelectionBar.getHeight() + barHeight + gapFromTouch);

        // Clamp on the right first, then on the left, so a bar wider than the view ends up pinned
        // at x=0 rather than past the left edge.
        if ((x + textSelectionBar.getWidth() + gapFromTouch) > v.getRight()) {
            x = v.getRight() - (textSelectionBar.getWidth() + gapFromTouch);
        }

        if (x < 0) {
            x = 0f;
        }

        // The bottom clamp keeps bar plus barHeight inside the view; the top clamp runs after it,
        // so y is never negative even when the view is shorter than the bar.
        if (y + (barHeight + textSelectionBar.getHeight()) > v.getBottom()) {
            y = v.getBottom() - (barHeight + textSelectionBar.getHeight());
        }

        if (y < 0) {
            y = 0;
        }

        if (readingMenuView != null) {
            // The menu view is placed by padding, not by layout params, so x and y are offsets
            // from its own top-left corner.
            readingMenuView.setPadding((int) x, (int) y, 0, 0);
            readingMenuView.setVisibility(View.VISIBLE);
        }

        // Hiding the reading menu before the status change means hideReadingMenu still sees the
        // old ReadingMenu state.
        if (status == StatusEnum.ReadingMenu) {
            hideReadingMenu();
        }

        updateScreen(StatusEnum.TextSelection);
    }

    private void showToast(String msg, int duration) {
        // The previous toast is cancelled, so only one message is on screen at a time.
        if (toast != null) toast.cancel();
        toast = Toast.makeText(getApplicationContext(), msg, duration);

        int val;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // The bottom offset is 144 at default density in portrait and 96 in landscape, scaled
            // by the vertical dpi; it becomes 288px at 320 ydpi.
            val = Math.round(RenderUtils.convertDPI(144f, DisplayMetrics.DENSITY_DEFAULT, (int) displayMetrics.ydpi));
        } else {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            val = Math.round(RenderUtils.convertDPI(96f, DisplayMetrics.DENSITY_DEFAULT, (int) displayMetrics.ydpi));
        }
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, val);
        toast.show();
    }

    private void showTutorial() {
        // The tutorial runs once: the flag is stored before the activity starts.
        boolean shown = AppPreferencesIf.getInstance().getBoolValue("ShownReadingTutorial", false);
        if (!shown) {
            AppPreferencesIf.getInstance().setBoolValue("ShownReadingTutorial", true);
            Intent intent = new Intent(this, TutorialActivity.class);
            intent.putExtra("tutorial.type", "reading");
            startActivity(intent);
        }
    }

    private void showUtilityFragment(UtilityState status) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (status == UtilityState.READING_MENU) {
            Fragment fragment = OverlayFragment.newInstance();
            showActionMenuView(View.VISIBLE);
            systemUiController.showSystemBars(true);
            // The reading menu replaces whatever is in the utility container.
            ft.q(IdResources.utility_view, fragment);
        } else if (status == UtilityState.SETTING_PANEL) {
            SettingsFragment fragment;
            // The simple viewer gets settings mode 1 and does not call beginSettings; the general
            // viewer gets mode 0 and registers the fragment with the reader.
            if (isFixedContent() && !AppPreferencesIf.getInstance().getBoolValue("viewer_use_always_key")) {
                fragment = SettingsFragment.newInstance(bookPath, 1);
            } else {
                fragment = SettingsFragment.newInstance(bookPath, 0);
                if (getEpubReader2() != null)
                    getEpubReader2().beginSettings(fragment);
            }
            systemUiController.hideSystemBars(true);
            showActionMenuView(View.GONE);
            // The overlay in the utility view is removed so it does not stay under the settings
            // panel.
            Fragment preFragment = getSupportFragmentManager().findFragmentById(IdResources.utility_view);
            if (preFragment != null) {
                ft.p(preFragment);
            }
            ft.q(IdResources.settingsFragment, fragment);
        } else if (status == UtilityState.FAKE_TOUCH) {
            Fragment fragment = FakeTouchFragment.newInstance();
            systemUiController.showSystemBars(true);
            showActionMenuView(View.GONE);
            ft.q(IdResources.utility_view, fragment);
        }
        // The commit runs even if no branch matched, which leaves an empty transaction.
        ft.i();
    }

    private void showViewerUpdateInfo() {
        boolean shown = AppPreferencesIf.getInstance().getBoolValue("ShownUpdateInfo", false);
        // The update notice is shown once, and only in the same situation that selects the simple
        // viewer.
        if (!shown && isFixedContent() && !AppPreferencesIf.getInstance().getBoolValue("viewer_use_always_key")) {
            AppPreferencesIf.getInstance().setBoolValue("ShownUpdateInfo", true);
            AlertDialog dialog =
                    new AlertDialog.Builder(this)
                            .setTitle(ResourceStrings.STR_VIEWER_UPDATE_NOTICE)
                            .setMessage(ResourceStrings.STR_VIEWER_UPDATE_NOTICE_DESC)
                            .setPositiveButton(ResourceStrings.STR_OK, new DialogInterface.OnClickListener() {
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

    private void startOrientationIconAnimation() {
        if (status == StatusEnum.Search)
            return;

        if (orientationIconLayout != null && orientationIconLayout.getVisibility() != View.VISIBLE) {
            // lastPosition2 works as a countdown of the remaining times the icon may be shown. It
            // stops at 0.
            if (lastPosition2 > 0) {
                lastPosition2--;
                updateOrientationIconImage();
                visibleOrientationIconLayout();
                messageHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The layout is checked again after the 2-second delay, because it may
                        // have been hidden in the meantime.
                        if (getOrientationIconLayout(ReaderKitActivity.this) != null && getOrientationIconLayout(ReaderKitActivity.this).getVisibility() == View.VISIBLE) {
                            getOrientationIconLayout(ReaderKitActivity.this).startAnimation(getOrientationIconAnimation(ReaderKitActivity.this));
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
        // Without a network connection the sync is skipped quietly.
        if (!Network.isNetworkConnected(this.getApplicationContext())) {
            return;
        }
        // The activity context is registered with the config manager before the sync task starts.
        ClientConfigMgr.getInstance().setBookReadingActContext(ReaderKitActivity.this);
        new SyncPagePositionTask().startSync();
    }

    private void startSearch() {
        // searchView is used here before the later null check.
        selectedText = searchView.getQuery();
        // A query that is empty after trimming Unicode whitespace shows a toast and does not
        // search.
        if (selectedText == null || StringUtils.trimUnicodeWhitespace(selectedText).length() <= 0) {
            // show message
            showToast(getString(ResourceStrings.STR_SEARCH_EMPTY_TEXT), Toast.LENGTH_SHORT);
            return;
        }

        // hide keyboard
        if (searchView != null) {
            searchView.hideIME();
        }

        // Searches with the untrimmed text.
        if (searchResultPanel != null && selectedText != null && !selectedText.isEmpty()) {
            searchResultPanel.startSearch(selectedText);
        }
    }

    private void stopMediaPlay() {
        IEpubReader2 reader2 = getEpubReader2();
        if (reader2 != null)
            reader2.stopAllSounds();
    }
}

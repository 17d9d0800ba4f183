package com.draratro.drbd.mobile.reader.librarycode.activities;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.draratro.drbd.epubreader2.IEpubPackage;
import com.draratro.drbd.epubreader2.IEpubPageInfo;
import com.draratro.drbd.epubreader2.IEpubSetting;
import com.draratro.drbd.epubreader2.ISearchFeature;
import com.draratro.drbd.epubreader2.ReaderApplication;
import com.draratro.drbd.mobile.reader.librarycode.NewReservationDetailsData;
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.IAppMarkupStoreCallback;
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.IReaderKitActivity;
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.LoadingFragment;
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.SettingsFragment;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.externalif.ExternalTask;
import com.draratro.drbd.mobile.reader.librarycode.externalif.ExternalTaskScheduler;
import com.draratro.drbd.mobile.reader.librarycode.externalif.NotificationIf;
import com.draratro.drbd.mobile.reader.librarycode.views.ReadingEndOfPublicationBar;
import com.draratro.drbd.mobile.reader.librarycode.views.ReadingSearchView;
import com.draratro.drbd.reader.AppModule.AppPreferencesIf;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.jp.DrmManager.MetadataParser;
import res.IdResources;
import util.DeviceUtil;
import util.ReaderUiUtil;
import java.nio.charset.StandardCharsets;
import java.util.Observer;

public class ReaderKitActivity extends AppCompatActivity implements IReaderKitActivity, IAppMarkupStoreCallback, LoadingFragment.ILoadingFragmentCallback, ISearchFeature.ICallback, Observer {

    private static final String logTag;

    private final int cfiLegalLength;


    private boolean analyticsEnabled;

    private FirebaseAnalytics analytics;
    // View references
    private View readingMenuView;
    private ReadingSearchView searchView;
    private View searchPanelView;
    private View endOfPublicationView;

    private Book book;


    private IEpubPageInfo pageInfo;
    private String bookPath;
    private String selectedText;
    private boolean audioActive;
    private boolean endOfPublicationShown;
    private SystemUIController systemUiController;

    private boolean loadingFlag;
    private int loadingState;
    private int lastPageIndex;
    private boolean pageRestoreNeeded;
    private int totalPageCount;
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;
    private Animation fadeOutAnimation2;
    private boolean bookInfoShown;
    private boolean autoRotate;
    private int currentPage;
    private MenuItem firstMenuItem;
    private MenuItem secondMenuItem;
    private MenuItem hideableMenuItem3;
    private MenuItem orientationLockItem;
    private MenuItem bookInfoItem;
    private MenuItem fifthMenuItem;
    private MenuItem bookInfoMenuItem;
    private MenuItem fifthMenuItem2;
    private MenuItem hideableMenuItem9;
    private MenuItem downloadItem;
    private FunctionTypeEnum pendingFunction;
    private int contentType;
    private int lastOrientation;
    private long lastTapTime;
    OrientationListener orientationListener;




    // next book info.
    private String nextBookUrl;
    private String nextBookAid;

    private enum StatusEnum {
        None, Reading, ReadingMenu, TextSelection, Setting, Search
    }

    private enum FunctionTypeEnum {
        None, AddHighlight, RemoveHighlight, SearchBook, SearchGoogle
    }

    private enum ReadNextResult {
        Ok, NoBooksFound, LastBook, NeedToDownload, ShowNextBookInfo
    }

    /**
     * Accepts only a path of exactly three segments, "" then "item" then a 20-character id, as in
     * "/item/<20 chars>". Any other shape returns null. The leading slash produces the empty first
     * segment.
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

    private void getBookDetails(String id) {

        ExternalTask reservationDetailsTask = new ExternalTask(22);
        String bookId;
        // Ids longer than 20 characters are cut to their first 20, the same length
        // getAidfromItemUrl accepts.
        if (id.length() > 20) {
            bookId = id.substring(0, 20);
        } else {
            bookId = id;
        }
        // The callback runs when the scheduler finishes the task and may get null, in which case
        // nothing is updated.
        reservationDetailsTask.setObj(new NotificationIf(bookId, 1) {
            @Override
            public void onProcessComplete(Object im) {
                LogAdapter.verbose(logTag, "onProcessComplete()");
                NewReservationDetailsData reservationDetailsData = (NewReservationDetailsData) im;
                if (reservationDetailsData != null) {
                    setPrevBookId(reservationDetailsData.getPrevBookId());
                    setPrevBookAid(reservationDetailsData.getPrevBookAid());
                    setNextBookId(reservationDetailsData.getNextBookId());
                    String nextAid = reservationDetailsData.getNextBookAid();
                    setNextBookAid(nextAid);
                    // The next-book aid is stored as the paid-content aid before any fallback
                    // replaces it, so the paid aid always holds the primary value.
                    setNextPaidContentAid(nextAid);
                    // When the author is empty the next-book id is replaced with the fallback id.
                    if (getBookAuthor() == null || getBookAuthor().isEmpty()) {
                        setNextBookId(reservationDetailsData.getFallbackNextBookId());
                    }
                    // The fallback aid is used only when the primary next aid is null or empty.
                    if (getNextBookAid() == null || getNextBookAid().isEmpty()) {
                        setNextBookAid(reservationDetailsData.getFallbackNextBookAid());
                    }
                    setPrevPaidContentAid(reservationDetailsData.getPrevPaidContentAid());

                    // The final next aid, after any fallback, is persisted.
                    AppPreferencesIf.getInstance().setStringValue(
                            "next_bookaid_current_book", getNextBookAid());
                }
            }
        });
        ExternalTaskScheduler.getInstance().addTask(reservationDetailsTask);
    }

    /**
     * Reads layout properties from the book file. The parser is always closed, even when a getter
     * throws. contentType is 0 for reflow and 1 otherwise. lastOrientation is 1 for right-to-left.
     * currentPage is set to 2 for portrait, 1 for landscape, and 0 otherwise.
     */
    private void getContentProperties() {
        MetadataParser m = null;
        try {
            m = new MetadataParser(bookPath);
            contentType = m.isReflow() ? 0 : 1;
            lastOrientation = m.isRtL() ? 1 : 0;
            currentPage = 0;
            String renditionOrientationStr = m.getRenditionOrientation();
            // A null rendition orientation throws here. The finally block still closes the parser.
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
     * For webtoon content the page number comes straight from pageInfo. Otherwise the larger page
     * number of the shown pair is used. The result is 0 when pageInfo is not yet set.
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
     * Returns null when the application context is not a ReaderApplication or no package is
     * registered for bookPath.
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
     * Converts a position buffer to text, cutting at the last 0x00 byte found scanning from the
     * end. With no zero byte the whole array is decoded. Example: {0x41,0x42,0x00,0x00} gives
     * length 3, so "AB" plus one NUL character. A null or empty array yields "" rather than null.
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
            // No terminator was found, so the whole buffer is decoded instead of a negative
            // length.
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
     * Returns the reading progress as a percentage from 0 to 100, or -1 when the current page or
     * total is unknown (zero or negative). Example: page 37 of 120 gives 30.83, rounded to 31.
     */
    private int getReadLevel() {
        int level = -1;

        double current_page = (double) this.getCurrentPage();
        double total = (double) this.getTotalPage();

        if (total > 0 && current_page > 0) {
            double rate = (current_page / total) * 100;
            // Clamping keeps the value in 0..100 even if the current page exceeds the page total.
            level = (int) Math.round((rate < 0) ? 0 : ((rate > 100) ? 100 : rate));
        }

        return level;
    }

    private int getTotalPage() {
        return this.totalPageCount;
    }




    /**
     * The action menu view is present only when either utility reports support and ReaderUiUtil
     * does not suppress it.
     */
    private boolean hasActionMenuView() {
        return (!(ReaderUiUtil.supportsActionMenu(this) || DeviceUtil.supportsActionMenu(this))
                || ReaderUiUtil.suppressesActionMenu(this)) ? (false) : (true);
    }

    /**
     * Checks if a delayed execution is still pending
     *
     * @return true if both pending values are set
     */
    private boolean hasDelayedExecution() {
        // Both values must differ from the -1 sentinel for an execution to count as pending.
        return this.loadingState != -1 && this.lastPageIndex != -1;
    }

    /**
     * Hides end of publication view
     */
    private void hideEndOfPublication() {
        // Checking for GONE avoids replaying the fade-out on a view that is already hidden. The
        // fade-out end listener then hides the player view.
        if (this.endOfPublicationView != null && this.endOfPublicationView.getVisibility() != View.GONE) {
            this.endOfPublicationView.startAnimation(this.fadeOutAnimation);
            this.endOfPublicationShown = false;
        }
    }

    /**
     * Menu items are hidden only while autoRotate is set. Items not yet created stay null and are
     * skipped.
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
        // The search feature is ended and the selected text cleared even when the panel is already
        // hidden.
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
        if (this.readingMenuView != null) {
            this.readingMenuView.setVisibility(View.INVISIBLE);
        }
        // Hiding the bar returns the screen to the Reading status.
        updateScreen(StatusEnum.Reading);
    }

    /**
     * Hides text selection bar without status change
     */
    private void hideTextSelectionBarWithoutStatusChange() {
        // Clears the selection in the reader before hiding the bar. Unlike hideTextSelectionBar,
        // this leaves the status unchanged.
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
        Fragment settingsFragment = getSupportFragmentManager().findFragmentById(IdResources.settingsFragment);
        if (settingsFragment != null) {
            // finishSettings runs before the fragment is passed to the transaction, so the
            // settings fragment can finish its own work first.
            if (settingsFragment instanceof SettingsFragment) {
                SettingsFragment settings = (SettingsFragment) settingsFragment;
                settings.finishSettings();
                getSupportFragmentManager().beginTransaction().p(settingsFragment).i();
            }
        }

        Fragment f = getSupportFragmentManager().findFragmentById(IdResources.utility_view);
        if (f != null) {
            getSupportFragmentManager().beginTransaction().p(f).i();
        }

        // System bars are hidden again once a utility fragment is closed.
        this.systemUiController.hideSystemBars(true);
        showActionMenuView(View.GONE);
    }

    private void initEndOfPublication() {
        final int animationTime = getResources().getInteger(android.R.integer.config_mediumAnimTime);
        this.endOfPublicationView = findViewById(IdResources.layoutEndOfPublication);
        ReadingEndOfPublicationBar eopBar = endOfPublicationView
                .findViewById(IdResources.panelEndOfPublication);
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
                    // Jumps back to page 1 from the end-of-publication bar.
                    jumpToPage(1);
                }

                @Override
                public void onReadNext() {
                    // readNext runs before logging, so the event records the actual outcome.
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
                                // For ShowNextBookInfo the book author value is logged under the
                                // "url" key.
                                info.putString("url", getBookAuthor());
                                LogAdapter.verbose(logTag, "FA event: read_nextprev_volume (type=ShowNextBookInfo, url=" + getBookAuthor() + ")");
                                break;
                        }
                        analytics.logEvent("read_nextprev_volume", info);
                        LogAdapter.verbose(logTag, "FA event: read_nextprev_volume (source=viewer_eop)");
                    }
                }

                @Override
                public void onShare() {
                    shareBook(getCurrentBook());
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

        // Both fades use the platform medium animation duration.
        this.fadeInAnimation = new AlphaAnimation(0, 1);
        this.fadeInAnimation.setDuration(animationTime);
        this.fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The player view is toggled visible, gone, then visible at the start of the
                // fade-in. The visible state is the one that remains.
                if (getPlayerView() != null) {
                    getPlayerView().setVisibility(View.VISIBLE);
                    getPlayerView().setVisibility(View.GONE);
                    getPlayerView().setVisibility(View.VISIBLE);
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
                // The player view is set to GONE only once the fade-out finishes, so it stays on
                // screen while it fades.
                if (getPlayerView() != null) {
                    getPlayerView().setVisibility(View.GONE);
                }
            }
        });
    }

    private void initFullScreenMode() {
        // Sticky immersive mode hides the system bars, which reappear only briefly on a swipe.
        // SystemUIController is created afterwards, on the reading view.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        this.systemUiController = new SystemUIController(findViewById(IdResources.reading_view), this);
    }

}

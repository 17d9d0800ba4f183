package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.draratro.drbd.epubreader2.ISearchFeature;
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.IAppMarkupStoreCallback;
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.IReaderKitActivity;
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.LoadingFragment;
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.OverlayFragment;
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.ReaderKitOrientationUtil;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.reading2.utils.KeepTurnOnModule;
import com.draratro.drbd.mobile.reader.librarycode.views.ReaderKitSearchResultPanel;
import com.draratro.drbd.reader.AppModule.AppPreferencesIf;
import com.draratro.drbd.reader.android.util.LogAdapter;
import logging.DebugLog;
import resources.IdResources;
import resources.ResourceDrawables;
import resources.ResourceStrings;
import helpers.KeyboardUtil;
import helpers.ThumbnailManager;
import java.util.Observer;

/**
 * Reader screen host: builds the option menu, the orientation-lock icon fade, and the orientation
 * sensor listener, and receives callbacks from the loading fragment, the search feature, the
 * markup store and an Observer source.
 */
public class ReaderKitActivity extends AppCompatActivity
        implements IReaderKitActivity, IAppMarkupStoreCallback, LoadingFragment.ILoadingFragmentCallback,
        ISearchFeature.ICallback, Observer {
    private View orientationIconLayout;
    private ImageView orientationIconImage;
    private Animation hideAnimation;
    OrientationListener orientationListener;
    private View endOfPublicationView;
    private Animation fadeInAnimation;
    private View searchPanelView;
    private ReaderKitSearchResultPanel searchResultPanel;
    private KeepTurnOnModule keepTurnOnModule;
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
    private Book book;
    private int currentPage;
    private final int centerTapZone;
    private final int initialPage;
    private String bookIdentifier;
    private String bookUrl;
    private String nextBookUrl;
    private int loadingState;
    private int initialOrientation;
    private boolean autoRotate;
    private int lastOrientation;
    private String lastSearchQuery;
    private boolean pageJumpObserved;
    private FirebaseAnalytics analytics;

    private enum StatusEnum {
        None, Reading, ReadingMenu, TextSelection, Setting, Search;
    }

    private enum ReadNextResult {
        Ok, NoBooksFound, LastBook, NeedToDownload, ShowNextBookInfo
    }

    private enum UtilityState {
        READING_MENU, SETTING_PANEL, FAKE_TOUCH;
    }

    /**
     * Adds every option item to the given menu. Which items appear depends on content type: the
     * thumbnail item only for fixed, non-webtoon content; the read-prev and read-next icons only
     * for purchased webtoon books; the overflow read-next and read-prev items only for non-webtoon
     * content. Expects book to be set before a webtoon check reaches it.
     */
    private void initMenuItem(Menu menu) {
        if (isFixedContent() && !isWebtoonContent()) {
            // This item is stored in secondMenuItem, and the settings item below overwrites that
            // field, so only the settings item stays reachable through it.
            secondMenuItem = menu.add(0, ResourceStrings.STR_SHOW_THUMBNAIL, 0, getResources().getString(ResourceStrings.STR_SHOW_THUMBNAIL));
            secondMenuItem.setIcon(ResourceDrawables.ic_menu_show_thumbnail);
            secondMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            secondMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    OverlayFragment overlayFragment = getOverlayFragmentOf(ReaderKitActivity.this);
                    if (overlayFragment != null && overlayFragment.isVisible()) {
                        overlayFragment.toggleThumbnailListVisibility();
                        // Places the image scale at one third from the left and one quarter from
                        // the top; these ratios go straight to setImageScale.
                        float leftRatio = 0.33333334F;
                        float topRatio = 0.25F;
                        overlayFragment.setImageScale(leftRatio, topRatio);
                        // Thumbnails are fetched only for fixed content, starting from the pending
                        // page index rather than the page on screen.
                        if (ReaderKitActivity.this.isFixedContent()) {
                            DebugLog.tag("fetchingThumbnail").debug("onMenuItemClick: %s",
                                    ReaderKitActivity.getPendingPageIndex(ReaderKitActivity.this));
                            ThumbnailManager.getInstance().fetchThumbnail(ReaderKitActivity.getReaderApp(ReaderKitActivity.this), ReaderKitActivity.getBookPath(ReaderKitActivity.this),
                                    ReaderKitActivity.getPendingPageIndex(ReaderKitActivity.this), true);
                            // Cancel is called right after the fetch for the same book path, both
                            // with the flag true; keep this order so the request for the pending
                            // page is issued before cancelThumbnails runs.
                            ThumbnailManager.getInstance().cancelThumbnails(ReaderKitActivity.this.getApplicationContext(), ReaderKitActivity.getBookPath(ReaderKitActivity.this), true);
                        }
                    }
                    return true;
                }
            });
        }

        firstMenuItem = menu.add(0, ResourceStrings.STR_GO_TO, 0, getResources().getString(ResourceStrings.STR_GO_TO));
        firstMenuItem.setIcon(ResourceDrawables.cm_ic_jumpto);
        firstMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        firstMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                // Analytics may be null, so every event is guarded. The bundle is empty because
                // the event name alone records the jump-list open.
                if (getAnalytics(ReaderKitActivity.this) != null) {
                    Bundle analyticsBundle = new Bundle();
                    getAnalytics(ReaderKitActivity.this).logEvent("show_jump_list", analyticsBundle);
                    LogAdapter.verbose(getLogTag(), "FA event: show_jump_list");
                }

                ReaderKitActivity.this.showToc(true);
                return true;
            }
        });

        secondMenuItem = menu.add(0, ResourceStrings.STR_SETTINGS, 0, getResources().getString(ResourceStrings.STR_SETTINGS));
        secondMenuItem.setIcon(ResourceDrawables.cm_ic_reading_settings);
        secondMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        secondMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                callUpdateScreen(ReaderKitActivity.this, StatusEnum.Setting);
                return true;
            }
        });

        hideableMenuItem3 = menu.add(0, ResourceStrings.STR_SEARCH, 0, getResources().getString(ResourceStrings.STR_SEARCH));
        hideableMenuItem3.setIcon(ResourceDrawables.cm_ic_search);
        hideableMenuItem3.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        hideableMenuItem3.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // The screen switches to search state first so the search view exists before the
                // keyboard is shown on its search box.
                callUpdateScreen(ReaderKitActivity.this, StatusEnum.Search);

                if (getSearchView(ReaderKitActivity.this) != null) {
                    KeyboardUtil.showKeyboard(getSearchView(ReaderKitActivity.this).getSearchBox());
                    // A fake touch is sent to the utility fragment after the keyboard opens; it is
                    // skipped when there is no search view.
                    callShowUtilityFragment(ReaderKitActivity.this, UtilityState.FAKE_TOUCH);
                }

                return true;
            }
        });

        // Webtoon books get read-prev and read-next as always-visible icons, but only when
        // purchased with the "purchase" accrual method. Other non-webtoon books get the same
        // actions as overflow items further down.
        if (isWebtoonContent() && book.isIs_purchased() && "purchase".equals(book.getAccrual_method())) {
            // The read-previous action is stored in downloadItem, and the read-next action in
            // hideableMenuItem9, in both the webtoon and the non-webtoon branch.
            downloadItem = menu.add(0, ResourceStrings.STR_MENU_READ_PREV, 0, getResources().getString(ResourceStrings.STR_MENU_READ_PREV));
            downloadItem.setIcon(ResourceDrawables.cm_ic_read_prev);
            downloadItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            downloadItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    ReaderKitActivity.callReadPrev(ReaderKitActivity.this);

                    if (getAnalytics(ReaderKitActivity.this) != null) {
                        Bundle analyticsBundle = new Bundle();
                        analyticsBundle.putString("source", "read_prev_btn");
                        getAnalytics(ReaderKitActivity.this).logEvent("read_nextprev_volume", analyticsBundle);
                        LogAdapter.verbose(getLogTag(), "FA event: read_nextprev_volume (source=read_prev_btn)");
                    }

                    return true;
                }
            });

            hideableMenuItem9 = menu.add(0, ResourceStrings.STR_MENU_READ_NEXT, 0, getResources().getString(ResourceStrings.STR_MENU_READ_NEXT));
            hideableMenuItem9.setIcon(ResourceDrawables.cm_ic_read_next);
            hideableMenuItem9.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            hideableMenuItem9.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // callReadNext runs before any analytics check, so navigation happens even
                    // when analytics is unavailable. Its result only picks the "type" value of the
                    // event.
                    ReadNextResult readNextResult = ReaderKitActivity.callReadNext(ReaderKitActivity.this);
                    if (getAnalytics(ReaderKitActivity.this) != null) {
                        Bundle analyticsBundle = new Bundle();
                        analyticsBundle.putString("source", "read_next_btn");
                        switch (readNextResult) {
                            case NoBooksFound: {
                                analyticsBundle.putString("type", "NoBooksFound");
                                LogAdapter.verbose(getLogTag(), "FA event: read_nextprev_volume (type=NoBooksFound)");
                                break;
                            }
                            case LastBook: {
                                analyticsBundle.putString("type", "LastBook");
                                LogAdapter.verbose(getLogTag(), "FA event: read_nextprev_volume (type=LastBook)");
                                break;
                            }
                            case NeedToDownload: {
                                analyticsBundle.putString("type", "NeedToDownload");
                                LogAdapter.verbose(getLogTag(), "FA event: read_nextprev_volume (type=NeedToDownload)");
                                break;
                            }
                            case ShowNextBookInfo: {
                                analyticsBundle.putString("type", "ShowNextBookInfo");
                                // Only ShowNextBookInfo adds the next book's url to the event.
                                analyticsBundle.putString("url", getNextBookUrl(ReaderKitActivity.this));
                                LogAdapter.verbose(getLogTag(), "FA event: read_nextprev_volume (type=ShowNextBookInfo, url=" + getNextBookUrl(ReaderKitActivity.this) + ")");
                                break;
                            }
                            // Ok and any unlisted result are both reported as "OkToOpen".
                            case Ok:
                            default: {
                                analyticsBundle.putString("type", "OkToOpen");
                                LogAdapter.verbose(getLogTag(), "FA event: read_nextprev_volume (type=OkToOpen)");
                                break;
                            }
                        }
                        getAnalytics(ReaderKitActivity.this).logEvent("read_nextprev_volume", analyticsBundle);
                        LogAdapter.verbose(getLogTag(), "FA event: read_nextprev_volume (source=read_next_btn)");
                    }

                    return true;
                }
            });
        }

        // The lock item uses the pre-toggle checked state. Its inverse is saved as the new
        // setting, and the sensor listener is enabled when the item was unchecked and disabled
        // when it was checked.
        orientationLockItem = menu.add(0, ResourceStrings.STR_ORIENTATION_LOCK, 0, getResources().getString(ResourceStrings.STR_ORIENTATION_LOCK));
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
                // After the listener change, the last position is set to 3, the menu is refreshed
                // so the check mark follows the saved setting, and the orientation icon animation
                // is started.
                setLastPosition(ReaderKitActivity.this, 3);
                // Calling onPrepareOptionsMenu directly re-reads the preferences into the
                // checkable items without waiting for the system to reopen the menu.
                onPrepareOptionsMenu(menu);
                callStartOrientationIconAnimation(ReaderKitActivity.this);

                return true;
            }
        });

        bookInfoItem = menu.add(0, ResourceStrings.STR_STATUSBAR_SHOWNALWAYS, 0, getResources().getString(ResourceStrings.STR_STATUSBAR_SHOWNALWAYS));
        bookInfoItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        bookInfoItem.setCheckable(true);
        bookInfoItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem2) {
                AppPreferencesIf preferences = AppPreferencesIf.getInstance();
                // This is the inverted checked state, i.e. the new value, not whether the item is
                // checkable. It is saved under "show_statusbar_always", and the check mark is
                // refreshed from preferences rather than set here.
                boolean checkable = !menuItem2.isChecked();

                preferences.setBoolValue("show_statusbar_always", checkable);
                ReaderKitActivity.this.onPrepareOptionsMenu(menu);

                return true;
            }
        });
        fifthMenuItem = menu.add(0, ResourceStrings.STR_HISTORY_BACK, 0, getResources().getString(ResourceStrings.STR_HISTORY_BACK));
        fifthMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        fifthMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem2) {
                // History back does nothing, not even the analytics event, when no reader is
                // attached. Afterwards the screen is returned to plain reading state.
                if (getEpubReader2() != null) {
                    if (getAnalytics(ReaderKitActivity.this) != null) {
                        Bundle analyticsBundle = new Bundle();
                        getAnalytics(ReaderKitActivity.this).logEvent("jump_page_by_history", analyticsBundle);
                        LogAdapter.verbose(getLogTag(), "FA event: jump_page_by_history (type=prev)");
                    }

                    getEpubReader2().historyBack();
                    callUpdateScreen(ReaderKitActivity.this, StatusEnum.Reading);
                }
                return true;
            }
        });

        bookInfoMenuItem = menu.add(0, ResourceStrings.STR_BOOK_INFO, 0, getResources().getString(ResourceStrings.STR_BOOK_INFO));
        bookInfoMenuItem.setIcon(ResourceDrawables.cm_ic_l_info_list);
        bookInfoMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        bookInfoMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem2) {
                callShowBookInfo(ReaderKitActivity.this);
                return true;
            }
        });
        fifthMenuItem2 = menu.add(0, ResourceStrings.STR_HELP, 0, getResources().getString(ResourceStrings.STR_HELP));
        fifthMenuItem2.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        fifthMenuItem2.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem2) {
                callShowHelp(ReaderKitActivity.this);
                return true;
            }
        });

        // Overflow versions of read-next and read-prev for non-webtoon content. These reuse the
        // same fields and event name as the webtoon icons, with the sources "read_next_menu" and
        // "read_prev_menu".
        if (!isWebtoonContent()) {
            hideableMenuItem9 = menu.add(0, ResourceStrings.STR_MENU_READ_NEXT, 0, getResources().getString(ResourceStrings.STR_MENU_READ_NEXT));
            hideableMenuItem9.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

            hideableMenuItem9.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    ReadNextResult readNextResult = ReaderKitActivity.callReadNext(ReaderKitActivity.this);

                    // FA event: read_nextprev_volume
                    if (getAnalytics(ReaderKitActivity.this) != null) {
                        Bundle analyticsBundle = new Bundle();
                        analyticsBundle.putString("source", "read_next_menu");
                        switch (readNextResult) {
                            case NoBooksFound: {
                                analyticsBundle.putString("type", "NoBooksFound");
                                LogAdapter.verbose(getLogTag(), "FA event: read_nextprev_volume (type=NoBooksFound)");
                                break;
                            }
                            case LastBook: {
                                analyticsBundle.putString("type", "LastBook");
                                LogAdapter.verbose(getLogTag(), "FA event: read_nextprev_volume (type=LastBook)");
                                break;
                            }
                            case NeedToDownload: {
                                analyticsBundle.putString("type", "NeedToDownload");
                                LogAdapter.verbose(getLogTag(), "FA event: read_nextprev_volume (type=NeedToDownload)");
                                break;
                            }
                            case ShowNextBookInfo: {
                                analyticsBundle.putString("type", "ShowNextBookInfo");
                                analyticsBundle.putString("url", getNextBookUrl(ReaderKitActivity.this));
                                LogAdapter.verbose(getLogTag(), "FA event: read_nextprev_volume (type=ShowNextBookInfo, url=" + getNextBookUrl(ReaderKitActivity.this) + ")");
                                break;
                            }
                            case Ok:
                            default: {
                                analyticsBundle.putString("type", "OkToOpen");
                                LogAdapter.verbose(getLogTag(), "FA event: read_nextprev_volume (type=OkToOpen)");
                                break;
                            }
                        }
                        getAnalytics(ReaderKitActivity.this).logEvent("read_nextprev_volume", analyticsBundle);
                        LogAdapter.verbose(getLogTag(), "FA event: read_nextprev_volume (source=read_next_menu)");
                    }

                    return true;
                }
            });

            downloadItem = menu.add(0, ResourceStrings.STR_MENU_READ_PREV, 0, getResources().getString(ResourceStrings.STR_MENU_READ_PREV));
            downloadItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

            downloadItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    ReaderKitActivity.callReadPrev(ReaderKitActivity.this);

                    // FA event: read_nextprev_volume (source=read_prev_menu)
                    if (getAnalytics(ReaderKitActivity.this) != null) {
                        Bundle analyticsBundle = new Bundle();
                        analyticsBundle.putString("source", "read_prev_menu");
                        getAnalytics(ReaderKitActivity.this).logEvent("read_nextprev_volume", analyticsBundle);
                        LogAdapter.verbose(getLogTag(), "FA event: read_nextprev_volume (source=read_prev_menu)");
                    }

                    return true;
                }
            });
        }


        // The method always ends by setting autoRotate to true, whichever items were added.
        autoRotate = true;
    }

    /**
     * Looks up the orientation icon views and builds a fade-out using the platform medium
     * animation time. The layout is hidden only when the animation ends, so it stays visible for
     * the whole fade.
     */
    private void initOrientationIcon() {
        int duration = getResources().getInteger(android.R.integer.config_mediumAnimTime);

        orientationIconLayout = findViewById(IdResources.layoutOrientationIcon);
        orientationIconImage = (ImageView) findViewById(IdResources.imageOrientationIcon);


        // Fades alpha from fully opaque to fully transparent.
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
        // The listener is created here but not enabled. It is enabled or disabled only by the
        // orientation-lock menu item, and code using it must check for null.
        this.orientationListener = new OrientationListener(this, 3);
    }

}

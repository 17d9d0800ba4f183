/*
 * Shows one section of the reading library on a view-pager page. A BookShelfView is filled from a
 * Cursor that a loader produces; the loader ID is the fragment index, and its query depends on the
 * section, state, grouping, sort and content source that loadSettings picks. onStart builds the
 * handler, settings, view and loader in that order, and onStop tears them down again, so those
 * fields hold live objects only between the two calls. Database notifications reach the Observer
 * update method and are posted to a main-looper Handler, which usually calls
 * Loader.onContentChanged; the reloaded cursor then returns through onLoadFinished and
 * updateLibraryViewUI2. Shelf taps open groups, book details, downloads, the reader or store URLs,
 * and long presses drive a multi-select action mode handled in onActionModeMultiSelected.
 */
package com.draratro.drbd.mobile.reader.librarycode.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.draratro.drbd.android.net.Network;
import com.draratro.drbd.java.util.TimeUtil;
import com.draratro.drbd.mobile.reader.librarycode.activities.SonyActivity;
import com.draratro.drbd.mobile.reader.librarycode.activities.SonyViewPagerActivity;
import com.draratro.drbd.mobile.reader.librarycode.activities.WebStoreActivity;
import com.draratro.drbd.mobile.reader.librarycode.common.BooksUpdateUIData;
import com.draratro.drbd.mobile.reader.librarycode.common.MultiSelectItem;
import com.draratro.drbd.mobile.reader.librarycode.common.actionbar.ActionBarManager;
import com.draratro.drbd.mobile.reader.librarycode.common.actionbar.ActionModeMultiSelect;
import com.draratro.drbd.mobile.reader.librarycode.common.actionbar.ActionModeMultiSelectHandler;
import com.draratro.drbd.mobile.reader.librarycode.common.constants.ActionBarConstants;
import com.draratro.drbd.mobile.reader.librarycode.common.constants.LibraryViewConstants;
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.CollectionDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.Group;
import com.draratro.drbd.mobile.reader.librarycode.db.NotificationDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.RSItem;
import com.draratro.drbd.mobile.reader.librarycode.db.RSItemDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.Recommendation;
import com.draratro.drbd.mobile.reader.librarycode.db.RecommendationDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.queries.BaseCursorLoader;
import com.draratro.drbd.mobile.reader.librarycode.db.queries.DbQueryHelper;
import com.draratro.drbd.mobile.reader.librarycode.dblistener.DbListener;
import com.draratro.drbd.mobile.reader.librarycode.externalif.ExternalTask;
import com.draratro.drbd.mobile.reader.librarycode.externalif.ExternalTaskScheduler;
import com.draratro.drbd.mobile.reader.librarycode.externalif.Fullfilment;
import com.draratro.drbd.mobile.reader.librarycode.externalif.IEntitlementsProcessListener;
import com.draratro.drbd.mobile.reader.librarycode.views.ContentDLDialog;
import com.draratro.drbd.mobile.reader.librarycode.views.SDCardCheckDialog;
import com.draratro.drbd.mobile.reader.librarycode.views.homeitemlist.BookShelfView;
import com.draratro.drbd.reader.AppModule.AppPreferencesIf;
import com.draratro.drbd.reader.android.util.LogAdapter;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.Executors;

import app.library.LibraryRefresher;

import app.ui.IconProvider;

import app.library.SeriesFetcher;

import app.resources.DrawableIds;
import app.resources.FormatChangeDialog;
import app.resources.GuiOperations;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

import app.library.ButtonClickCallback;
import app.library.IntervalThrottle;
import app.library.ReaderActivityBusyException;
import app.library.ReadingActivityLauncher;

/**
 * Fragment to be used in the instances of SonyViewPagerActivity to display different kinds of views.
 */
public class LibraryViewFragment extends LibraryViewBaseFragment implements BookShelfView.OnViewItemTouchListener, ActionModeMultiSelect.OnActionModeMultiSelectListener, Observer, LoaderManager.LoaderCallbacks<Cursor>, IEntitlementsProcessListener {

    /**
     * Tag passed to every LogAdapter call in this class, including calls from the inner callback
     * class.
     */
    private static final String CLASS_NAME = "LibraryViewFragment";

    /**
     * Layout choice read from preferences in loadSettings, with default 1, and passed to
     * BookShelfView.initialize. For sections 105 to 107 outside state 9, the values 2 to 5 also
     * pick a grouping column, and any other value keeps the flat state 7.
     */
    public int viewSetting;
    /**
     * Refreshed from ActionBarManager at the end of every loadSettings call and handed to the
     * loader for the library-section queries.
     */
    public ActionBarConstants.ContentSourceEnum contentSource;
    public Context appContext; // just to get analytics service
    /**
     * Scroll holder kept across view rebuilds. cleanupLibraryView2 and onStop fill it from the
     * view, onStop resets it when mScrollReset is set, and each rebuild pushes it back to the
     * view. The setter can replace the object.
     */
    public BookShelfView.BookshelfViewScrollPosition scrollPosition = new BookShelfView.BookshelfViewScrollPosition(0, 0);
    public BookShelfView bookShelfView = null;
    /**
     * Created in createHandler and set to null in onStop; update() posts every database
     * notification into it.
     */
    public Handler bookListHandler = null;
    public FrameLayout listLayout = null;

    /**
     * Latest result from onLoadFinished. getSubtitle2, redrawLibraryView and the handler paths
     * read it, and closeCursor and onLoaderReset clear it.
     */
    public Cursor cursor = null;
    /**
     * Reused carrier for BookShelfView.updateUI: position 0 carries a full cursor and position 1
     * carries a single changed object in extra. It is created in onCreate and set to null in
     * onDestroy, so the handler checks it for null.
     */
    public BooksUpdateUIData uiData = null;

    /**
     * Assigned by loadSettings only for states 7 and 9 and for section 108; other sections and
     * grouped state 8 leave it unchanged. viewInit treats null as sort option 0.
     */
    public ActionBarManager.SortBySettings sortBySettings = null;

    public AppPreferencesIf prefs = null;
    /**
     * Last known orientation, seeded in onCreate and updated in onConfigurationChanged; here it is
     * only logged.
     */
    public int orientation = Configuration.ORIENTATION_UNDEFINED;

    // Multi-Select related
    public ActionModeMultiSelect actionModeMultiSelect = null;
    /**
     * Created lazily by getActionModeMultiSelectHandler, then cleaned up and set to null when the
     * action mode exits or the fragment stops.
     */
    public ActionModeMultiSelectHandler multiSelectHandler = null;
    /**
     * Last selection reported by the shelf on a long press or a selection change. It is reapplied
     * after refreshFragment and redrawLibraryView, so a rebuild keeps the checked items.
     */
    public MultiSelectItem multiSelectItem = null;

    /**
     * Set true by the sort and content-source menus, so onStop resets the scroll instead of saving
     * it; the view-options menu sets it false again.
     */
    public boolean mScrollReset = false;
    /**
     * True only between onLoadFinished and the next closeCursor or onLoaderReset.
     * redrawLibraryView passes it as the done flag to updateLibraryViewUI2.
     */
    public boolean cursorLoaded = false;

    public Menu optionsMenu = null;

    /**
     * Built in onCreate with 1000L; onBookDetailsClicked drops any click for which checkThrottle
     * returns nonzero.
     */
    public IntervalThrottle clickThrottle = null;

    public FirebaseAnalytics analytics = null;

    /**
     * No-argument constructor for framework re-creation; it sets neither section nor state.
     */
    public LibraryViewFragment() {
    }

    /**
     * Section chooses the data shown (for example 105 uses the books title and 108 queries
     * collections). State chooses the level as the code uses it: 7 is a flat list, 8 is a list of
     * groups, and 9 is the items of one group. loadSettings may rewrite state for sections 105 to
     * 107.
     */
    public LibraryViewFragment(int section, int state) {
        this.section = section;
        this.state = state;
    }

    /**
     * Forgets the current cursor and marks it not loaded, so the subtitle and redraw paths see no
     * data until onLoadFinished delivers a new one.
     */
    private void closeCursor() {
        cursor = null;
        cursorLoaded = false;
    }

    /**
     * Builds the handler only when none exists, so it is created once per start and reused. It is
     * bound to the main looper, so every message below runs on the UI thread, whichever thread
     * DbListener notifies from.
     */
    private void createHandler() {
        /* Handler used to handle all the async notifications from DBListener  */
        if (bookListHandler == null) {
            bookListHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {

                    LogAdapter.verbose(CLASS_NAME, "handleMessage()");

                    /* Check if the fragment is eligible for refreshing */
                    final int sec = section;
                    // Sections 100, 101 and 102 are loaded from recommendation and RSItem tables
                    // (see the loader), so book opcodes are ignored there; they react only to
                    // codes 257 or 260 below.
                    boolean shouldRefresh = true;
                    if (sec == 100 || sec == 102 || sec == 101)
                        shouldRefresh = false;

                    /* Inspect the message content */
                    if (msg == null) {
                        return;
                    }

                    switch (msg.what) {

                        /* Update of a single book or of its download percentage */
                        case 3:
                        // Codes 3 and 4 take the single-item path: the changed object goes into
                        // uiData.extra with position 1, and the shelf updates in place without a
                        // cursor reload. Before onCreate or after onDestroy uiData is null, and
                        // the message is dropped.
                        case 4:
                            if (shouldRefresh) {
                                LogAdapter.verbose(CLASS_NAME, "Handling message: BOOK_OP_UPDATE or BOOK_OP_UPDATE_DL_PERCENTAGE");

                                final Object obj = msg.obj;
                                LogAdapter.verbose(CLASS_NAME, "onUpdateReceivedForOneItem()");
                                if (uiData != null) {
                                    uiData.extra = obj;
                                    uiData.position = 1;
                                    updateUI2(uiData);
                                }
                            }
                            break;

                        // Code 256 and the other book codes below trigger a full cursor reload
                        // through onUpdateReceived, but only on book-based sections.
                        case 256:
                            LogAdapter.verbose(CLASS_NAME, "Handling message: BOOK_OP_OTHER");
                            if (shouldRefresh) {
                                onUpdateReceived();
                            }
                            break;

                        /* Recommendations update */
                        case 257:
                            // A recommendation change reloads only the section-100 page, whatever
                            // the shouldRefresh flag says.
                            if (sec == 100) {
                                LogAdapter.verbose(CLASS_NAME, "Handling recommendations update message");
                                onUpdateReceived();
                            }
                            break;

                        case 258:
                            LogAdapter.verbose(CLASS_NAME, "Handling BOOK_OP_DOWNLOAD_COMPLETE message");
                            if (shouldRefresh) {
                                onUpdateReceived();
                            }
                            break;

                        case 259:
                            LogAdapter.verbose(CLASS_NAME, "Handling BOOK_OP_ENTITLEMENTS_ADDED update message");
                            if (shouldRefresh) {
                                onUpdateReceived();
                            }
                            break;

                        /* RsItem update */
                        case 260:
                            // An RSItem change reloads only sections 101 and 102, the two pages
                            // whose loader reads RSItem rows.
                            if (sec == 102 || sec == 101) {
                                LogAdapter.verbose(CLASS_NAME, "Handling rsitem(newpublication/freebook) update message");
                                onUpdateReceived();
                            }
                            break;

                        case 261:
                            LogAdapter.verbose(CLASS_NAME, "Handling BOOK_OP_UNPURCHASED_SERIES_BOOKS_UPDATED message");
                            if (shouldRefresh) {
                                onUpdateReceived();
                            }
                            break;

                        /* Handle anything else */
                        default:
                            // Unknown opcodes still cause a full reload on book-based sections, so
                            // new book operations refresh the list without a code change here.
                            LogAdapter.verbose(CLASS_NAME, "Default: msg.what: " + msg.what);
                            if (shouldRefresh) {
                                onUpdateReceived();
                            }
                            break;
                    }
                }
            };
        }
    }

    /**
     * Clears the cursor reference before destroying loader fragmentIndex, so getSubtitle2 and
     * redraws find no data once the loader is gone.
     */
    private void destroyLoader() {
        final int loaderID = fragmentIndex;
        LogAdapter.debug(CLASS_NAME, "destroyLoader(): LoaderID: " + loaderID);
        closeCursor();

        parentActivity.getSupportLoaderManager().destroyLoader(loaderID);
    }

    /**
     * Starts a download only for books in the download or hidden state. A book already in
     * downloadingprogress returns here without a new task, even when a tap routes it this way.
     */
    private void doDownload(final Book book) {
        if (!"download".equals(book.getBook_state()) && !"hidden".equals(book.getBook_state())) {
            return;
        }

        LogAdapter.info(CLASS_NAME, "setDownloadingBook: " + book.getLogString());

        // check if we have SD card
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Without mounted external storage a dialog is shown and the book keeps its state, so
            // no task is queued and a later tap can retry.
            new SDCardCheckDialog(parentActivity, true).show();
            return;
        }

        // The state is saved before the task is queued, so the reload shows the book as
        // downloading and a repeated tap stops at the state check above.
        book.setBook_state("downloadingprogress");
        BookDbOperation.getInstance().update(book, false);

        // Queues an ExternalTask of type 6 that carries a Fullfilment for the book, then asks the
        // loader to reload so the new state appears.
        ExternalTask task = new ExternalTask(6);
        final Fullfilment fullfilment = new Fullfilment(book);
        task.setObj(fullfilment);
        ExternalTaskScheduler.getInstance().addTask(task);
        onUpdateReceived();
    }

    /**
     * initLoader reuses an existing loader with this ID together with its data; only restartLoader
     * makes onCreateLoader capture changed settings.
     */
    private void initLoader() {
        final int loaderID = fragmentIndex;
        LogAdapter.debug(CLASS_NAME, "initLoader(): LoaderID: " + loaderID);
        // This fragment is the callback, so results return through onCreateLoader, onLoadFinished
        // and onLoaderReset.
        parentActivity.getSupportLoaderManager().initLoader(loaderID, null, this);
    }

    /**
     * Is multi select feature available for the current library view section ?
     *
     * @return true if the current library view section supports multi select mode.
     */
    private boolean isMultiSelectAvailable() {
        // Sections 100, 101 and 102 are the recommendation and RSItem pages; the shelf is
        // initialized without multi-select for them.
        switch (section) {
            case 100:
            case 101:
            case 102:
                return false;
            default:
                return true;
        }
    }

    /**
     * Loads the View settings for the current library section.
     *
     * @param section the library view section
     */
    private void loadSettings(final int section) {
        // Besides reading preferences, this changes state and the grouping fields for sections 105
        // to 107, so onCreateLoader and viewInit must run after it. For example,
        // view_settings_books = 4 gives state 8, groupType sort_title and itemList
        // [prismpublicationName, title]; a value of 1 gives state 7 with a fresh sortBySettings.
        switch (section) {

            case 105:
                // State 9 shows the items of one group and keeps its state and group fields; only
                // its layout preference and sort are refreshed.
                if (state == 9) {
                    viewSetting = AppPreferencesIf.getInstance().getIntValue("view_settings_books_groupitems", 1);
                    sortBySettings = ActionBarManager.getCurrentSortBySettings(section, state);
                } else {
                    viewSetting = AppPreferencesIf.getInstance().getIntValue("view_settings_books", 1);
                    groupType = null;
                    itemList = new ArrayList<>();

                    // Values 2 to 5 switch to the grouped state 8; itemList names the columns
                    // passed to the loader as the columns argument.
                    if (viewSetting == 2) {
                        state = 8;
                        groupType = "sort_author";
                        itemList.add("author");
                    } else if (viewSetting == 3) {
                        state = 8;
                        groupType = "publisher";
                        itemList.add("publisher");
                    } else if (viewSetting == 4) {
                        state = 8;
                        groupType = "sort_title";
                        itemList.add("prismpublicationName");
                        itemList.add("title");
                    } else if (viewSetting == 5) {
                        state = 8;
                        groupType = "genre";
                        itemList.add("genre");
                    } else {
                        state = 7;
                        sortBySettings = ActionBarManager.getCurrentSortBySettings(section, state);
                    }
                }
                break;
            case 106:
                if (state == 9) {
                    viewSetting = AppPreferencesIf.getInstance().getIntValue("view_settings_mags_groupitems", 1);
                    sortBySettings = ActionBarManager.getCurrentSortBySettings(section, state);
                } else {
                    viewSetting = AppPreferencesIf.getInstance().getIntValue("view_settings_mags", 1);
                    groupType = null;
                    itemList = new ArrayList<>();

                    // Magazines have no author grouping: a stored value of 2 falls through to the
                    // flat branch.
                    if (viewSetting == 3) {
                        state = 8;
                        groupType = "publisher";
                        itemList.add("publisher");
                    } else if (viewSetting == 4) {
                        state = 8;
                        groupType = "sort_title";
                        itemList.add("prismpublicationName");
                        itemList.add("title");
                    } else if (viewSetting == 5) {
                        state = 8;
                        groupType = "genre";
                        itemList.add("genre");
                    } else {
                        state = 7;
                        sortBySettings = ActionBarManager.getCurrentSortBySettings(section, state);
                    }
                }
                break;
            case 107:
                if (state == 9) {
                    viewSetting = AppPreferencesIf.getInstance().getIntValue("view_settings_comics_groupitems", 1);
                    sortBySettings = ActionBarManager.getCurrentSortBySettings(section, state);
                } else {
                    viewSetting = AppPreferencesIf.getInstance().getIntValue("view_settings_comics", 1);
                    groupType = null;
                    itemList = new ArrayList<>();

                    // Comics take the same grouping mapping as books, read from their own
                    // preference keys.
                    if (viewSetting == 2) {
                        state = 8;
                        groupType = "sort_author";
                        itemList.add("author");
                    } else if (viewSetting == 3) {
                        state = 8;
                        groupType = "publisher";
                        itemList.add("publisher");
                    } else if (viewSetting == 4) {
                        state = 8;
                        groupType = "sort_title";
                        itemList.add("prismpublicationName");
                        itemList.add("title");
                    } else if (viewSetting == 5) {
                        state = 8;
                        groupType = "genre";
                        itemList.add("genre");
                    } else {
                        state = 7;
                        sortBySettings = ActionBarManager.getCurrentSortBySettings(section, state);
                    }
                }
                break;
            // Sections 103, 104, 100, 101 and 102 only read a layout preference; state, grouping
            // and sortBySettings keep whatever values they held.
            case 103:
                viewSetting = AppPreferencesIf.getInstance().getIntValue("view_settings_recently_read", 1);
                break;
            case 104:
                viewSetting = AppPreferencesIf.getInstance().getIntValue("view_settings_recently_purchased", 1);
                break;
            case 100:
                viewSetting = AppPreferencesIf.getInstance().getIntValue("view_settings_recommendations", 1);
                break;
            case 101:
                viewSetting = AppPreferencesIf.getInstance().getIntValue("view_settings_freebooks", 1);
                break;
            case 102:
                viewSetting = AppPreferencesIf.getInstance().getIntValue("view_settings_newpublications", 1);
                break;
            // Section 108 must have sort settings, because the loader calls them without a null
            // check when it builds the collections query.
            case 108:
                viewSetting = AppPreferencesIf.getInstance().getIntValue("view_settings_collections", 1);
                sortBySettings = ActionBarManager.getCurrentSortBySettings(section, state);
                break;
        }
        // The content source is refreshed for every section, including those that do not pass it
        // to a query.
        contentSource = ActionBarManager.getCurrentContentSource();// Load content source
    }

    /**
     * Starts the next SonyViewPagerActivity showing the items of the selected group.
     *
     * @param grpName the selected group name
     */
    private void newPagerActivity(final String grpName) {
        // The child page gets the same index and section with state 9, the group name and
        // item-details code 12, so it lists only that group's items.
        LogAdapter.verbose(CLASS_NAME, "Start next level. Clicked on Group: " + grpName);
        final Intent intent = new Intent(parentActivity, SonyViewPagerActivity.class);
        intent.putExtra("Fragment Index", fragmentIndex);
        intent.putExtra("LibView Section", section);
        intent.putExtra("LibView State", 9);
        intent.putExtra("Group Name Selected", grpName);
        intent.putExtra("Item Details", 12);
        startActivity(intent);
    }

    /**
     * Asks the running loader to reload in the background; the new cursor then arrives through
     * onLoadFinished.
     */
    private void onUpdateReceived() {
        LogAdapter.verbose(CLASS_NAME, "onUpdateReceived()");

        final LoaderManager loaderManager = parentActivity.getSupportLoaderManager();
        final int id = fragmentIndex;
        final Loader<Cursor> loader = loaderManager.getLoader(id); // get the loader
        // Nothing happens while the loader is missing or not started, for example between onStop
        // and the next onStart, which creates the loader again anyway.
        if (loader != null && loader.isStarted()) {
            LogAdapter.debug(CLASS_NAME, "onUpdateReceived(): Loader#onContentChanged()");
            loader.onContentChanged();
        }
    }

    /**
     * Rebuilds the shelf from the cursor already held instead of reloading it. The order is fixed:
     * initialize the views, restore the selection, feed the data, and restore the scroll position
     * last.
     */
    private void redrawLibraryView() {
        LogAdapter.verbose(CLASS_NAME, "redrawLibraryView");
        bookShelfView.initializeViews();

        // Restore book selection state
        if (multiSelectItem != null) {
            bookShelfView.setMultiSelectedItemsData(multiSelectItem);
        }

        // When no cursor has arrived yet, cursorLoaded is false and the shelf is given null, which
        // clears it.
        updateLibraryViewUI2(cursor, cursorLoaded);

        // Restore scroll position
        bookShelfView.setScrollPositions(scrollPosition);
    }

    /**
     * Re-starts the cursor loader for the current fragment.
     */
    private void restartLoader() {
        // Unlike initLoader, this replaces the old loader, so the new one captures the current
        // section, state, sort, grouping and content source.
        final int loaderID = fragmentIndex;
        LogAdapter.debug(CLASS_NAME, "restartLoader(): LoaderID: " + loaderID);
        closeCursor();
        parentActivity.getSupportLoaderManager().restartLoader(loaderID, null, this);
    }

    /**
     * A null book is ignored. Otherwise this checks the stored download location before handing
     * the book to doDownload.
     */
    private void setDownloadingBook(final Book book) {
        if (book == null) {
            return;
        }

        // Read without a default; the code treats 1 as the SD-card choice.
        final int downloadLocation = AppPreferencesIf.getInstance().getIntValue("download_location_key");

        // The SD card was chosen as download location but is not available
        if (downloadLocation == 1 && !com.draratro.drbd.mobile.reader.librarycode.util.StorageUtil.isLegacyStorage(getActivity().getApplicationContext())) {
            // The preference is set back to 0 before the dialog appears. OK and cancel both
            // continue the download, so the dialog only informs and never stops it.
            AppPreferencesIf.getInstance().setIntValue("download_location_key", 0);

            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
                    .setIcon(IconProvider.getIcon(getActivity()))
                    .setTitle(ResourceIds.STR_DL_LOCATION_CHANGE)
                    .setMessage(ResourceIds.STR_SD_NOT_FOUND)
                    .setPositiveButton(ResourceIds.STR_OK, (d, id) -> {
                        d.dismiss();
                        doDownload(book);
                    })
                    .setOnCancelListener(d -> {
                        d.dismiss();
                        doDownload(book);
                    });
            dialog.create().show();
            return;
        }

        doDownload(book);

    }

    /**
     * Fills fragmentName, which getTitle returns and which updateLibraryViewUI2 compares with the
     * pager's current fragment. Section 108 and unknown sections keep the name they already had.
     */
    private void setTitle(int section) {
        // In the group items state the title is left as it is
        switch (section) {
            case 100:
                fragmentName = getResources().getString(ResourceIds.STR_RECOMMENDATIONS);
                break;
            case 101:
                fragmentName = getResources().getString(ResourceIds.STR_FREEBOOKS_LABEL);
                break;
            case 102:
                fragmentName = getResources().getString(ResourceIds.STR_NEWPUBLICATION_LABEL);
                break;
            case 103:
                fragmentName = getResources().getString(ResourceIds.STR_RECENTLY_READ);
                break;
            case 104:
                fragmentName = getResources().getString(ResourceIds.STR_RECENTLY_PURCHASED);
                break;
            case 105:
                if (state != 9) {
                    fragmentName = getResources().getString(ResourceIds.STR_BOOKS);
                }
                break;
            case 106:
                if (state != 9) {
                    fragmentName = getResources().getString(ResourceIds.STR_MAGAZINES);
                }
                break;
            case 107:
                if (state != 9) {
                    fragmentName = getResources().getString(ResourceIds.STR_COMICS);
                }
                break;
            default:
                break;
        }
        LogAdapter.debug(CLASS_NAME, "setTitle: fragmentSection: " + section + ", fragmentName: " + fragmentName);
    }

    /**
     * Shows the notice for an RSItem whose play limit has run out; LibraryViewFragmentClosure3
     * receives this fragment and the item.
     */
    private void showBookExpiredDialog(RSItem book) {
        final DialogFragment dialog = DialogBuilderFragment.newInstance(new LibraryViewFragmentClosure3(this, book));
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // An older dialog with the same tag is removed and committed first, so at most one copy is
        // shown; commitAllowingStateLoss lets the removal go through even after state has been
        // saved.
        Fragment prev = fm.findFragmentByTag("BOOK_EXPIRED_NOTICE");
        if (prev != null) {
            ft.remove(prev);
            ft.commitAllowingStateLoss();
            ft = fm.beginTransaction();
        }
        dialog.show(ft, "BOOK_EXPIRED_NOTICE");
    }

    /**
     * Shows the library update notice once. The preference flag is set before the dialog shows, so
     * dismissing it or a later crash never brings it back.
     */
    private void showLibraryUpdateInfo(SonyActivity currentActivity) {

        if (!AppPreferencesIf.getInstance().getBoolValue("ShownLibraryUpdateInfo", false)) {
            AppPreferencesIf.getInstance().setBoolValue("ShownLibraryUpdateInfo", true);

            final DialogFragment dialog = DialogBuilderFragment.newInstance(new LibraryUpdateNoticeDialogBuilder(), true, null, null);
            FragmentManager fm = currentActivity.getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment prev = fm.findFragmentByTag("LIBRARY_UPDATE_NOTICE");

            if (prev != null) {
                ft.remove(prev);
                ft.commitAllowingStateLoss();
                ft = fm.beginTransaction();
            }

            dialog.show(ft, "LIBRARY_UPDATE_NOTICE");
        }
    }

    /**
     * Creates the shelf view once per start (onStop sets it to null), then reinitializes it from
     * the current settings. It needs listLayout from onCreateView and a parent activity.
     */
    private void viewInit() {
        LogAdapter.verbose(CLASS_NAME, "viewInit");
        if (bookShelfView == null && parentActivity != null) {
            bookShelfView = new BookShelfView(parentActivity);
        }
        if (bookShelfView != null) {
            // A null sortBySettings is passed as sort option 0.
            final int sortOption = sortBySettings == null ? 0 : sortBySettings.getSortByOption();
            bookShelfView.initialize(viewSetting, section, state, isMultiSelectAvailable(), sortOption);
            bookShelfView.setViewItemTouchListener(this);
            bookShelfView.setVisibility(View.VISIBLE);
            // Replaces whatever listLayout held, so repeated calls from refreshFragment leave
            // exactly one shelf view attached.
            listLayout.removeAllViews();
            listLayout.addView(bookShelfView);
            listLayout.invalidate();
        }
    }

    /**
     * Returns null when no usable cursor exists, otherwise the STR_ITEMS text formatted with an
     * item count that depends on the state.
     */
    @Override
    public final String getSubtitle2() {
        LogAdapter.debug(CLASS_NAME, "getSubtitle()");
        String subtitle = null;

        if (cursor == null || cursor.isClosed()) {
            return subtitle;
        }

        LogAdapter.debug(CLASS_NAME, "mFragmentState : " + state);
        // Grouped rows carry a size column, so the count is a sum: groups of 3, 5 and 2 items give
        // 10, where getCount would give 3. The loop moves the shared cursor, so callers must not
        // rely on its position afterwards.
        if (state == 8) {
            // Groups: add up the sizes of all groups
            int total = 0;
            final Cursor grpcursor = this.cursor;
            if (grpcursor.moveToFirst()) {
                while (!grpcursor.isAfterLast()) {
                    total += grpcursor.getInt(grpcursor.getColumnIndex("size"));
                    grpcursor.moveToNext();
                }
            }
            subtitle = String.format(getResources().getString(ResourceIds.STR_ITEMS), total);
        } else {
            // Flat and group-item states count one row per item.
            final int size = cursor.getCount();
            subtitle = String.format(getResources().getString(ResourceIds.STR_ITEMS), size);
        }
        LogAdapter.verbose(CLASS_NAME, "getSubtitle: " + subtitle);
        return subtitle;
    }

    /**
     * Get a handle to ActionModeMultiSelectHandler
     *
     * @return ActionModeMultiSelectHandler
     */
    public ActionModeMultiSelectHandler getActionModeMultiSelectHandler() {
        LogAdapter.verbose(CLASS_NAME, "getActionModeMultiSelectHandler()");
        // The handler is created lazily and reused, and the context is set again on every call so
        // it follows the current parent activity.
        if (multiSelectHandler == null) {
            multiSelectHandler = new ActionModeMultiSelectHandler();
        }
        if (multiSelectHandler != null) {
            multiSelectHandler.setContext(parentActivity);
        }
        return multiSelectHandler;
    }

    /**
     * Get the bookShelfView for the current fragment.
     *
     * @return the book shelf view
     */
    public BookShelfView getBookShelfView() {
        return bookShelfView;
    }

    /**
     * Gets BookshelfViewScrollPosition
     * This interface should be used for getting/setting BookshelfViewScrollPosition for this fragment.
     *
     * @return this BookshelfViewScrollPosition
     */
    public BookShelfView.BookshelfViewScrollPosition getBookshelfViewScrollPosition() {
        return scrollPosition;
    }

    @Override
    public int getFragmentSection() {
        return section;
    }

    @Override
    public int getFragmentState() {
        return state;
    }

    @Override
    public String getTitle() {
        return getFragmentName();
    }

    /**
     * Always returns true, so the selection counts as consumed. Focus is only checked for logging
     * and never stops the handling.
     */
    @Override
    public boolean handleOnOptionsItemSelected(MenuItem item, Menu menu) {
        LogAdapter.verbose(CLASS_NAME, "handleOnOptionsItemSelected()");
        if (!isInFocus()) {
            LogAdapter.warn(CLASS_NAME, "handleOnOptionsItemSelected -- Not in focus - please check!.");
        }
        LogAdapter.verbose(CLASS_NAME, "handleOnOptionsItemSelected(): Fragment " + this.getTitle() + ": hashcode: " + hashCode() + ",  onOptionsItemSelected() " + item.getTitle());
        final int itemId = item.getItemId();
        // Only when switching to a new choice: grouped views need their stale records restored
        // first, and the count of stale records decides whether LibraryRefresher runs.
        if(!item.isChecked()) {
            // Stale records have to be restored before switching to a grouped view
            if (itemId == ViewIds.actionbar_viewgroups_genre) {
                if (BookDbOperation.getInstance().getStaleGenreRecordCount() > 0) {
                    LibraryRefresher.restoreStaleRecords(getParentActivity());
                }
            } else if (itemId == ViewIds.actionbar_viewgroups_publisher) {
                if (BookDbOperation.getInstance().getStalePublisherRecordCount() > 0) {
                    LibraryRefresher.restoreStaleRecords(getParentActivity());
                }
            } else if (itemId == ViewIds.actionbar_viewgroups_title || itemId == ViewIds.actionbar_viewgroups_author) {
                if (BookDbOperation.getInstance().getStaleGenreRecordCount() > 0) {
                    LibraryRefresher.restoreStaleRecords(getParentActivity());
                }
            }
        }


        // Sort and content-source changes start from the top on return, because onStop resets the
        // scroll position instead of saving it.
        if(itemId == ViewIds.actionbar_sortby || itemId == ViewIds.actionbar_contentsource){
            item.getSubMenu().clearHeader();
            mScrollReset = true;
        }
        // Switching view options keeps the saved scroll position.
        if(itemId == ViewIds.actionbar_viewoptions){
            item.getSubMenu().clearHeader();
            mScrollReset = false;
        }

        // ActionBarManager applies the choice for this section, state, group and collection. The
        // result 1 rebuilds this fragment, 2 refreshes the whole pager, and other values change
        // nothing here.
        int ret = ActionBarManager.getInstance().onOptionsItemSelected(section, state, groupValue, groupType, collectionName, item, menu);

        if (ret == 1) {
            LogAdapter.verbose(CLASS_NAME, "onOptionsItemSelected : Menu Options Changed");
            refreshFragment();

        } else if (ret == 2) {
            LogAdapter.verbose(CLASS_NAME, "onOptionsItemSelected : Menu Options Changed, Refresh required");
            // Check if the option selected needs to refresh unpurchased series books
            String publicationId = null;
            // A local that shadows the prefs field; it is read fresh from the singleton.
            AppPreferencesIf prefs = AppPreferencesIf.getInstance();
            if (prefs != null && (prefs.getBoolValue("last_including_unpurchased_series_books"))) {
                Cursor cursor = uiData.cursor;
                // Takes the first row with a non-empty sonypublicationNameID; for example, rows
                // with "" and then "123" give "123". Any exception, such as one from a null column
                // value, ends the scan with whatever value was found so far.
                if (cursor != null && cursor.moveToFirst()) {
                    try {
                        do {
                            publicationId = cursor.getString(cursor.getColumnIndex("sonypublicationNameID"));
                            if (!publicationId.isEmpty()) {
                                break;
                            }
                        } while (cursor.moveToNext());
                    } catch (Exception ex) {
                    }
                }
                if (publicationId != null && !publicationId.isEmpty()) {
                    try {
                        // only numeric ids are fetched
                        Integer.parseInt(publicationId);
                        // The parse only filters: "123" reaches SeriesFetcher.fetch, while "abc"
                        // throws, is caught, and skips the fetch.
                        SeriesFetcher.fetch(publicationId, 0, false, null);
                    } catch (NumberFormatException e) {
                    }
                }
            }

            // Refreshes every page in the pager, not just this one, because ActionBarManager
            // reported that other pages may need a refresh.
            if (parentActivity instanceof SonyViewPagerActivity) {
                ((SonyViewPagerActivity) parentActivity).refreshViewPager();
            }

        }

        return true;
    }

    /**
     * Stores the menu so updateNotificationIcon can later be called from onCreateView. It rebuilds
     * the menu only once section holds a real value above 99.
     */
    @Override
    public boolean handleOnPrepareOptionsMenu(Menu menu) {
        LogAdapter.verbose(CLASS_NAME, "handleOnPrepareOptionsMenu()");
        if (!isInFocus()) {
            LogAdapter.warn(CLASS_NAME, "handleOnPrepareOptionsMenu -- Not in focus - please check!.");
        }
        optionsMenu = menu;
        boolean result = false;
        if (section > 99) {
            LogAdapter.verbose(CLASS_NAME,  "handleOnPrepareOptionsMenu(): getFragmentName(): " + getFragmentName() + ": hashcode: " + hashCode());
            // The menu is cleared and rebuilt for this section and state each time, so items from
            // another page or state are dropped.
            menu.clear();
            result = ActionBarManager.getInstance().onCreateOptionsMenu(section, state, groupType, menu);

            // While an action mode is open, the pager is told again that multi-select is active,
            // so the rebuilt menu matches it.
            if (actionModeMultiSelect != null) {
                setMultiSelectMode(true);
            }

            // The delete-outdated item is shown only when unlinked contents exist.
            MenuItem item = menu.findItem(ViewIds.actionbar_delete_outdated);
            if(item != null) {
                if(BookDbOperation.getInstance().getUnlinkedContents().isEmpty()) {
                    item.setVisible(false);
                }else {
                    item.setVisible(true);
                }
            }

            // The notification item appears only when logged in and not in search action mode;
            // only then is its icon updated.
            item = menu.findItem(ViewIds.actionbar_notification);
            if(item != null) {
                if(ClientConfigMgr.loggedIn() && !ActionBarManager.getInstance().isInSearchActionMode()) {
                    item.setVisible(true);
                    updateNotificationIcon(menu);
                } else {
                    item.setVisible(false);
                }
            }
        } else {
            LogAdapter.warn(CLASS_NAME, "handleOnPrepareOptionsMenu: mFragment section is not set yet!!");
        }
        return result;
    }

    /**
     * Always reports that no entitlements processing is running.
     */
    @Override
    public boolean isEntitlementsProcessing() {
        return false;
    }

    /**
     * Saves the scroll position and cleans up the book shelf view.
     */
    public final void cleanupLibraryView2() {
        // Saves the scroll position before the children are removed, so it can be restored after
        // viewInit. Exceptions are logged and swallowed, so callers go on to rebuild.
        LogAdapter.verbose(CLASS_NAME, "cleanupLibraryView()");

        try {
            if (bookShelfView != null) {
                LogAdapter.verbose(CLASS_NAME, "cleanupLibraryView");

                bookShelfView.getScrollPositions(scrollPosition);
                bookShelfView.removeAllViews();
                bookShelfView.destroyDrawingCache();
                bookShelfView.cleanupViews();
            }
        } catch (Exception e) {
            LogAdapter.error(CLASS_NAME, "Exception in onExitViewChange", e);
        }
    }

    /**
     * With done false the shelf is cleared through updateUI2(null). With done true the open cursor
     * is put into uiData at position 0; if uiData is null or the cursor is closed, nothing is
     * sent.
     */
    public final void updateLibraryViewUI2(final Cursor cursor, boolean done) {
        LogAdapter.verbose(CLASS_NAME, "updateLibraryViewUI()");
        if (done) {
            if (uiData != null && cursor != null && !cursor.isClosed()) {
                uiData.cursor = cursor;
                LogAdapter.verbose(CLASS_NAME, "updateLibraryViewUI()  mMyBooksUIData.mCursor = " + uiData.cursor);
                uiData.position = 0;
                uiData.dirty = false;
                // Inside the pager, dirty becomes true only when the current page's name equals
                // this fragment's name, and uiData.fragment points at the current page.
                if (parentActivity instanceof SonyViewPagerActivity) {
                    SonyFragmentInterface currentFragment = null;
                    SonyViewPagerActivity vpa = (SonyViewPagerActivity) parentActivity;
                    currentFragment = vpa.getCurrentFragment();
                    String currentFragmentName =  currentFragment.getFragmentName();
                    if (currentFragmentName .equals(fragmentName)) {
                        LogAdapter.verbose(CLASS_NAME, "updateLibraryViewUI()  currentFragment = " + currentFragment.getFragmentName());
                    }

                    uiData.dirty = (currentFragmentName .equals(fragmentName));
                    uiData.fragment = currentFragment;
                }
                updateUI2(uiData);
            }
        } else {
            updateUI2(null);
        }
    }

    /**
     * Updates the action bar title first, only while this page is in focus, then passes the data
     * (or null to clear) to the shelf if it exists.
     */
    public final void updateUI2(BooksUpdateUIData aUIData) {
        LogAdapter.verbose(CLASS_NAME, "updateUI()");
        if (isInFocus()) {
            updateTitle(parentActivity);
        }

        if (bookShelfView != null) {
            bookShelfView.updateUI(aUIData);
        }
    }

    /**
     * Handles callbacks from the action mode: 2 exits it, 1 runs a menu item, 3 selects all and 4
     * deselects all. Cases 3 and 4 assume the shelf view exists.
     */
    @Override
    public void onActionModeMultiSelected(int multiSelectAction, MenuItem menuItem) {
        LogAdapter.verbose(CLASS_NAME, "onActionModeMultiSelected()");
        switch (multiSelectAction) {

            // On exit the selection is cleared, the listener is detached before the mode stops so
            // this path is not entered again, the handler is cleaned up, and the fragment is
            // rebuilt.
            case 2: // action mode exited
                LogAdapter.verbose(CLASS_NAME, "onActionModeMultiSelected: ACTIONMODE_EXITED");
                setMultiSelectMode(false);
                if (bookShelfView != null) {
                    bookShelfView.clearMultiSelectedItemsSet(true);
                    bookShelfView.setMultiSelectMode(false);
                }
                if (actionModeMultiSelect != null) {
                    actionModeMultiSelect.setActionModeMultiSelectListener(null); //when exited unsubscribe it..
                    actionModeMultiSelect.stopActionMode();
                    actionModeMultiSelect = null;
                }
                if (multiSelectHandler != null) {
                    multiSelectHandler.cleanup();
                }
                multiSelectHandler = null;
                refreshFragment();

                break;
            case 1: // action item selected
                LogAdapter.verbose(CLASS_NAME, "onActionModeMultiSelected: ACTIONITEM_SELECTED");
                if (bookShelfView != null) {

                    // Select all and deselect all are matched by menu title text rather than item
                    // ID; both stop here without reading the selection.
                    if (menuItem.getTitle().toString().equals(getString(ResourceIds.STR_SELECT_ALL))) {
                        bookShelfView.onMultiSelectAll();
                        break;
                    } else if (menuItem.getTitle().toString().equals(getString(ResourceIds.STR_DESELECT_ALL))) {
                        bookShelfView.onMultiSelectDeselectAll();
                        break;
                    }

                    // Indices of the checked shelf items; every command below receives this set.
                    final Set<Integer> selIndexSet = bookShelfView.getMultiSelectedItemsSet();

                    // Share goes through a static helper with mode 1 and does not need the lazily
                    // created handler.
                    if (menuItem.getItemId() == ViewIds.actionbar_multiselect_share) {
                        ActionModeMultiSelectHandler.shareItem(this, selIndexSet, 1);

                        if (analytics != null) {
                            final String sectionName = LibraryViewConstants.getSectionName(section);
                            Bundle param = new Bundle();
                            param.putString("source", "library(" + sectionName + ")");
                            analytics.logEvent("select_share", param);
                            LogAdapter.verbose(CLASS_NAME, "FA event: select_share (source=library(" + sectionName + "))");
                        }
                    } else {
                        // The other commands need the handler, which is created and given the
                        // current context here. Each command opens a confirmation or collection
                        // dialog, and some also log an analytics event with the section name.
                        multiSelectHandler = getActionModeMultiSelectHandler();
                        if (multiSelectHandler != null) {
                            if (menuItem.getItemId() == ViewIds.actionbar_multiselect_add_to_collection) {
                                multiSelectHandler.prepareAddToCollectionUIData(this, selIndexSet);
                                if (analytics != null) {
                                    final String sectionName = LibraryViewConstants.getSectionName(section);
                                    Bundle param = new Bundle();
                                    param.putString("source", "library(" + sectionName + ")");
                                    analytics.logEvent("add_to_collection", param);
                                    LogAdapter.verbose(CLASS_NAME, "FA event: add_to_collection (source=library(" + sectionName + "))");
                                }
                            } else if (menuItem.getItemId() == ViewIds.actionbar_multiselect_remove) {
                                multiSelectHandler.showConfirmDeleteSelectedDialog(this, selIndexSet);
                                if (analytics != null) {
                                    final String sectionName = LibraryViewConstants.getSectionName(section);
                                    Bundle param = new Bundle();
                                    param.putString("source", "library(" + sectionName + ")");
                                    analytics.logEvent("delete_books", param);
                                    LogAdapter.verbose(CLASS_NAME, "FA event: delete_books (source=library(" + sectionName + "))");
                                }
                            } else if (menuItem.getItemId() == ViewIds.actionbar_multiselect_move) {
                                multiSelectHandler.showConfirmMoveSelectedDialog(this, selIndexSet);
                            } else if (menuItem.getItemId() == ViewIds.actionbar_multiselect_remove_from_collection) {
                                multiSelectHandler.prepareRemoveFromCollectionUIData(this, selIndexSet, this.getFragmentName(), false);
                            }
                        }
                    }
                }
                break;
            // Selecting all without a menu item, sent by the action mode itself.
            case 3: // select all
                bookShelfView.onMultiSelectAll();
                break;
            case 4: // deselect all
                bookShelfView.onMultiSelectDeselectAll();
                break;
            default:
                LogAdapter.warn(CLASS_NAME, "onActionModeMultiSelected(): Unhandled multiSelectAction");
                break;
        }
    }

    /**
     * A successful result for request code 1 while an action mode is open ends it through the exit
     * path, which also rebuilds the fragment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogAdapter.debug(CLASS_NAME, "onActivityResult() : requestCode: " + requestCode + ", resultCode: " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                if (actionModeMultiSelect != null) {
                    onActionModeMultiSelected(2, null);       // Clean up & refresh fragment
                }
            }
        }
    }

    /**
     * Opens the details page for the tapped item, after throttling repeated clicks.
     */
    @Override
    public void onBookDetailsClicked(int bookShelfPos) {
        LogAdapter.verbose(CLASS_NAME, "onBookDetailsClicked()");
        // Any nonzero result from the throttle means a click came too soon after the last one and
        // is dropped.
        if (clickThrottle.checkThrottle() != 0) {
            LogAdapter.verbose(CLASS_NAME, "onBookDetailsClicked : ClickInterval not permitted.");
            return;
        }

        // -1 means the shelf found no record; a short toast is shown instead.
        if (bookShelfPos != -1) {
            if(analytics != null) {
                Bundle param = new Bundle();
                String sectionName = LibraryViewConstants.getSectionName(section);
                // The shelf position is used as the book's primary key; the book is loaded only to
                // add its ID and an "(unpurchased)" suffix to the analytics source.
                Book book = BookDbOperation.getInstance().getBookByPrimaryKey(String.valueOf(bookShelfPos));
                if (book != null) {
                    param.putString("contentId", book.getBookid());
                    if(book.getAccrual_method().equals("unpurchased")) {
                        sectionName += "(unpurchased)"; //check if unpurchased
                    }
                }
                param.putString("source", sectionName);
                LogAdapter.verbose(CLASS_NAME, "FA event: " + "show_bookinfo (source=" + param.getString("source") + ")");
                analytics.logEvent("show_bookinfo", param);
            }

            LogAdapter.verbose(CLASS_NAME, "Book Item Details for " + bookShelfPos);
            // The details page gets item-details code 10, this page's section, state, group and
            // collection, the book key as a string, and the sort option and order when sort
            // settings exist.
            final Intent intent = new Intent(parentActivity, SonyViewPagerActivity.class);
            intent.putExtra("Fragment Index", fragmentIndex);
            intent.putExtra("LibView Section", section);
            intent.putExtra("Group Type", groupType);
            intent.putExtra("Collection Name", collectionName);
            intent.putExtra("LibView State", state);
            intent.putExtra("Item Details", 10);
            intent.putExtra("Item Details Book Id", "" + bookShelfPos);
            intent.putExtra("Group Name Selected", groupValue);
            if (sortBySettings != null) {
                intent.putExtra("Item Details Sort Option", sortBySettings.getSortByOption());
                intent.putExtra("Item Details Sort Order", sortBySettings.getIsReverseOrder());
            }
            startActivity(intent);
        } else {
            Toast.makeText(this.getParentActivity(), "Book info not found!", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * On rotation the current views are saved and removed, then rebuilt from the cursor already
     * held; no new query runs.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LogAdapter.verbose(CLASS_NAME, "onConfigurationChanged()");
        super.onConfigurationChanged(newConfig);
        LogAdapter.verbose(CLASS_NAME, "onConfigurationChanged: orientation changed from: " + orientation + " to: " + newConfig.orientation);

        orientation = newConfig.orientation;

        if (bookShelfView != null) {
            cleanupLibraryView2();
            redrawLibraryView();
        }
    }

    /**
     * Sets up analytics, the orientation, prefs, uiData and the click throttle. getActivity must
     * be non-null here, because the application context is read from it.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogAdapter.verbose(CLASS_NAME, "onCreate()");
        appContext = getActivity().getApplicationContext();
        analytics = FirebaseAnalytics.getInstance(appContext);

        orientation = getResources().getConfiguration().orientation;
        if (prefs == null) {
            prefs = AppPreferencesIf.getInstance();
        }

        // uiData exists only from here on, so handler messages that arrive earlier are dropped by
        // the null check.
        super.onCreate(savedInstanceState);
        uiData = new BooksUpdateUIData();

        // onBookDetailsClicked calls this throttle without a null check, so it relies on onCreate
        // having run first.
        clickThrottle = new IntervalThrottle(1000L);
    }

    /**
     * Takes a snapshot of the current fields; later changes reach the query only after
     * restartLoader.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int loaderID, Bundle bundle) {
        LogAdapter.debug(CLASS_NAME, "onCreateLoader() id: " + loaderID);

        return new LibraryViewCursorLoader(parentActivity, section, state, collectionName, sortBySettings, groupValue, groupType, contentSource, itemList);
    }

    /**
     * Inflates the page container that viewInit fills. On the first creation optionsMenu is still
     * null, and the icon update does nothing.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogAdapter.verbose(CLASS_NAME, "onCreateView()");
        listLayout = (FrameLayout)inflater.inflate(LayoutIds.book_list_curvone, null);
        updateNotificationIcon(optionsMenu);
        return listLayout;
    }

    /**
     * Drops the cursor and extra references held by uiData; after this the handler drops
     * single-item updates.
     */
    @Override
    public void onDestroy() {
        LogAdapter.verbose(CLASS_NAME, "onDestroy()");

        if (uiData != null) {
            uiData.cursor = null;
            uiData.extra = null;
        }

        uiData = null;
        super.onDestroy();
    }

    /**
     * The format-change dialog appears only when this page is both in focus and resumed.
     */
    @Override
    public void onEntitlementsProcessFinish(boolean ok) {
        LogAdapter.debug(CLASS_NAME, "onEntitlementsProcessFinish() " + section);

        if (isInFocus() && isResumed()) {
            FormatChangeDialog.showIfNeeded(getParentActivity());
        }
    }

    @Override
    public void onEntitlementsProcessStart(String type) {
    }

    @Override
    public void onEntitlementsProcessTerminated() {
    }

    /**
     * The loader's data is no longer valid, so the reference is dropped and the shelf is cleared.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        LogAdapter.debug(CLASS_NAME, "onLoaderReset()");

        // Cursor resetting
        cursor = null;
        cursorLoaded = false;
        updateLibraryViewUI2(null, false);
    }

    /**
     * Stops listening for entitlements events when the page leaves the screen; onPageSelected
     * registers again.
     */
    @Override
    public void onPageDeselected(SonyActivity currentActivity) {
        LogAdapter.verbose(CLASS_NAME, "onPageDeselected() " + section);
        super.onPageDeselected(currentActivity);

        GuiOperations.unregisterEntitlementsProcessListener2(this);
    }

    /**
     * Registers for entitlements events only while in focus, mirroring onPageDeselected and
     * onPause.
     */
    @Override
    public void onPageSelected(SonyActivity currentActivity) {
        LogAdapter.verbose(CLASS_NAME, "onPageSelected() " + section + ", fragment name:" + getFragmentName());
        super.onPageSelected(currentActivity);

        if (isInFocus()) {
            GuiOperations.registerEntitlementsProcessListener2(this);

            if (isResumed()) {
                FormatChangeDialog.showIfNeeded(getParentActivity());
            }

            // Asks the pager's current page, which need not be this instance, to fetch unpurchased
            // series books for its shelf.
            if (currentActivity instanceof SonyViewPagerActivity) {
                SonyFragmentInterface currentFragment = null;
                currentFragment = ((SonyViewPagerActivity) currentActivity).getCurrentFragment();
                if (currentFragment != null && currentFragment instanceof LibraryViewFragment) {
                    BookShelfView bks = ((LibraryViewFragment) currentFragment).getBookShelfView();
                    if (bks != null) {
                        bks.fetchUnpurchasedSeriesBooks();
                    }
                }
            }
        }

        // The one-time library update notice appears only on the group-item pages (state 9) of
        // sections 105 to 107, and only when logged in.
        if ((section == 105 || section == 107 || section == 106) && state == 9) {

            if (ClientConfigMgr.loggedIn()) {
                showLibraryUpdateInfo(currentActivity);
            }

        }

        // A screen_view event is logged only when the page has a non-empty name, so pages whose
        // name is still unset send nothing.
        if(analytics != null && !TextUtils.isEmpty(getFragmentName())) {
            Bundle param = new Bundle();
            param.putString("screen_name", getFragmentName());
            param.putString("screen_class", LibraryViewFragment.class.getSimpleName());
            analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, param);
            LogAdapter.verbose(CLASS_NAME, "FA event: SCREEN_VIEW (SCREEN_NAME= " + param.getString("screen_name") + ")");
        }
    }

    /**
     * Pairs with onResume so the listener is registered only while the fragment is resumed and in
     * focus.
     */
    @Override
    public void onPause() {
        LogAdapter.verbose(CLASS_NAME, "onPause() " + section);
        super.onPause();

        GuiOperations.unregisterEntitlementsProcessListener2(this);
    }

    @Override
    public void onResume() {
        LogAdapter.verbose(CLASS_NAME, "onResume()  " + section + ", fragment name:" + getFragmentName());
        super.onResume();

        if (isInFocus()) {
            GuiOperations.registerEntitlementsProcessListener2(this);
            FormatChangeDialog.showIfNeeded(getParentActivity());
        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        LogAdapter.verbose(CLASS_NAME, "onSaveInstanceState() " + section);
        super.onSaveInstanceState(savedInstanceState);

    }

    /**
     * The order matters: the handler must exist before the observer is registered, settings before
     * viewInit, and viewInit and settings before initLoader, because each step reads fields set by
     * the one before.
     */
    @Override
    public void onStart() {
        LogAdapter.verbose(CLASS_NAME, "onStart()");

        // Checks airplane mode on every start through GuiOperations.
        GuiOperations.checkAirplaneMode(getActivity().getApplicationContext());

        // Tells the pager this page is loaded; onStop reports the opposite.
        if (parentActivity != null && parentActivity instanceof SonyViewPagerActivity) {
            ((SonyViewPagerActivity) parentActivity).setLoaded(this, true);
        }

        LogAdapter.verbose(CLASS_NAME, "onEntry");
        createHandler();
        setTitle(section);
        loadSettings(section);
        viewInit();
        cursorLoaded = false;
        // Clears the shelf until the loader delivers its first cursor through onLoadFinished.
        updateLibraryViewUI2(null, false);
        initLoader();

        if (bookShelfView != null) {
            bookShelfView.setScrollPositions(scrollPosition);
        }

        // From here until onStop, database changes arrive in update() under observer type 1.
        DbListener.getInstance().registerObserver(this, 1);

        super.onStart();
    }

    /**
     * Reverses onStart: the observer goes first, so no message is posted after the handler is
     * dropped; the scroll is saved, multi-select is ended, and the view, handler and loader are
     * released.
     */
    @Override
    public void onStop() {
        LogAdapter.verbose(CLASS_NAME, "onStop() " + section);

        DbListener.getInstance().unRegisterObserver(this, 1);
        if (parentActivity != null && parentActivity instanceof SonyViewPagerActivity) {
            ((SonyViewPagerActivity) parentActivity).setLoaded(this, false);
        }

        LogAdapter.verbose(CLASS_NAME, "onExit");

        // The scroll is saved unless a sort or content-source change asked for a reset, in which
        // case the next start begins at the top.
        if (bookShelfView != null) {
            if (!mScrollReset) {
                bookShelfView.getScrollPositions(scrollPosition);
            } else {
                scrollPosition.reset();
            }
        }

        try {
            // Multi-select teardown mirrors the exit path of onActionModeMultiSelected but does
            // not rebuild the fragment.
            setMultiSelectMode(false);

            // Reset & clean-up multi-select settings
            if (actionModeMultiSelect != null) {
                actionModeMultiSelect.setActionModeMultiSelectListener(null); //when exited unsubscribe it..
                actionModeMultiSelect.stopActionMode();
                actionModeMultiSelect = null;
            }
            if (multiSelectHandler != null) {
                multiSelectHandler.cleanup();
            }
            multiSelectHandler = null;

            if (bookShelfView != null) {
                bookShelfView.clearMultiSelectedItemsSet(false);
                bookShelfView.setMultiSelectMode(false);

                bookShelfView.removeAllViews();
                bookShelfView.destroyDrawingCache();
                bookShelfView.cleanupViews();
                bookShelfView = null;
            }

            try {
                bookListHandler = null;
            } catch (Exception e1) {
                LogAdapter.error(CLASS_NAME, "mBookListHandler = null", e1);
            }
            // Any exception in this teardown is logged and onStop still reaches super.onStop.
            destroyLoader();
        } catch (Exception e) {
            LogAdapter.error(CLASS_NAME, "Exception in onExit", e);
        }

        super.onStop();
    }

    /**
     * Action 0 is a single tap on a Book, Group or RSItem. Actions 1 and 2 start or update
     * multi-select with the MultiSelectItem the shelf passes.
     */
    @Override
    public void onViewItemTouched(int touchAction, Object item) {
        LogAdapter.verbose(CLASS_NAME, "onViewItemTouched()");

        switch (touchAction) {
            case 0: // single click

                if (item instanceof Book) {
                    String bookRecId = "" + ((Book)item).getPrimaryKey();
                    Book selectedBook = BookDbOperation.getInstance().getBookByPrimaryKey(bookRecId);
                    // Book taps act only in the flat state 7 and the group-item state 9. The
                    // record is read again by primary key, so the decision uses the stored state,
                    // not the tapped copy.
                    if (state == 9 || state == 7) {
                        String bookState = selectedBook.getBook_state();

                        LogAdapter.debug(CLASS_NAME, "EV_BOOKLIST_ITEM_CLICK  book_state = " + bookState);
                        // Books not yet on the device go to the download path; all other states
                        // open the reader.
                        if ("download".equals(bookState) || "downloadingprogress".equals(bookState) || "hidden".equals(bookState)) {

                            // Books with a legacy-format payload are launched with a notice
                            // instead of being downloaded.
                            if (selectedBook.hasLegacyFormatPayload()) {
                                ReadingActivityLauncher.launchWithLegacyNotice(parentActivity, selectedBook);
                            } else {
                                final FilesizeCheckCallBack bookCheck = new FilesizeCheckCallBack(selectedBook, parentActivity);

                                // Large contents without Wi-Fi need the user's confirmation first
                                if (parentActivity != null) {
                                    // The large-download check applies only when Wi-Fi is not
                                    // connected, some other network is, and the book is not
                                    // already downloading.
                                    final NetworkInfo.State wifiState = ((ConnectivityManager) parentActivity.getSystemService(Context.CONNECTIVITY_SERVICE))
                                            .getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
                                    if (NetworkInfo.State.CONNECTED != wifiState && Network.isNetworkConnected(parentActivity)
                                            && !"downloadingprogress".equals(selectedBook.getBook_state())) {
                                        final String fileSize = selectedBook.getFile_size();
                                        // For example, a file_size of 60000000 reaches the
                                        // 50000000 limit and shows the confirmation dialog, which
                                        // continues through FilesizeCheckCallBack; a size of 1000,
                                        // or an empty size, downloads at once.
                                        if (fileSize != null && fileSize.length() > 0 && 50000000L <= Long.parseLong(fileSize)) {
                                            ContentDLDialog dialog = new ContentDLDialog(parentActivity);
                                            dialog.initialize(bookCheck);
                                            dialog.show();
                                            FirebaseAnalytics.getInstance(parentActivity).logEvent("show_msg_largecontent_dl", new Bundle());
                                            LogAdapter.verbose("q0", "FA event: show_msg_largecontent_dl");
                                            return;
                                        }
                                    }
                                }

                                // Analytics below logs download_book after this call, including
                                // for a book already in downloadingprogress, for which doDownload
                                // queues nothing.
                                setDownloadingBook(selectedBook);

                                // Region: Analytics for single clicked book download
                                if (analytics != null) {
                                    final String sectionName = LibraryViewConstants.getSectionName(section);
                                    Bundle param = new Bundle();
                                    param.putString("source", "library(" + sectionName + ")");
                                    param.putString("contentId", selectedBook.getBookid());
                                    // contentPlayType is Regular when the book has no
                                    // reading-period end, otherwise LimitedTime.
                                    param.putString("contentPlayType", (TextUtils.isEmpty(selectedBook.getReadingPeriod_end())
                                            ? "Regular"
                                            : "LimitedTime"));
                                    analytics.logEvent("download_book", param);
                                    LogAdapter.verbose(CLASS_NAME, "FA event: download_book (source=" + param.getString("source") + ")");
                                }
                                // End Region
                            }
                        } else {

                            // The path is resolved on the UI thread; the reader is then launched
                            // on a new single-thread executor, and a busy reader is silently
                            // ignored.
                            String fileLocation = selectedBook.getAbsolutePath(getActivity());

                            Executors.newSingleThreadExecutor().execute(() -> {
                                try {
                                    ReadingActivityLauncher.launchBookReadingActivity2(getParentActivity(), selectedBook, fileLocation, 0, false);
                                } catch (ReaderActivityBusyException e) {
                                }
                            });
                        }
                    }
                } else if (item instanceof Group) {
                    // A group tap opens a new pager page listing that group's items.
                    String grpName = ((Group)item).getGroupName();
                    newPagerActivity(grpName);              // On a single item click, launch new activity.
                } else if (item instanceof RSItem) {
                    final RSItem rsItem = (RSItem) item;

                    // check if the book has expired
                    String endDate = rsItem.getPlayTimeLimitDt();
                    // Without an end date, or with one that fails to parse, the span stays
                    // Long.MAX_VALUE, so the item counts as not expired.
                    long endDateSpan = Long.MAX_VALUE;

                    if (!TextUtils.isEmpty(endDate)) {
                        try {
                            endDateSpan = TimeUtil.getTimeDiffFromNow(endDate);
                        } catch (ParseException e) {
                            // Error parsing date
                            LogAdapter.error(CLASS_NAME, "Unable to parse date: " + endDate, e);
                        }
                    }

                    // A span below 1000, including 0 or any negative value, shows the expired
                    // notice instead of opening the URL.
                    if (endDateSpan < 1000) {
                        showBookExpiredDialog(rsItem);
                    } else {
                        final String urlStr = rsItem.getMainURL();
                        if (!TextUtils.isEmpty(urlStr)) {
                            WebStoreActivity.launchUrl(getParentActivity(), urlStr);

                            // for FA -------------------------
                            if (analytics != null) {
                                Bundle param = new Bundle();
                                String sectionName = LibraryViewConstants.getSectionName(section);
                                // For example, section name "books" gives source
                                // "books(unpurchased)", while any other section name gives
                                // "library(free_books)".
                                if(sectionName.equals("books") || sectionName.equals("comics") || sectionName.equals("magazines")) {
                                    sectionName += "(unpurchased)";
                                } else {
                                    sectionName = "library(free_books)";
                                }
                                param.putString("source", sectionName);
                                param.putString("url", urlStr);
                                param.putString("contentId", rsItem.getAid());
                                analytics.logEvent("open_book_streaming", param);
                                LogAdapter.verbose(CLASS_NAME, "FA event: open_book_streaming (source=" + param.getString("source") + ")");
                            }
                        }
                    }
                }

                break;
            // Starting multi-select keeps the selection, creates the action mode, and tells the
            // pager; the shelf enters multi-select only if startActionMode returns non-null.
            case 1: // multi select started
                multiSelectItem = (MultiSelectItem) item;
                actionModeMultiSelect = new ActionModeMultiSelect(parentActivity, section);
                if (bookShelfView != null) {
                    setMultiSelectMode(true);
                    actionModeMultiSelect.setActionModeMultiSelectListener(this);
                    LogAdapter.verbose(CLASS_NAME, multiSelectItem.getNumberOfItems() + " Selected");
                    if (actionModeMultiSelect.startActionMode(multiSelectItem) != null) {
                        bookShelfView.setMultiSelectMode(true);
                    }
                }
                break;
            // Updates only refresh an existing action mode; with none open, just the stored
            // selection changes.
            case 2: // multi select updated
                multiSelectItem = (MultiSelectItem) item;
                if (actionModeMultiSelect != null && multiSelectItem != null) {
                    LogAdapter.verbose(CLASS_NAME, multiSelectItem.getNumberOfItems() + " Selected");
                    actionModeMultiSelect.updateActionMode(multiSelectItem);
                }
                break;
            default:
                LogAdapter.warn(CLASS_NAME, "onViewItemTouched():: Unhandled itemTouchType");
                break;
        }
    }

    /**
     * Rebuilds the page after a settings change: settings are reloaded, the old views are saved
     * and removed, a new shelf is initialized with the saved selection and scroll, and the loader
     * restarts so the query uses the new settings.
     */
    @Override
    public void refreshFragment() {
        LogAdapter.debug(CLASS_NAME, "refreshFragment(): " + this.fragmentName);

        loadSettings(section);
        cleanupLibraryView2();
        LogAdapter.verbose(CLASS_NAME, "initializeLibraryView");
        viewInit();

        if (bookShelfView != null) {
            // Restore book selection state
            if (multiSelectItem != null) {
                bookShelfView.setMultiSelectedItemsData(multiSelectItem);
            }
            // Restore scroll position
            bookShelfView.setScrollPositions(scrollPosition);
        }

        restartLoader();


        // The menu is rebuilt only for the page in focus, so pages off screen do not replace its
        // items.
        if (isInFocus()) {
            parentActivity.invalidateOptionsMenu();
        }
    }

    /**
     * Sets BookshelfViewScrollPosition
     * This interface should be used for getting/setting BookshelfViewScrollPosition for this fragment.
     *
     * @param sp The bookshelfview scroll position
     */
    public void setBookshelfViewScrollPosition(final BookShelfView.BookshelfViewScrollPosition sp) {
        scrollPosition = sp;
    }

    /**
     * Multi-select mode is kept by the pager activity; outside a pager the call is only logged.
     */
    public void setMultiSelectMode(final boolean multiSelectModeOn) {
        LogAdapter.verbose(CLASS_NAME,"setMultiSelectMode()");
        if (parentActivity != null && parentActivity instanceof SonyViewPagerActivity) {
            LogAdapter.verbose(CLASS_NAME, "setMultiSelectMode: " + multiSelectModeOn);

            ((SonyViewPagerActivity) parentActivity).setMultiSelectMode(multiSelectModeOn);
        } else {
            LogAdapter.warn(CLASS_NAME, "setMultiSelectMode not called -- mActivity is either null or not an instance of SonyViewPagerActivity");
        }
    }

    /**
     * This is called to notify an update of a book, recommendation or rsitem.
     * <p>
     * The handling of this call is delegated to the handler
     * associated with this fragment.
     */
    @Override
    public void update(Observable observable, Object o) {
        // Called by DbListener while registered. Each payload becomes a Message: a Book is sent
        // with its own opcode, a Recommendation with 257 and an RSItem with 260, all handled on
        // the main thread by bookListHandler. Other types and null are logged and skipped.
        LogAdapter.verbose(CLASS_NAME, "update()");

        if (o != null) {
            if (o instanceof Book) {
                Book book = (Book) o;
                LogAdapter.verbose(CLASS_NAME, "Update for book:  Title -- " + book.getTitle() + ", Opcode -- " + book.getOpcode());

                // A Book carries its operation code, which selects the branch in createHandler,
                // for example 3 or 4 for an in-place item update.
                final Message msg = new Message();
                msg.what = book.getOpcode();
                msg.obj = book;
                bookListHandler.sendMessage(msg);
            } else if (o instanceof Recommendation) {
                Recommendation rec = (Recommendation) o;
                LogAdapter.verbose(CLASS_NAME, "Update for recommendation :  " + rec.getEntry_title());

                final Message msg = new Message();
                msg.what = 257;
                msg.obj = rec;
                bookListHandler.sendMessage(msg);
            } else if (o instanceof RSItem) {
                RSItem item = (RSItem) o;
                LogAdapter.verbose(CLASS_NAME, "Update for rsitem(freebook/newpublication) :  " + item.getContentsNm());

                final Message msg = new Message();
                msg.what = 260;
                msg.obj = item;
                bookListHandler.sendMessage(msg);
            } else {
                LogAdapter.warn(CLASS_NAME, "Update notification skipped! -- Object other than book/recommendation");
            }
        } else {
            LogAdapter.warn(CLASS_NAME, "Update notification skipped -- null passed in data!");
        }
    }

    /**
     * Switches the notification icon between its unread and read drawables. It needs a menu with
     * the item, an attached fragment and a logged-in user; otherwise the icon stays as it is.
     */
    @Override
    public void updateNotificationIcon(Menu menu) {
        LogAdapter.verbose(CLASS_NAME, "updateNotificationIcon()");
        if (menu != null) {
            MenuItem notificationMenuItem = menu.findItem(ViewIds.actionbar_notification);
            if (notificationMenuItem != null && getActivity() != null) {
                if (isAdded() && ClientConfigMgr.loggedIn()) {
                    final int id;
                    final int librarySection = DrawableIds.ic_store_notification_read;
                    // An empty string is passed as the filter to hasNewNotifications.
                    if (NotificationDbOperation.getInstance().hasNewNotifications("")) {
                        id = DrawableIds.ic_store_notification_unread;
                    } else {
                        id = librarySection;
                    }

                    notificationMenuItem.setIcon(getResources().getDrawable(id));
                }
            }
        }
    }

    /**
     * Receives every loader result and applies only this page's.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Loaders share the activity's LoaderManager, keyed by fragment index, so a result for
        // another page's ID is ignored.
        if (loader.getId() != fragmentIndex ) {
            return;
        }

        LogAdapter.debug(CLASS_NAME, "onLoadFinished() loaderID: " + loader.getId());
        cursor = data;
        cursorLoaded = true;
        updateLibraryViewUI2(data, true);
    }

    /**
     * Receives the large-download dialog buttons for one book. As an inner class it uses the
     * enclosing fragment's analytics, section and setDownloadingBook.
     */
    public class FilesizeCheckCallBack implements ButtonClickCallback {
        public Book book = null;
        public Activity activity = null;

        public FilesizeCheckCallBack(Book book, Activity activity) {
            LogAdapter.verbose(CLASS_NAME, "FilesizeCheckCallBack()");
            this.book = book;
            this.activity = activity;
        }

        @Override
        public void onButtonClickCancel() {
            LogAdapter.verbose(CLASS_NAME, "onButtonClickCancel()");
        }

        /**
         * Continue logs the confirmation, starts the download through the same SD-card check as a
         * direct tap, and tags the analytics source with a _dlchkdlg suffix.
         */
        @Override
        public void onButtonClickContinue() {
            LogAdapter.verbose(CLASS_NAME, "onButtonClickContinue()");
            if (analytics != null) {
                Bundle param = new Bundle();
                analytics.logEvent("show_msg_largecontent_dlcont", param);
                LogAdapter.verbose(CLASS_NAME, "FA event: show_msg_largecontent_dlcont");
            }

            setDownloadingBook(book);

            if (analytics != null) {
                final String sectionName = LibraryViewConstants.getSectionName(section);
                Bundle param = new Bundle();
                param.putString("source", "library(" + sectionName + ")_dlchkdlg");
                param.putString("contentId", book.getBookid());
                param.putString("contentPlayType", TextUtils.isEmpty(book.getReadingPeriod_end()) ? "Regular" : "LimitedTime");
                analytics.logEvent("download_book", param);
                LogAdapter.verbose(CLASS_NAME, "FA event: download_book (source=" + param.getString("source") + ")");
            }
        }

        /**
         * Settings opens the system Wi-Fi settings from the stored activity; no download is
         * started.
         */
        @Override
        public void onButtonClickSettings() {
            LogAdapter.verbose(CLASS_NAME, "onButtonClickSettings()");
            Intent mIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            activity.startActivity(mIntent);
        }
    }

    /**
     * Static, so it holds no reference to the fragment; all query inputs are copied into final
     * fields when onCreateLoader builds it.
     */
    public static final class LibraryViewCursorLoader extends BaseCursorLoader {
        public final String loaderTag = LibraryViewCursorLoader.class.getSimpleName();
        public final int fragmentSection;
        public final int fragmentState;
        public final String collectionName;
        public final ActionBarManager.SortBySettings sortBySettings;
        public final String groupName;
        public final String groupType;
        public final ActionBarConstants.ContentSourceEnum contentSource;
        /**
         * Column names from loadSettings' itemList, passed to the library-section query; for state
         * 8 they name the grouping columns.
         */
        public final List columns;

        public LibraryViewCursorLoader(Context context, int fragmentSection, int fragmentState, String collectionName,
                                       ActionBarManager.SortBySettings sortBySettings, String groupName, String groupType,
                                       ActionBarConstants.ContentSourceEnum contentSource, List<String> columns) {
            super(context);
            this.fragmentSection = fragmentSection;
            this.fragmentState = fragmentState;
            this.collectionName = collectionName;
            this.sortBySettings = sortBySettings;
            this.groupName = groupName;
            this.groupType = groupType;
            this.contentSource = contentSource;
            this.columns = columns;
        }

        /**
         * Picks the query by section: 108 collections, 100 recommendations, 102 and 101 RSItem
         * lists, and any other section the library-section query with state, grouping and content
         * source.
         */
        @Override
        public Cursor loadInBackground() {
            final String message = "loadInBackground()"
                    + "\n mLoaderFragmentSection : " + fragmentSection + "\n mLoaderSortBySettings : " + sortBySettings;

            LogAdapter.debug(this.loaderTag, message);

            Cursor cursor = null;

            // Looks up the collection by name and passes the sort option with the negated reverse
            // flag; sortBySettings must be non-null here.
            if (fragmentSection == 108) {
                cursor = DbQueryHelper.getCollectionsQuery(
                        CollectionDbOperation.getInstance().getCollection(collectionName),
                        sortBySettings.getSortByOption(),
                        !sortBySettings.getIsReverseOrder(),
                        null
                );
            } else if (fragmentSection == 100) {
                final RecommendationDbOperation recommendationDbOperation = RecommendationDbOperation.getInstance();
                // Integer.MAX_VALUE as the limit lets the query return every row.
                cursor = recommendationDbOperation.getRecommendationCursorForLibraryView(Integer.MAX_VALUE);
            } else if (fragmentSection == 102) {
                final RSItemDbOperation rsItemDbOperation = RSItemDbOperation.getInstance();
                cursor = rsItemDbOperation.getRSItemCursorForLibraryView(Integer.MAX_VALUE, "newpublications");
            } else if (fragmentSection == 101) {
                final RSItemDbOperation rsItemDbOperation = RSItemDbOperation.getInstance();
                cursor = rsItemDbOperation.getRSItemCursorForLibraryView(Integer.MAX_VALUE, "freebooks");
            } else {
                // Without sort settings the library query gets sort option 0 and false for the
                // order flag; otherwise it gets the option and the negated reverse flag.
                if (sortBySettings == null) {
                    cursor = DbQueryHelper.getLibrarySectionQuery(
                            fragmentSection, fragmentState, groupType, groupName,
                            0, false, contentSource, null, false, columns, true);
                } else {
                    cursor = DbQueryHelper.getLibrarySectionQuery(
                            fragmentSection, fragmentState, groupType, groupName,
                            sortBySettings.getSortByOption(), !sortBySettings.getIsReverseOrder(), contentSource, null, false, columns, true);
                }
            }
            return cursor;

        }
    }
}

/*
 * Singleton that builds and routes the app bar options menu for the reader's activities, always
 * working on the activity returned by ReaderApp.getCurrentActivity2() at call time rather than a
 * stored one. The onCreateOptionsMenu overloads inflate a menu resource chosen by a reader-state
 * number (and, for some states, a fragment section). They then adjust items that depend on runtime
 * state: login, a running scan or sync, and a debuggable build. The onOptionsItemSelected
 * overloads route a tapped item by group id first and item id second to the static sort, view,
 * content-source and search handlers or to the general handler, and return the handler's int
 * action. Search state lives in instance fields: the library-view onCreateOptionsMenu always
 * switches search mode off, but reopens the search view when setCheckForSearchMode(true) was
 * called first and search mode was on, using the values saved by the last seven-argument
 * onOptionsItemSelected.
 */
package com.draratro.drbd.mobile.reader.librarycode.common.actionbar;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.activities.HomeActivity;
import com.draratro.drbd.mobile.reader.librarycode.activities.SignInReminderDialogActivity;
import com.draratro.drbd.mobile.reader.librarycode.activities.SonyViewPagerActivity;
import com.draratro.drbd.mobile.reader.librarycode.activities.WebStoreActivity;
import com.draratro.drbd.mobile.reader.librarycode.common.constants.ActionBarConstants;
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.externalif.EntitlementsProcessListener;
import com.draratro.drbd.reader.AppModule.AppPreferencesIf;
import com.draratro.drbd.reader.android.util.LogAdapter;

import logging.BooleanLogger;

import app.resources.SdScanManager;
import app.resources.ViewIds;
import app.resources.MenuResourceIds;
import app.resources.ResourceIds;

import app.library.LargeScreenHelper;
import app.library.DevTools;

/**
 * Helper class for managing ActionBar menus and menu items.
 */
public class ActionBarManager {

    /**
     * Filled lazily by getInstance; being public and non-final, any assignment to it changes what
     * getInstance hands out afterwards.
     */
    public static ActionBarManager instance = null;

    private final static String TAG = "ActionBarManager";

    // Indicates whether we are in the Search Action Viewer mode for now
    public boolean inSearchActionMode;
    /**
     * One-shot request flag: the four-argument onCreateOptionsMenu reads it to decide whether to
     * keep search mode and then clears it in every case, so it must be set again before each menu
     * rebuild that should keep search open.
     */
    public boolean checkForSearchMode;

    /**
     * These four values are overwritten by every call of the seven-argument onOptionsItemSelected
     * and are later passed to MenuitemHandlerSearch.setStateValues when the search view is shown
     * or restored; searchMode receives the fragment section number, not a boolean.
     */
    public String searchFilter;
    public String searchSource;
    public String searchScope;
    public int searchMode;

    // Special Menu Handlers
    public final MenuItemHandlerGeneral generalMenuHandler;

    /**
     * Called at the end of every setSearchActionMode call with the new flag value; while null,
     * nobody is notified.
     */
    public OnSearchModeSetListener onSearchModeSetListener;

    // private constructor
    private ActionBarManager() {
        super();
        this.inSearchActionMode = false;
        this.checkForSearchMode = false;

        searchSource = null;
        searchFilter = null;
        searchScope = null;
        searchMode = 0;

        // Created once and final, so whatever state the general handler keeps lasts as long as the
        // singleton does.
        generalMenuHandler = new MenuItemHandlerGeneral();
        onSearchModeSetListener = null;
    }

    /**
     * Gets the current content source
     * 
     * @return ActionBarConstants.ContentSourceEnum
     */
    public static ActionBarConstants.ContentSourceEnum getCurrentContentSource() {

        // Pure delegation; the manager keeps no content-source state of its own.
        return MenuItemHandlerShowContentSource.getCurrentContentSource();
    }

    /**
     * Get the current sort setting
     * 
     * @param readerState
     *            ReaderShellActivity.ReaderState
     * @param fragmentSection
     *            HomeActivity.FragmentSection
     * @return SortBySettings
     */
    public static SortBySettings getCurrentSortBySettings(int readerState, int fragmentSection) {
        // The sort state is owned by MenuItemHandlerSortBy and looked up by the reader state and
        // fragment section pair; this method only forwards both ints.
        return MenuItemHandlerSortBy.getCurrentSortBySettings(readerState, fragmentSection);
    }

    /**
     * Gets the current settings value
     * 
     * @param readerState
     *            ReaderShellActivity.ReaderState
     * @param fragmentSection
     *            HomeActivity.FragmentSection
     * @return int
     */
    private static int getCurrentViewSettings(int readerState, int fragmentSection) {
        return MenuItemHandlerViewSettings.getCurrentViewSettings(readerState, fragmentSection);
    }

    /**
     * Retrieves the one and only instance for ActionBarManager class user.
     * 
     * @return ActionBarManager instance.
     */
    public static synchronized ActionBarManager getInstance() {
        // If the instance is null, create a new instance
        if (instance == null) {
            // The method is synchronized on the class, so two threads making the first call at the
            // same time still end up with a single instance.
            instance = new ActionBarManager();
        }

        return instance;
    }

    public static String getLastSearchText() {
        String lastSearchText = null;

        // Returns null when AppPreferencesIf has no instance; the key read here is the same one
        // setLastSearchText writes.
        AppPreferencesIf prefs = AppPreferencesIf.getInstance();
        if (prefs != null) {
            lastSearchText = prefs.getStringValue("last_search_text");
        }
        return lastSearchText;

    }

    /**
     * modifySortByOptionsMenu
     * 
     * @param menu
     *            Menu
     */
    private void modifySortByOptionsMenu(Menu menu) {

        // Removes only the author entry from the sort-by submenu; with no sort-by item, no
        // submenu, or no author entry, the menu is left as it was. Reached only for reader state
        // 106 from the four-argument onCreateOptionsMenu.
        MenuItem modifySortByOptionsMenu = menu.findItem(ViewIds.actionbar_sortby);
        if (modifySortByOptionsMenu != null) {
            Menu subMenu = modifySortByOptionsMenu.getSubMenu();
            if (subMenu != null) {
                if (subMenu.findItem(ViewIds.actionbar_sortby_author) != null) {
                    subMenu.removeItem(ViewIds.actionbar_sortby_author);
                }

            }
        }

    }

    /**
     * modifyViewSettingsOptionsMenu
     * 
     * @param menu
     *            Menu
     */
    private void modifyViewSettingsOptionsMenu(Menu menu) {

        // Same pattern as modifySortByOptionsMenu, but removes the author grouping entry from the
        // view-options submenu instead.
        MenuItem viewSettingItem = menu.findItem(ViewIds.actionbar_viewoptions);
        if (viewSettingItem != null) {
            Menu subMenu = viewSettingItem.getSubMenu();
            if (subMenu != null) {
                if (subMenu.findItem(ViewIds.actionbar_viewgroups_author) != null) {
                    subMenu.removeItem(ViewIds.actionbar_viewgroups_author);
                }
            }
        }
    }

    /**
     * onGeneralMenuItemsSelected
     * 
     * @param itemId
     *            int
     */
    private void onGeneralMenuItemsSelected(int itemId) {
        // Fallback for both onOptionsItemSelected overloads once no group id or more specific item
        // id has matched; an id that matches none of these branches is ignored without any log.
        if (itemId == ViewIds.actionbar_notification) {
            generalMenuHandler.onActionItemNotificationSelected();
        } else if (itemId == ViewIds.actionbar_refresh) {
            generalMenuHandler.onActionItemSyncPurchasesSelected();
        } else if (itemId == ViewIds.actionbar_scan) {
            generalMenuHandler.onActionItemScanSelected();
        } else if (itemId == ViewIds.actionbar_delete_outdated) {
            generalMenuHandler.onActionItemDeleteOutdatedSelected();
        } else if (itemId == ViewIds.actionbar_preference) {
            generalMenuHandler.onActionItemGlobalSettingsSelected();
        } else if (itemId == ViewIds.actionbar_help) {
            generalMenuHandler.onActionItemHelpSelected();
        } else if (itemId == ViewIds.actionbar_development_feature) {
            LogAdapter.verbose(TAG, "Development Features is selected");
            // The development entry exists only when updateOptionsMenuDynamicItems found a
            // debuggable build, and it opens on whichever activity is current at tap time.
            DevTools.showDevFeatures(ReaderApp.getCurrentActivity2());
        }

    }

    /**
     * set LastSearchText
     * 
     * @param lastSearchText
     *            String
     */
    public static void setLastSearchText(String lastSearchText) {
        // The text is logged before it is stored, so it appears in the debug log even when no
        // preference store exists.
        LogAdapter.debug(TAG, "setLastSearchText: " + lastSearchText);

        AppPreferencesIf prefs = AppPreferencesIf.getInstance();
        // Without a preference store the text is dropped silently, and a later getLastSearchText
        // returns null.
        if (prefs != null) {
            prefs.setStringValue("last_search_text", lastSearchText);
        }
    }

    /**
     * updateOptionsMenuDynamicItems
     * 
     * @param menu
     *            Menu
     */
    private void updateOptionsMenuDynamicItems(Menu menu) {
        // Remove the "Sync Purchases" option if the user is not logged in
        boolean loggedIn = ClientConfigMgr.loggedIn();

        // Removing the refresh item here also means the refresh lookup further down finds nothing
        // and only logs, so the cancel-sync title is never applied for a logged-out user.
        if (!loggedIn) {
            MenuItem syncItem = menu.findItem(ViewIds.actionbar_refresh);
            if (syncItem != null) {
                menu.removeItem(ViewIds.actionbar_refresh);
            }
        }

        // Modify the Scan option to be "Cancel Scan" if there is a scan running
        MenuItem scanItem = menu.findItem(ViewIds.actionbar_scan);
        // The title is only ever switched to the cancel text, never back; both callers inflate the
        // menu just before this runs, so the item starts out with its resource title.
        if (scanItem != null) {
            SdScanManager sdScanMgr = SdScanManager.getInstance();
            // Either a running scan helper or a pending import is enough to turn the item into a
            // cancel action.
            if (sdScanMgr.scanHelperRunning || sdScanMgr.dropboxImportPending) {
                scanItem.setTitle(ResourceIds.STR_CANCEL_SCAN);
            }
        }

        // Modify the Refresh option to be "Cancel Sync" if there is a
        // sync/refresh running
        MenuItem refreshItem = menu.findItem(ViewIds.actionbar_refresh);
        if (refreshItem != null) {
            // Checked on every menu build, so the title reflects the entitlement processing state
            // only at the moment the menu was last created.
            if (EntitlementsProcessListener.getInstance().isEntitlementsProcessing()) {
                refreshItem.setTitle(ResourceIds.STR_CANCEL_SYNC);
            }

        } else {
            LogAdapter.verbose(TAG, "REFRESH MENU ITEM IS NULL");

        }

        // Debuggable builds get an extra developer menu entry
        AppCompatActivity currentActivity = ReaderApp.getCurrentActivity2();
        // Masks the application flags with FLAG_DEBUGGABLE; the result is nonzero only when that
        // bit is set, so release builds without the flag skip the extra entry.
        int isDebuggable = (currentActivity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
        if (isDebuggable != 0) {
            // Added at runtime with a literal title; its id is the one onGeneralMenuItemsSelected
            // matches to open the development features.
            menu.add(Menu.NONE, ViewIds.actionbar_development_feature, Menu.NONE, "Development Features");
        }

    }

    /**
     * Checks if is in Search Action Viewer mode
     * 
     * @return boolean - true: is in Action Viewer mode, false: otherwise.
     */
    public boolean isInSearchActionMode() {
        return inSearchActionMode;

    }

    /**
     * onCreateOptionsMenu
     * 
     * @param readerState
     *            int
     * @param fragmentSection
     *            int
     * @param menu
     *            Menu
     * @return boolean
     */
    public synchronized boolean onCreateOptionsMenu(int readerState, int fragmentSection, String tag, Menu menu) {
        final String METHODTAG = "onCreateOptionsMenu()";
        LogAdapter.verbose(TAG, METHODTAG);

        // Captured before setSearchActionMode(false) below resets the field; moving that call
        // above this block would make the saved value always false.
        boolean saveInSearchMode = false;
        if (checkForSearchMode) {
            // Retain the current Search Mode if requested
            saveInSearchMode = isInSearchActionMode();
        }
        // In any case, turn off flag
        checkForSearchMode = false;

        // Turn Search Mode OFF by default
        setSearchActionMode(false);

        // Depending on the current fragment and tag, we popularate the
        // appropriate menu and display it
        AppCompatActivity currentActivity = ReaderApp.getCurrentActivity2();
        // With no current activity nothing is inflated, a warning is logged, and true is still
        // returned.
        if (currentActivity != null) {
            MenuInflater inflater = currentActivity.getMenuInflater();
            if (inflater != null) {
                // The reader state picks the menu resource; for 105 to 107 the fragment section
                // picks it instead, and 106 also prunes author entries. Example: readerState 106
                // with fragmentSection 9 inflates the group-items menu, removes sort-by author,
                // then sets the sort-by and content-source radio buttons.
                switch (readerState) {
                    case 1:
                        inflater.inflate(MenuResourceIds.options_menu_home, menu);
                        break;
                    case 105:
                    case 106:
                    case 107: {
                        switch (fragmentSection) {
                            case 7:
                                inflater.inflate(MenuResourceIds.options_menu_all_listgridview, menu);
                                // The pruning must follow inflation, since both helpers look up
                                // items that exist only after the resource has been inflated into
                                // the menu.
                                if (readerState == 106) {
                                    modifySortByOptionsMenu(menu);
                                    modifyViewSettingsOptionsMenu(menu);
                                }

                                // Set the appropriately sort-by
                                // radiobutton
                                MenuItemHandlerSortBy.setSortByValue(menu, fragmentSection, readerState);
                                // Set the appropriately sorted-by
                                // radiobutton
                                MenuItemHandlerShowContentSource.setContentSourceValue(menu, readerState,
                                        fragmentSection, tag);

                                break;
                            // This section sets the content-source radio button but no sort-by
                            // value, unlike sections 7 and 9.
                            case 8: {
                                inflater.inflate(MenuResourceIds.options_menu_groupsview, menu);
                                if (readerState == 106) {
                                    modifyViewSettingsOptionsMenu(menu);
                                }

                                // Set the appropriately sorted-by
                                // radiobutton
                                MenuItemHandlerShowContentSource.setContentSourceValue(menu, readerState,
                                        fragmentSection, tag);

                                break;
                            }
                            case 9: {
                                inflater.inflate(MenuResourceIds.options_menu_groupitemsview, menu);
                                if (readerState == 106) {
                                    modifySortByOptionsMenu(menu);
                                }

                                // Set the appropriately sort-by
                                // radiobutton
                                MenuItemHandlerSortBy.setSortByValue(menu, 9, readerState);
                                // Set the appropriately sorted-by
                                // radiobutton
                                MenuItemHandlerShowContentSource.setContentSourceValue(menu, readerState,
                                        fragmentSection, tag);

                                break;
                            }
                            // An unknown section only logs; both breaks are still reached, so the
                            // dynamic items and search restore below still run on a menu with
                            // nothing inflated for it.
                            default:
                                LogAdapter.warn(TAG, METHODTAG + " for ViewPager: Unhandled state: " + fragmentSection);
                                break;
                        }
                        break;
                    }
                    // State 108 sets the sort-by value but not the content-source value.
                    case 108:
                        inflater.inflate(MenuResourceIds.options_menu_collection_listgridview, menu);
                        MenuItemHandlerSortBy.setSortByValue(menu, fragmentSection, readerState);
                        break;
                    case 13:
                        inflater.inflate(MenuResourceIds.options_menu_notification, menu);
                        break;
                    case 100:
                    case 101:
                    case 102:
                        inflater.inflate(MenuResourceIds.options_menu_recommendations, menu);
                        break;
                    case 103:
                    case 104:
                        inflater.inflate(MenuResourceIds.options_menu_recents, menu);
                        break;
                    // An unknown reader state returns early and skips the dynamic-item update and
                    // search restore, although search mode has already been switched off above.
                    default:
                        LogAdapter.warn(TAG, METHODTAG + ". Unhandled FragmentSection: " + readerState);
                        return true;
                }

                // Modify any of the dynamic menu items (ie. Sync, Scan)
                updateOptionsMenuDynamicItems(menu);

                // Restores search by pushing the values saved by the last seven-argument
                // onOptionsItemSelected back into the search handler, then showing and expanding
                // the search action; if the inflated menu has no search item, search mode simply
                // stays off.
                if (saveInSearchMode) {
                    MenuItem searchItem = menu.findItem(ViewIds.actionbar_search);
                    if (searchItem != null) {
                        MenuitemHandlerSearch.setStateValues(searchSource, searchFilter, searchScope, searchMode);
                        MenuitemHandlerSearch.showSearchAction(searchItem, readerState, menu);
                        searchItem.expandActionView();
                    }
                } else {
                    // When search is not restored the toolbar is prepared again; only the home
                    // activity's toolbar is also set to collapsed.
                    if (currentActivity instanceof HomeActivity) {
                        HomeActivity homeActivity = (HomeActivity) currentActivity;
                        Toolbar toolbar = homeActivity.getToolbar();
                        LargeScreenHelper.prepareToolbar(toolbar);
                        LargeScreenHelper.setToolbarExpanded(toolbar, false);
                    } else if (currentActivity instanceof SonyViewPagerActivity) {
                        SonyViewPagerActivity sonyVPAct = (SonyViewPagerActivity) currentActivity;
                        LargeScreenHelper.prepareToolbar(sonyVPAct.getToolbar());

                    }
                }

            }
        } else {
            LogAdapter.warn(TAG, METHODTAG + ": Cannot create menu in AB: Activity null");
        }
        return true;
    }

    /**
     * onOptionsItemSelected
     * 
     * @param readerState
     *            int
     * @param fragmentSection
     *            int
     * @param searchFilter
     *            String
     * @param searchSource
     *            String
     * @param searchScope
     *            String
     * @param item
     *            MenuItem
     * @return int action to be taken.
     */
    public synchronized int onOptionsItemSelected(int readerState, int fragmentSection, String searchFilter,
            String searchSource, String searchScope, MenuItem item, Menu menu) {
        // Saved before dispatch for every tapped item, search or not, so a later search restore
        // uses the values from the latest selection.
        this.searchFilter = searchFilter;
        this.searchSource = searchSource;
        this.searchScope = searchScope;
        this.searchMode = fragmentSection;

        // Stays 0 for the home button, the search item and the general fallback; other branches
        // return whatever their handler reports.
        int resultAction = 0;

        int item_id = item.getItemId();
        int item_group_id = item.getGroupId();
        // The app bar back arrow finishes the current activity without consulting any handler.
        if (item_id == android.R.id.home) {
            // User has clicked the 'Back' button on the AB: close the
            // currently opened activity
            AppCompatActivity currentActivity = ReaderApp.getCurrentActivity2();
            currentActivity.finish();
        } else {
            // Dispatch menu item click events
            if (item_group_id == ViewIds.groupid_actionbar_viewoptions) {
                resultAction = MenuItemHandlerViewSettings.onSubMenuItemSelected(item, fragmentSection, readerState);
            } else if ((item_group_id == ViewIds.groupid_actionbar_contentsource)
                    || (item_group_id == ViewIds.groupid_actionbar_contentsource_including_unpurchased_contents)) {
                // Both content-source groups share one handler, which tells them apart from the
                // item itself.
                resultAction = MenuItemHandlerShowContentSource.onSubMenuItemSelected(item);
            } else if ((item_group_id == ViewIds.groupid_actionbar_sortby)
                    || (item_group_id == ViewIds.groupid_actionbar_sortby_reverse)) {
                resultAction = MenuItemHandlerSortBy.onSubMenuItemSelected(item, fragmentSection, readerState);
            } else if (item_group_id == ViewIds.groupid_actionbar_general) {
                resultAction = generalMenuHandler.onMenuItemSelected(item);
            } else {
                if (item_id == ViewIds.actionbar_viewoptions) {
                    resultAction = MenuItemHandlerViewSettings.onMenuItemSelected(menu, fragmentSection, readerState);
                } else if (item_id == ViewIds.actionbar_contentsource) {
                    resultAction = MenuItemHandlerShowContentSource.onMenuItemSelected(menu);
                } else if (item_id == ViewIds.actionbar_sortby) {
                    resultAction = MenuItemHandlerSortBy.onMenuItemSelected(menu, fragmentSection, readerState);
                } else if (item_id == ViewIds.actionbar_search) {
                    // Uses the fields just assigned at the top of this method, so the search view
                    // opens with this call's filter, source, scope and section; the
                    // inSearchActionMode flag is not changed here.
                    MenuitemHandlerSearch.setStateValues(this.searchSource, this.searchFilter, this.searchScope,
                            this.searchMode);
                    MenuitemHandlerSearch.showSearchAction(item, readerState, menu);
                } else {
                    onGeneralMenuItemsSelected(item_id);
                }
            }
        }
        return resultAction;
    }

    /**
     * setCheckForSearchMode
     * 
     * @param checkForSearchMode
     *            boolean
     */
    public void setCheckForSearchMode(boolean checkForSearchMode) {
        // Only the four-argument onCreateOptionsMenu reads and resets this; the two-argument
        // overload ignores it, so the request stays pending until the next four-argument rebuild.
        this.checkForSearchMode = checkForSearchMode;
    }

    /**
     * setInSearchActionMode
     * 
     * @param inSearchActionMode
     *            boolean
     */
    public void setInSearchActionMode(boolean inSearchActionMode) {
        // Sets the field only; unlike setSearchActionMode it does not hide the keyboard, change
        // multi-select mode or notify the listener.
        this.inSearchActionMode = inSearchActionMode;
    }

    /**
     * setOnSearchModeSetListener
     * 
     * @param onSearchModeSetListener
     *            OnSearchModeSetListener
     */
    public void setOnSearchModeSetListener(OnSearchModeSetListener onSearchModeSetListener) {
        this.onSearchModeSetListener = onSearchModeSetListener;
    }

    /**
     * setSearchActionMode
     * 
     * @param actionMode
     *            boolean
     */
    public void setSearchActionMode(boolean actionMode) {
        // Set Search Mode flag
        BooleanLogger.log("setSearchActionMode: ", TAG, actionMode);
        // The field is updated before the activity and listener are touched, so the listener below
        // receives the new value.
        this.inSearchActionMode = actionMode;

        // If setting to OFF, there is a chance that the soft
        // keyboard is still showing. We need to hide it.
        AppCompatActivity currentActivity = ReaderApp.getCurrentActivity2();
        if (currentActivity != null) {
            // The view-pager activity's multi-select mode follows search mode both when it turns
            // on and when it turns off.
            if (currentActivity instanceof SonyViewPagerActivity) {
                SonyViewPagerActivity sonyViewerActivity = (SonyViewPagerActivity) currentActivity;
                sonyViewerActivity.setMultiSelectMode(actionMode);
            }
            // The keyboard is hidden only when turning search off, and only if a view has focus,
            // since its window token is needed; with nothing focused the keyboard is left alone.
            if (actionMode == false) {
                InputMethodManager imm = (InputMethodManager) currentActivity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                View view = currentActivity.getCurrentFocus();
                if (imm != null && view != null) {
                    LogAdapter.verbose(TAG, "Hiding soft input from window");
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }

        // Runs even when there is no current activity, and on every call, whether or not the flag
        // actually changed.
        if (onSearchModeSetListener != null) {
            onSearchModeSetListener.onSearchModeSet(this.inSearchActionMode);
        }
    }

    /**
     * setTitle
     * 
     * @param bookMode
     *            String
     * @param viewMode
     *            String
     * @param showBackButton
     *            boolean
     */
    public synchronized void setTitle(String bookMode, String viewMode, boolean showBackButton) {
        // Does nothing when there is no current activity or it has no support action bar;
        // otherwise the title, subtitle and back arrow are all set together.
        AppCompatActivity currentActivity = ReaderApp.getCurrentActivity2();
        if (currentActivity != null) {
            ActionBar supportActionBar = currentActivity.getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setTitle(bookMode);
                supportActionBar.setSubtitle(viewMode);
                supportActionBar.setDisplayHomeAsUpEnabled(showBackButton);

            }
        }
    }

    /**
     * onOptionsItemSelected
     * 
     * @param fragmentSection
     *            int
     * @param item
     *            MenuItem
     * @return int
     */
    public synchronized int onOptionsItemSelected(final int fragmentSection, MenuItem item,
            Menu menu) {
        // Overload for the screens built by the two-argument onCreateOptionsMenu; section 4, which
        // that method maps to the store-viewer menus, gets the extra library and URL-dialog
        // handling below.
        int result = 0;
        AppCompatActivity currentActivity = ReaderApp.getCurrentActivity2();

        // Get the resourceId of the selected item
        int resourceId = item.getItemId();
        int itemGroupId = item.getGroupId();
        if (fragmentSection == 4) {

            // For the library item a logged-out user gets the sign-in reminder activity and a
            // logged-in user gets the current activity finished; in both cases 0 is returned at
            // once and the dispatch at the bottom is skipped.
            if (resourceId == ViewIds.actionbar_library) {
                {
                    if (currentActivity != null) {
                        boolean isLogin = ClientConfigMgr.loggedIn();
                        LogAdapter.verbose(TAG, "onOptionsItemSelected: " + ((isLogin) ? "is logged in" : " not logged in"));

                        if (!isLogin) {
                            currentActivity.startActivity(new Intent(currentActivity, SignInReminderDialogActivity.class));
                        } else {
                            currentActivity.finish();
                        }
                        return 0;
                    } else {
                        // With no activity the method does not return here and falls through to
                        // the dispatch at the bottom, where the library id reaches
                        // onGeneralMenuItemsSelected.
                        LogAdapter.warn(TAG, "Reader store -- Activity not found for Library View menu click!");
                    }
                }
            }

            // Developer-only dialog for entering a URL, prefilled with
            // WebStoreActivity.debugGetUtl(); showing it does not return, so the dialog item id
            // still goes through the dispatch at the bottom.
            if (LogAdapter.devMode) {
                if (resourceId == ViewIds.actionbar_dialog) {
                    AlertDialog.Builder urlInputDialog = new AlertDialog.Builder(ReaderApp.getCurrentActivity2());
                    urlInputDialog.setTitle("Embedded Url");
                    urlInputDialog.setMessage("Please Input Url");

                    final EditText text = new EditText(ReaderApp.getCurrentActivity2());
                    text.setText(WebStoreActivity.debugGetUtl());
                    urlInputDialog.setView(text);

                    urlInputDialog.setPositiveButton("Go", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Non-empty input is loaded into the web store; an empty string only
                            // shows a toast, and the dialog is dismissed in both cases.
                            if (text != null && text.getText() != null) {
                                String urlInput = text.getText().toString();
                                if (!urlInput.isEmpty()) {
                                    WebStoreActivity.debugLoadUrl(urlInput);
                                } else {
                                    Toast.makeText(ReaderApp.getCurrentActivity2(), "No input Url String!!", Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }
                            dialog.dismiss();
                        }
                    });

                    urlInputDialog.setNeutralButton("LinkSite", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Loads a fixed test path appended to HomeActivity.getHomeUrl(),
                            // ignoring whatever is typed in the field.
                            WebStoreActivity.debugLoadUrl(HomeActivity.getHomeUrl() + "tl/testlink.html");
                            dialog.dismiss();
                        }
                    });

                    urlInputDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            WebStoreActivity.debugLoadUrl(text.getText().toString());
                            dialog.dismiss();
                        }
                    });
                    urlInputDialog.show();
                }
            }
        }

        // Same final dispatch as the other overload: home finishes the activity, the general group
        // goes to its handler, and anything else falls back to onGeneralMenuItemsSelected with a 0
        // result.
        if (resourceId == android.R.id.home) {
            ReaderApp.getCurrentActivity2().finish();
        } else if (itemGroupId == ViewIds.groupid_actionbar_general) {
            result = generalMenuHandler.onMenuItemSelected(item);
        } else {
            onGeneralMenuItemsSelected(resourceId);
        }

        return result;
    }

    /**
     * onCreateOptionsMenu
     * 
     * @param readerState
     *            int
     * @param menu
     *            Menu
     * @return boolean
     */
    public synchronized boolean onCreateOptionsMenu(int readerState, Menu menu) {
        // Unlike the four-argument overload, this one never restores search mode, ignores
        // checkForSearchMode and does not prepare the toolbar.
        final String METHODTAG = "onCreateOptionsMenu()";
        LogAdapter.verbose(TAG, METHODTAG);

        // Turn Search Mode OFF by default
        setSearchActionMode(false);

        // Depending on the current fragment and tag, we populate the
        // appropriate menu and display it
        AppCompatActivity currentActivity = ReaderApp.getCurrentActivity2();
        if (currentActivity != null) {
            MenuInflater inflater = currentActivity.getMenuInflater();
            if (inflater != null) {
                switch (readerState) {
                    case 4:
                        // LogAdapter.devMode chooses between the two store-viewer resources; the
                        // same flag gates the URL dialog in the three-argument
                        // onOptionsItemSelected.
                        if (LogAdapter.devMode) {
                            inflater.inflate(MenuResourceIds.options_menu_storeviewer_embedded, menu);
                        } else {
                            inflater.inflate(MenuResourceIds.options_menu_storeviewer, menu);
                        }
                        break;
                    case 2:
                        inflater.inflate(MenuResourceIds.options_menu_item_info, menu);
                        break;
                    case 3:
                        inflater.inflate(MenuResourceIds.options_menu_item_info_sideloaded, menu);
                        break;
                    // An unknown reader state logs and returns early, so
                    // updateOptionsMenuDynamicItems is not run.
                    default:
                        LogAdapter.warn(TAG, METHODTAG + ": Unhandled ReaderState: " + readerState);
                        return true;
                }

                // Modify any of the dynamic menu items (ie. Sync, Scan)
                updateOptionsMenuDynamicItems(menu);
            }
        } else {
            LogAdapter.warn(TAG, METHODTAG + ":  Cannot create menu in AB: Activity null");
        }
        return true;
    }

    /**
     * on SearchModeSetListener
     *
     */
    public interface OnSearchModeSetListener {
        /**
         * Receives the flag value after setSearchActionMode has stored it, on every call,
         * including when the value did not change.
         */
        void onSearchModeSet(boolean setSearchMode);
    }

    /**
     * SortBySettings
     * 
     */
    public static class SortBySettings {
        /**
         * Returned by getCurrentSortBySettings; the fields are public and the two getters return
         * them unchanged.
         */
        public int sortByOption;
        public boolean reverseOrder;

        /**
         * getIsReverseOrder
         * 
         * @return boolean
         */
        public boolean getIsReverseOrder() {
            return reverseOrder;
        }

        /**
         * getSortByOption
         * 
         * @return int
         */
        public int getSortByOption() {
            return sortByOption;
        }
    }
}

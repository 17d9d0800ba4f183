package com.draratro.drbd.mobile.reader.librarycode.common.actionbar;

import android.content.res.Resources;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.reader.AppModule.AppPreferencesIf;
import com.draratro.drbd.reader.android.util.LogAdapter;

import app.resources.ResourceIds;
import app.resources.ViewIds;

/**
 * This class manages the sort by entries of the action bar.
 * 
 */
public class MenuItemHandlerSortBy {

    /**
     * Gets the current sort by settings stored in the app preferences.
     * 
     * @param currentFragmentSection
     *            - current section of the app
     * @param viewMode
     * 			  - current view mode
     * @return SortBySettings
     */
    public static ActionBarManager.SortBySettings getCurrentSortBySettings(int currentFragmentSection, int viewMode) {
        // When the preferences instance is null this returns null; callers here dereference the
        // result without a check.
        AppPreferencesIf apif = AppPreferencesIf.getInstance();
        if (apif != null) {

            // Determine settings based on where in the app did the call come from
            int sortOption = 0;
            boolean isReverseOrder = false;
            // Section codes: 108 collections, 105 books, 106 magazines, 107 comics, 104 recently
            // purchased. Each section keeps its own keys, and view mode 9 uses a separate
            // "_grpitems" key set. The default sort option is 2 and reverse order defaults to
            // false.
            switch (currentFragmentSection) {
                case 108: // collections
                    sortOption = apif.getIntValue("last_sorttext_collection", 2);
                    isReverseOrder = apif.getBoolValue("last_reverseorder_collection", false);
                    break;
                case 105: // books
                	// Mode 9 reads "_grpitems" keys. The magazine sort key spells "magazines"
                	// while the reverse key spells "magazine"; the writers below use the same
                	// spellings and must stay matched.
                	if (viewMode == 9) {
                        sortOption = apif.getIntValue("last_sorttext_book_grpitems", 2);
                        isReverseOrder = apif.getBoolValue("last_reverseorder_book_grpitems", false);
                	} else {
                        sortOption = apif.getIntValue("last_sorttext_book", 2);
                        isReverseOrder = apif.getBoolValue("last_reverseorder_book", false);
                	}
                    break;
                case 106: // magazines
                    if (viewMode == 9) {
                        sortOption = apif.getIntValue("last_sorttext_magazines_grpitems", 2);
                        isReverseOrder = apif.getBoolValue("last_reverseorder_magazine_grpitems", false);
                    } else {
                        sortOption = apif.getIntValue("last_sorttext_magazine", 2);
                        isReverseOrder = apif.getBoolValue("last_reverseorder_magazine", false);
                    }
                    break;
                case 107: // comics
                    if (viewMode == 9) {
                        sortOption = apif.getIntValue("last_sorttext_comic_grpitems", 2);
                        isReverseOrder = apif.getBoolValue("last_reverseorder_comic_grpitems", false);
                    } else {
                        sortOption = apif.getIntValue("last_sorttext_comic", 2);
                        isReverseOrder = apif.getBoolValue("last_reverseorder_comic", false);
                    }
                    break;
                case 104: // recently purchased
                    // Recently purchased is fixed at option 5 and never reads or writes
                    // preferences. onMenuItemSelected and setSortByValue have no case for 5, so
                    // nothing is checked and the title gets an empty suffix.
                    sortOption = 5;
                    break;
                default:
                    LogAdapter.warn("MenuItemHandlerSortBy", "getCurrentSortBySettings(): Not handled! Unknown Fragment Section: " + currentFragmentSection);
                    // Unknown sections return null, which the callers in this class dereference
                    // without a check.
                    return null;
            }

            ActionBarManager.SortBySettings settings = new ActionBarManager.SortBySettings();
            LogAdapter.debug("ActionBarManager", "SortBySettings: (" + sortOption + ", " + isReverseOrder + ")");
            settings.reverseOrder = isReverseOrder;
            settings.sortByOption = sortOption;
            return settings;
        }
        return null;
    }

    /**
     * Handles method call for menu items related to different sortby options.
     * 
     * @param item
     *            - the menu item that was tapped
     * @param intSortOption
     *            - integer value of the selected sort by option
     * @param currentFragmentSection
     *            - current section of the app
     * @return Returns an integer identifying the result
     */
    private static int menuHandlerSortByOptions(MenuItem item, final int intSortOption, final int currentFragmentSection, final int viewMode) {

        // Tapping an already checked sort option only unchecks it; nothing is stored and 0 is
        // returned.
        if (item.isChecked()) {
            item.setChecked(false);
            return 0;
        } else {
            // 1 is the default result. Collections and mode-9 group views return 2 instead; the
            // other sections keep 1.
            int returnAction = 1;
            item.setChecked(true);

            // Determine settings based on where in the app did the call come from
            String sortTextPref = "";
            // The keys here must match those read in getCurrentSortBySettings for the same section
            // and mode, or a stored choice is never read back. Section 104 has no case and falls
            // to default.
            switch (currentFragmentSection) {
                case 108: // collections
                    sortTextPref = "last_sorttext_collection";
                    returnAction = 2;
                    break;
                case 105: // books
                    if (viewMode == 9) {
                        sortTextPref = "last_sorttext_book_grpitems";
                        returnAction = 2;
                    } else {
                        sortTextPref = "last_sorttext_book";
                    }
                    break;
                case 106: // magazines
                    if (viewMode == 9) {
                        sortTextPref = "last_sorttext_magazines_grpitems";
                        returnAction = 2;
                    } else {
                        sortTextPref = "last_sorttext_magazine";
                    }
                    break;
                case 107: // comics
                    if (viewMode == 9) {
                        sortTextPref = "last_sorttext_comic_grpitems";
                        returnAction = 2;
                    } else {
                        sortTextPref = "last_sorttext_comic";
                    }
                    break;
                default:
                    LogAdapter.warn("MenuItemHandlerSortBy", "menuHandlerSortByOptions(): Not handled! Unknown Fragment Section: " + currentFragmentSection);
                    // The item has already been checked at this point even though nothing is
                    // stored.
                    return 0;
            }

            AppPreferencesIf apif = AppPreferencesIf.getInstance();
            if (apif != null) {
                // Stores the raw option number 1 to 4, the same numbering the readers switch on.
                apif.setIntValue(sortTextPref, intSortOption);
            }
            return returnAction;
        }

    }

    /**
     * Handles method call for menu items related to the reverse order sortby option.
     * 
     * @param item
     *            - the menu item that was tapped
     * @param currentFragmentSection
     *            - current section of the app
     * @return Returns an integer identifying the result
     */
    private static int menuHandlerSortByOptionsReverseOrder(MenuItem item, final int currentFragmentSection, final int viewMode) {

        // Reverse order is a toggle: the stored value is the item's new check state, false here
        // and true in the else branch. Both branches pick keys and return values the same way as
        // menuHandlerSortByOptions.
        if (item.isChecked()) {
            item.setChecked(false);

            // Set reverse order to false
            boolean isReverseOrder = false;
            int returnAction = 1;
            String reverseOrderPref = "";
            switch (currentFragmentSection) {
                case 108: // collections
                    // Key names must match those read in getCurrentSortBySettings, including the
                    // singular "magazine" spelling.
                    reverseOrderPref = "last_reverseorder_collection";
                    returnAction = 2;
                    break;
                case 105: // books
                    if (viewMode == 9) {
                        reverseOrderPref = "last_reverseorder_book_grpitems";
                        returnAction = 2;
                    } else {
                        reverseOrderPref = "last_reverseorder_book";
                    }
                    break;
                case 106: // magazines
                    if (viewMode == 9) {
                        reverseOrderPref = "last_reverseorder_magazine_grpitems";
                        returnAction = 2;
                    } else {
                        reverseOrderPref = "last_reverseorder_magazine";
                    }
                    break;
                case 107: // comics
                    if (viewMode == 9) {
                        reverseOrderPref = "last_reverseorder_comic_grpitems";
                        returnAction = 2;
                    } else {
                        reverseOrderPref = "last_reverseorder_comic";
                    }
                    break;
                default:
                    LogAdapter.warn("MenuItemHandlerSortBy", "menuHandlerSortByOptionsReverseOrder(): Not handled! Unknown Fragment Section: " + currentFragmentSection);
                    return 0;
            }

            // Store value
            AppPreferencesIf apif = AppPreferencesIf.getInstance();
            if (apif != null) {
                apif.setBoolValue(reverseOrderPref, isReverseOrder);
            }
            return returnAction;

        } else {
            item.setChecked(true);

            // Set reverse order to true
            boolean isReverseOrder = true;
            int returnAction = 1;
            String reverseOrderPref = "";
            switch (currentFragmentSection) {
                case 108: // collections
                    reverseOrderPref = "last_reverseorder_collection";
                    returnAction = 2;
                    break;
                case 105: // books
                    if (viewMode == 9) {
                        reverseOrderPref = "last_reverseorder_book_grpitems";
                        returnAction = 2;
                    } else {
                        reverseOrderPref = "last_reverseorder_book";
                    }

                    break;
                case 106: // magazines
                    if (viewMode == 9) {
                        reverseOrderPref = "last_reverseorder_magazine_grpitems";
                        returnAction = 2;
                    } else {
                        reverseOrderPref = "last_reverseorder_magazine";
                    }
                    break;
                case 107: // comics
                    if (viewMode == 9) {
                        reverseOrderPref = "last_reverseorder_comic_grpitems";
                        returnAction = 2;
                    } else {
                        reverseOrderPref = "last_reverseorder_comic";
                    }
                    break;
                default:
                    LogAdapter.warn("MenuItemHandlerSortBy", "menuHandlerSortByOptionsReverseOrder(): Not handled! Unknown Fragment Section: " + currentFragmentSection);
                    return 0;
            }

            // Store value
            AppPreferencesIf apif = AppPreferencesIf.getInstance();
            if (apif != null) {
                apif.setBoolValue(reverseOrderPref, isReverseOrder);
            }
            return returnAction;

        }
    }

    /**
     * Handles the selected menu item for MenuItemHandlerSortBy.
     * 
     * @param menu
     *            - the menu to handle
     * @param currentViewMode
     * 			  - current view mode
     * @param currentFragmentSection
     *            - current section of the app
     * @return Returns an integer identifying the result
     */
    public static int onMenuItemSelected(Menu menu, int currentViewMode, int currentFragmentSection) {

        LogAdapter.debug("MenuItemHandlerSortBy", "onMenuItemSelected: Sort By");

        MenuItem item = null;
        // A null result, from an unknown section or missing preferences, makes the next line
        // throw.
        ActionBarManager.SortBySettings sbs = getCurrentSortBySettings(currentFragmentSection, currentViewMode);

        // Set checked against the found item
        int nValue = sbs.getSortByOption();
        // Options 1 to 4 map to author, title, recently read and recently added. 5, used by
        // recently purchased, is not matched and checks nothing.
        switch (nValue) {
            case 1:
                item = menu.findItem(ViewIds.actionbar_sortby_author);
                break;
            case 2:
                item = menu.findItem(ViewIds.actionbar_sortby_title);
                break;
            case 3:
                item = menu.findItem(ViewIds.actionbar_sortby_recently_read);
                break;
            case 4:
                item = menu.findItem(ViewIds.actionbar_sortby_recently_added);
                break;
            default:
                LogAdapter.warn("MenuItemHandlerSortBy", "onLibraryOptionsItemsSelected(): Not handled! Unknown Sort By Option: " + nValue);
                break;
        }

        if (item != null) {
            item.setChecked(true);
        }

        // If reverse order sort option is available in the sub menu update checkbox value
        item = menu.findItem(ViewIds.actionbar_sortby_reverse_order);
        if (item != null) {
            if (sbs.getIsReverseOrder()) {
                item.setChecked(true);
            } else {
                item.setChecked(false);
            }
        }

        return 0;
    }

    /**
     * Handles the selected menu item for MenuItemHandlerSortBy.
     * 
     * @param item
     *            - the menu item selected
     * @param currentViewMode
     * 			  - current view mode
     * @param currentFragmentSection
     *            - current section of the app
     * 
     * @return Returns an integer identifying the result
     */
    public static int onSubMenuItemSelected(MenuItem item, int currentViewMode, int currentFragmentSection) {

        int menuId = item.getItemId();
        if (menuId == ViewIds.actionbar_sortby_author) {
            // These numbers must stay in step with the switch cases in onMenuItemSelected and
            // setSortByValue.
            return menuHandlerSortByOptions(item, 1, currentFragmentSection, currentViewMode);
        } else if (menuId == ViewIds.actionbar_sortby_title) {
            return menuHandlerSortByOptions(item, 2, currentFragmentSection, currentViewMode);
        } else if (menuId == ViewIds.actionbar_sortby_recently_read) {
            return menuHandlerSortByOptions(item, 3, currentFragmentSection, currentViewMode);
        } else if (menuId == ViewIds.actionbar_sortby_recently_added) {
            return menuHandlerSortByOptions(item, 4, currentFragmentSection, currentViewMode);
        } else if (menuId == ViewIds.actionbar_sortby_reverse_order) {
            return menuHandlerSortByOptionsReverseOrder(item, currentFragmentSection, currentViewMode);
        }

        // 0 means the id was not a sort menu item and nothing was stored.
        return 0;
    }

    /**
     * Sets the sort by string in the title of the menu item identified by actionbar_sortby.
     * 
     * @param menu
     * 			  - the menu to handle
     * @param currentViewMode
     * 			  - current view mode
     * @param currentFragmentSection
     * 			  - current fragment section where the sort by request is coming from
     */
    public static void setSortByValue(Menu menu, int currentViewMode, int currentFragmentSection) {
        // Get the default menu item for sort by
        MenuItem itemSortBy = menu.findItem(ViewIds.actionbar_sortby);
        if (itemSortBy != null) {
            int nStringId = 0;
            String strValue = "";

            // Getting the current resource
            Resources res = null;
            // Without a current activity or resources the title is left untouched.
            AppCompatActivity activity = ReaderApp.getCurrentActivity2();
            if (activity != null) {
                res = activity.getResources();
                if (res != null) {
                    // Retrieve settings
                    ActionBarManager.SortBySettings sbs = getCurrentSortBySettings(currentFragmentSection, currentViewMode);
                    // A null result from getCurrentSortBySettings throws here.
                    int sortOption = sbs.getSortByOption();
                    switch (sortOption) {
                        case 1:
                            nStringId = ResourceIds.STR_SORT_BY_AUTHOR;
                            strValue = res.getString(nStringId);
                            break;
                        case 2:
                            nStringId = ResourceIds.STR_SORT_BY_TITLE;
                            strValue = res.getString(nStringId);
                            break;
                        case 3:
                            nStringId = ResourceIds.STR_SORT_BY_DATE_READ;
                            strValue = res.getString(nStringId);
                            break;
                        case 4:
                            nStringId = ResourceIds.STR_SORT_BY_DATE_ADDED;
                            strValue = res.getString(nStringId);
                            break;
                        default:
                            LogAdapter.warn("MenuItemHandlerSortBy", "Not handled! Unknown Sort By Option: " + sortOption);
                            break;
                    }

                    // Set item title with the current set sort by string value
                    itemSortBy.setTitle(itemSortBy.getTitle().toString() + ": " + strValue);
                }
            }
        }
    }

}

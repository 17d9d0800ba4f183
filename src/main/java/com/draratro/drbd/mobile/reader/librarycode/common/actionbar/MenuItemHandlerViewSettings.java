package com.draratro.drbd.mobile.reader.librarycode.common.actionbar;

import android.view.Menu;
import android.view.MenuItem;

import com.draratro.drbd.reader.AppModule.AppPreferencesIf;
import com.draratro.drbd.reader.android.util.LogAdapter;

import app.resources.ViewIds;

/**
 * This class manages the view settings entries of the action bar.
 * 
 */
public class MenuItemHandlerViewSettings {

    /**
     * Gets the current view settings.
     * 
     * @param currentFragmentSection
     *            - current section of the app
     * @param currentViewMode
     * 			  - current view mode
     * @return Returns an integer representing the current view settings stored in the app preferences
     */
    public static int getCurrentViewSettings(final int currentFragmentSection, final int currentViewMode) {
        // Stays 0 (list) for unknown sections, which matches the list item in onMenuItemSelected.
        // Known sections default to 1 (grid) when nothing is stored.
        int viewSetting = 0;
        switch (currentFragmentSection) {
            case 108: // collections
                // Calls getInstance without a null check, unlike the sort and content source
                // handlers.
                viewSetting = AppPreferencesIf.getInstance().getIntValue("view_settings_collections", 1);
                break;
            case 100: // recommendations
                viewSetting = AppPreferencesIf.getInstance().getIntValue("view_settings_recommendations", 1);
                break;
            case 101: // free books
                viewSetting = AppPreferencesIf.getInstance().getIntValue("view_settings_freebooks", 1);
                break;
            case 102: // new publications
                viewSetting = AppPreferencesIf.getInstance().getIntValue("view_settings_newpublications", 1);
                break;
            case 103: // recently read
                viewSetting = AppPreferencesIf.getInstance().getIntValue("view_settings_recently_read", 1);
                break;
            case 104: // recently purchased
                viewSetting = AppPreferencesIf.getInstance().getIntValue("view_settings_recently_purchased", 1);
                break;
            case 105: // books
        	    // View mode 9 stores group view settings under separate "_groupitems" keys per
        	    // section.
        	    if (currentViewMode == 9) {
        	    	viewSetting = AppPreferencesIf.getInstance().getIntValue("view_settings_books_groupitems", 1);
        	    } else {
        	    	viewSetting = AppPreferencesIf.getInstance().getIntValue("view_settings_books", 1);
        	    }
        	    break;
            case 106: // magazines
            	if (currentViewMode == 9) {
                    viewSetting = AppPreferencesIf.getInstance().getIntValue("view_settings_mags_groupitems", 1);
            	} else {
                    viewSetting = AppPreferencesIf.getInstance().getIntValue("view_settings_mags", 1);
            	}
            	break;
            case 107: // comics
            	if (currentViewMode == 9) {
                    viewSetting = AppPreferencesIf.getInstance().getIntValue("view_settings_comics_groupitems", 1);
            	} else {
                    viewSetting = AppPreferencesIf.getInstance().getIntValue("view_settings_comics", 1);
            	}
            	break;
            default:
                LogAdapter.warn("MenuItemHandlerViewSettings", "getCurrentViewSettings(): Not handled! Unknown Fragment Section: " + currentFragmentSection);
                break;
        }
        return viewSetting;
    }

    /**
     * Handles menu items that select a view settings option.
     * 
     * @param currentFragmentSection
     *            - current section of the app
     * @param currentViewMode
     * 			- current view mode
     * @param item
     *            - the menu item that was tapped
     * @param newViewSettings
     *            - integer value of the selected view settings option
     * @return Returns an integer identifying the result
     */
    private static int menuHandlerViewSettings(final int currentFragmentSection, final int currentViewMode, MenuItem item, final int newViewSettings) {
        // Tapping a checked option only unchecks it and returns 0 without storing.
        if (item.isChecked()) {
            item.setChecked(false);
            return 0;
        } else {
            // Collections and mode-9 group views return 2; every other known section returns 1.
            int returnStatus = 1;
            item.setChecked(true);

            String viewSettingPref = "";
            // The keys must match those read by getCurrentViewSettings for the same section and
            // mode.
            switch (currentFragmentSection) {
                case 108: // collections
                    viewSettingPref = "view_settings_collections";
                    returnStatus = 2;
                    break;
                case 100: // recommendations
                    viewSettingPref = "view_settings_recommendations";
                    break;
                case 101: // free books
                    viewSettingPref = "view_settings_freebooks";
                    break;
                case 102: // new publications
                    viewSettingPref = "view_settings_newpublications";
                    break;
                case 103: // recently read
                    viewSettingPref = "view_settings_recently_read";
                    break;
                case 104: // recently purchased
                    viewSettingPref = "view_settings_recently_purchased";
                    break;
                case 105: // books
                	if (currentViewMode == 9) {
                		viewSettingPref = "view_settings_books_groupitems";
                		returnStatus = 2;
                	} else {
                		viewSettingPref = "view_settings_books";
                	}
                	break;
                case 106: // magazines
                	if (currentViewMode == 9) {
                		viewSettingPref = "view_settings_mags_groupitems";
                		returnStatus = 2;
                	} else {
                		viewSettingPref = "view_settings_mags";
                	}
                	break;
                case 107: // comics
                	if (currentViewMode == 9) {
                		viewSettingPref = "view_settings_comics_groupitems";
                		returnStatus = 2;
                	} else {
                		viewSettingPref = "view_settings_comics";
                	}
                	break;
                default:
                    LogAdapter.warn("MenuItemHandlerViewSettings", "menuHandlerViewSettings(): Not handled! Unknown Fragment Section: " + currentFragmentSection);
                    return 0;
            }

            // Stores 0 list, 1 grid, 2 author, 3 publisher, 4 title or 5 genre, matching the
            // switch in onMenuItemSelected.
            AppPreferencesIf.getInstance().setIntValue(viewSettingPref, newViewSettings);
            return returnStatus;
        }
    }

    /**
     * Handles the selected menu item for MenuItemHandlerViewSettings.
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
        LogAdapter.debug("MenuItemHandlerViewSettings", "onMenuItemSelected: View Options");

        MenuItem item = null;
        // The setting is read before the menu null check, so it is read even when menu is null.
        int otpionSettings = getCurrentViewSettings(currentFragmentSection, currentViewMode);
        if (menu != null) {

            // Set checked against the found item
            switch (otpionSettings) {
                // 0 to 5 map to list, grid, then groups by author, publisher, title and genre.
                // Other stored values check nothing.
                case 0:
                    item = menu.findItem(ViewIds.actionbar_viewlist);
                    break;
                case 1:
                    item = menu.findItem(ViewIds.actionbar_viewgrid);
                    break;
                case 2:
                    item = menu.findItem(ViewIds.actionbar_viewgroups_author);
                    break;
                case 3:
                    item = menu.findItem(ViewIds.actionbar_viewgroups_publisher);
                    break;
                case 4:
                    item = menu.findItem(ViewIds.actionbar_viewgroups_title);
                    break;
                case 5:
                    item = menu.findItem(ViewIds.actionbar_viewgroups_genre);
                    break;

                default:
                    LogAdapter.warn("MenuItemHandlerViewSettings", "onLibraryOptionsItemsSelected(): Not handled! Unknown view settings: " + otpionSettings);
                    break;
            }

            if (item != null) {
                item.setChecked(true);
            }
        }

        return 0;
    }

    /**
     * Handles the selected menu item for MenuItemHandlerViewSettings.
     * 
     * @param item
     *            - the menu item that was tapped
     * @param currentViewMode
     * 			  - current view mode
     * @param currentFragmentSection
     *            - current section of the app
     * @return Returns an integer identifying the result
     */
    public static int onSubMenuItemSelected(MenuItem item, int currentViewMode, int currentFragmentSection) {

        // item.getTitle() is called before any id check, so a null item throws here.
        LogAdapter.debug("MenuItemHandlerViewSettings", "onMenuItemSelected: " + item.getTitle());

        int menuId = item.getItemId();
        if (menuId == ViewIds.actionbar_viewlist) {
            return menuHandlerViewSettings(currentFragmentSection, currentViewMode, item, 0);
        } else if (menuId == ViewIds.actionbar_viewgrid) {
            return menuHandlerViewSettings(currentFragmentSection, currentViewMode, item, 1);
        } else if (menuId == ViewIds.actionbar_viewgroups_author) {
            return menuHandlerViewSettings(currentFragmentSection, currentViewMode, item, 2);
        } else if (menuId == ViewIds.actionbar_viewgroups_publisher) {
            return menuHandlerViewSettings(currentFragmentSection, currentViewMode, item, 3);
        } else if (menuId == ViewIds.actionbar_viewgroups_genre) {
            // Genre uses 5 and title uses 4, even though the ids are tested in a different order
            // here.
            return menuHandlerViewSettings(currentFragmentSection, currentViewMode, item, 5);
        } else if (menuId == ViewIds.actionbar_viewgroups_title) {
            return menuHandlerViewSettings(currentFragmentSection, currentViewMode, item, 4);
        }

        // 0 means the id was not a view settings item.
        return 0;
    }

}

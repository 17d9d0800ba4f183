package com.draratro.drbd.mobile.reader.librarycode.common.actionbar;

import android.content.res.Resources;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.common.constants.ActionBarConstants;
import com.draratro.drbd.reader.AppModule.AppPreferencesIf;
import com.draratro.drbd.reader.android.util.LogAdapter;

import app.resources.ResourceIds;
import app.resources.ViewIds;

/**
 * This class manages the show content source entries of the action bar.
 * 
 */
public class MenuItemHandlerShowContentSource {

    /**
     * Gets the current content source setting stored in the app preferences.
     * 
     * @return A ContentSourceEnum value
     */
    public static ActionBarConstants.ContentSourceEnum getCurrentContentSource() {
        // valueOf throws IllegalArgumentException if the stored name matches no enum constant, so
        // renaming or removing a constant breaks users who saved the old name. With no stored
        // value the default is ALL.
        return ActionBarConstants.ContentSourceEnum.valueOf(AppPreferencesIf.getInstance()
        		.getStringValue("last_content_source", ActionBarConstants.ContentSourceEnum.ALL.name()));
    }

    /**
     * Handles menu items that select a content source option.
     * 
     * @param item
     *            - the menu item that was tapped
     * @param cse
     *            - the selected content source option stored in ContentSourceEnum
     * @return Returns an integer identifying the result
     */
    private static int menuHandlerShowContentSourceOptions(MenuItem item, ActionBarConstants.ContentSourceEnum cse) {
        // The tapped item's check state is flipped, but the new source is stored either way, so
        // tapping an already checked option still saves it as the current source.
        if (item.isChecked()) {
            item.setChecked(false);
        } else {
            item.setChecked(true);
        }

        AppPreferencesIf apif = AppPreferencesIf.getInstance();
        if (apif != null) {
            // Unlike getCurrentContentSource, this null-checks the preferences instance; when it
            // is null the check state changes but nothing is stored.
            apif.setStringValue("last_content_source", cse.name());
        }
        // Returns 2 for every content source change, whichever option was picked.
        return 2;
    }

    /**
     * Handles the menu item that toggles including unpurchased series books.
     * 
     * @param item
     *            - the menu item that was tapped
     * @return Returns an integer identifying the result
     */
    private static int menuHandlerShowContentSourceOptionsIncludingUnpurchasedSeriesBooks(MenuItem item) {
    	// Holds the new check state so the stored preference always matches what the item shows
    	// after the toggle.
    	boolean bSetCheckedValue = false;
        if (item.isChecked()) {
            item.setChecked(false);
            bSetCheckedValue = false;
        } else {
            item.setChecked(true);
            bSetCheckedValue = true;
        }

        AppPreferencesIf apif = AppPreferencesIf.getInstance();
        if (apif != null) {
            apif.setBoolValue("last_including_unpurchased_series_books", bSetCheckedValue);
        }
        return 2;
    }

    /**
     * Handles the selected menu item for MenuItemHandlerShowContentSource.
     * 
     * @param menu
     *            - the menu to handle
     * @return Returns an integer identifying the result
     */
    public static int onMenuItemSelected(Menu menu) {

        // Refreshes the submenu check marks from stored preferences, so the submenu shows the
        // saved state rather than whatever was last tapped.
        LogAdapter.debug("MenuItemHandlerShowContentSource", "onMenuItemSelected: Show Content Source");

        MenuItem item = null;
        ActionBarConstants.ContentSourceEnum cse = getCurrentContentSource();

        // Set checked against the found item
        switch (cse) {
            case PURCHASED:
                item = menu.findItem(ViewIds.actionbar_contentsrc_purchased);
                break;
            case DEVICE:
                item = menu.findItem(ViewIds.actionbar_contentsrc_device);
                break;
            case UNDOWNLOADED:
                item = menu.findItem(ViewIds.actionbar_contentsrc_undownloaded);
                break;
            case UNREAD:
                item = menu.findItem(ViewIds.actionbar_contentsrc_unread);
                break;
            case ALL:
                item = menu.findItem(ViewIds.actionbar_contentsrc_all);
                break;
            case INCLUDING_UNPURCHASED_SERIES_CONTENTS:
            	// INCLUDING_UNPURCHASED_SERIES_CONTENTS is handled here, but onSubMenuItemSelected
            	// stores it only as a boolean and never as the content source name.
            	item = menu.findItem(ViewIds.actionbar_contentsrc_including_unpurchased_series_books);
            	break;
            default:
                // Only reachable if the enum gains a constant not listed above; no item is checked
                // in that case.
                LogAdapter.warn("MenuItemHandlerShowContentSource", "onLibraryOptionsItemsSelected(): Not handled! Unknown content source: " + cse);
                break;
        }

        if (item != null) {
            item.setChecked(true);
        }

        // The unpurchased-series item is a separate checkbox, so it is set from its own boolean
        // preference whatever content source is checked above.
        MenuItem itemIncludingUnpurchasedSeriesContents = menu.findItem(ViewIds.actionbar_contentsrc_including_unpurchased_series_books);
        if (itemIncludingUnpurchasedSeriesContents != null) {
        	AppPreferencesIf apif = AppPreferencesIf.getInstance();
        	boolean bIncluding_Unpurchased_Book = false;
        	if (apif != null) {
        		// Stays false when the preferences instance is null, which leaves the checkbox
        		// unchecked.
        		bIncluding_Unpurchased_Book = apif.getBoolValue("last_including_unpurchased_series_books");
        	}
        	if (bIncluding_Unpurchased_Book) {
                itemIncludingUnpurchasedSeriesContents.setChecked(true);
        	} else {
                itemIncludingUnpurchasedSeriesContents.setChecked(false);
        	}
        }
        // Always returns 0; callers get no distinct result from refreshing check state.
        return 0;
    }

    /**
     * Handles the selected menu item for MenuItemHandlerShowContentSource.
     * 
     * @param item
     *            - the menu item that was tapped
     * @return Returns an integer identifying the result
     */
    public static int onSubMenuItemSelected(MenuItem item) {

        // Only content source ids are matched; any other id falls through and returns 0 with no
        // preference change.
        int itemId = item.getItemId();
        if (itemId == ViewIds.actionbar_contentsrc_all) {
            return menuHandlerShowContentSourceOptions(item, ActionBarConstants.ContentSourceEnum.ALL);
        } else if (itemId == ViewIds.actionbar_contentsrc_device) {
            return menuHandlerShowContentSourceOptions(item, ActionBarConstants.ContentSourceEnum.DEVICE);
        } else if (itemId == ViewIds.actionbar_contentsrc_undownloaded) {
            return menuHandlerShowContentSourceOptions(item, ActionBarConstants.ContentSourceEnum.UNDOWNLOADED);
        } else if (itemId == ViewIds.actionbar_contentsrc_unread) {
            return menuHandlerShowContentSourceOptions(item, ActionBarConstants.ContentSourceEnum.UNREAD);
        } else if (itemId == ViewIds.actionbar_contentsrc_purchased) {
            return menuHandlerShowContentSourceOptions(item, ActionBarConstants.ContentSourceEnum.PURCHASED);
        } else if (itemId == ViewIds.actionbar_contentsrc_including_unpurchased_series_books) {
        	return menuHandlerShowContentSourceOptionsIncludingUnpurchasedSeriesBooks(item);
        }

        // 0 means the item did not belong to this submenu.
        return 0;
    }

    /**
     * Sets the Content Source string in the title of the menu item identified by actionbar_contentsource.
     * 
     * @param menu
     *            - the menu to handle
     * @param currentFragmentSection
     *            - identifies the current fragment section
     * @param viewMode
     *            - identifies the current view mode
     * @param intCurrentSortOptionID
     *            - the key of the current sort option
     */
    public static void setContentSourceValue(Menu menu, int currentFragmentSection, int viewMode, String intCurrentSortOptionID) {
        // Stays false unless every condition below holds, so the unpurchased-series item is hidden
        // and disabled by default.
        boolean enablePurchasedUnpurchasedItems = false;

        // Always turn off display dividers. Only enable option if certain conditions are meet
        menu.setGroupDividerEnabled(false);
        
        // Disabled first, so it stays disabled if the activity or resources are unavailable
        // further down.
        MenuItem itemIncludingUnpurchasedSeriesContents = menu.findItem(ViewIds.actionbar_contentsrc_including_unpurchased_series_books);
        if (itemIncludingUnpurchasedSeriesContents != null) {
        	itemIncludingUnpurchasedSeriesContents.setEnabled(false);
        }

        // Get the item identified by actionbar_contentsource
        MenuItem itemContentSource = menu.findItem(ViewIds.actionbar_contentsource);
        // With no content source item, the unpurchased-series item stays disabled but keeps its
        // current visibility.
        if (itemContentSource != null) {
            int nStringId = 0;
            String strValue = "";
            // Getting the current resource

            AppCompatActivity activity = ReaderApp.getCurrentActivity2();
            if (activity != null) {
                Resources res = activity.getResources();
                ActionBarConstants.ContentSourceEnum cse = getCurrentContentSource();
                if (res != null) {
                    // INCLUDING_UNPURCHASED_SERIES_CONTENTS has no title string; it falls to
                    // default and the title gets an empty suffix.
                    switch (cse) {
                        case PURCHASED:
                            nStringId = ResourceIds.STR_PURCHASES;
                            strValue = res.getString(nStringId);
                            break;
                        case DEVICE:
                            nStringId = ResourceIds.STR_ON_DEVICE;
                            strValue = res.getString(nStringId);
                            break;
                        case UNDOWNLOADED:
                            nStringId = ResourceIds.STR_UNDOWNLOADED;
                            strValue = res.getString(nStringId);
                            break;
                        case UNREAD:
                            nStringId = ResourceIds.STR_UNREAD;
                            strValue = res.getString(nStringId);
                            break;
                        case ALL:
                            nStringId = ResourceIds.STR_ALL_BOOKS;
                            strValue = res.getString(nStringId);
                            break;
                        default:
                            LogAdapter.warn("MenuItemHandlerShowContentSource", "Not Handled! Unknown content source: " + cse);
                            break;
                    }

                    // Set item title with the current set content source string value
                    itemContentSource.setTitle(itemContentSource.getTitle().toString() + ": " + strValue);

                    // Enable purchased/unpurchased filter if certain conditions are met
                    if (itemIncludingUnpurchasedSeriesContents != null) {
                        // Enabled only when the source is ALL, the view mode is 8 or 9, and the
                        // sort option key is "sort_title". Example: source ALL, mode 9,
                        // "sort_title" makes it visible; mode 9 with any other key hides it.
                        if (cse == ActionBarConstants.ContentSourceEnum.ALL) {
                    	    if (viewMode == 8 || viewMode == 9) {
                	        	if (intCurrentSortOptionID != null) {
                	        		if (intCurrentSortOptionID.equals("sort_title")) {
                	        			enablePurchasedUnpurchasedItems = true;
                	        		}
                	        	}
                    	    }
                        }
                        // Enabled and visible are set together, so the item is never shown greyed
                        // out.
                        itemIncludingUnpurchasedSeriesContents.setEnabled(enablePurchasedUnpurchasedItems);
                        itemIncludingUnpurchasedSeriesContents.setVisible(enablePurchasedUnpurchasedItems);
                    }
                }
            }
        }
    }
}

/*
 * Runs an AppCompat action mode for picking several library items and builds its menu from a
 * snapshot of the selection. startActionMode and updateActionMode copy the count, the entitlement
 * or downloading flag, the side-loaded flag and the selection type from a MultiSelectItem into
 * fields; the inner callback reads those fields in onPrepareActionMode to pick a menu resource by
 * section and then trim it. In every section except 1, a button in a custom view opens a popup
 * list of select-all and deselect-all entries, and each pick reaches the listener as code 3 or 4.
 * Action item taps reach it as code 1 and teardown as code 2. Section 1 shows the count in the
 * action mode title, and its popup fields stay null.
 */
package com.draratro.drbd.mobile.reader.librarycode.common.actionbar;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ListPopupWindow;
import com.draratro.drbd.mobile.reader.librarycode.util.StorageUtil;

import app.resources.LogUtil2;
import app.resources.DimenResourceIds;
import app.resources.LayoutIds;
import app.resources.MenuResourceIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

import com.draratro.drbd.mobile.reader.librarycode.common.MultiSelectItem;
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.reader.android.util.LogAdapter;

import java.util.ArrayList;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.ActionMode.Callback;

import logging.BooleanLogger;

public class ActionModeMultiSelect implements AdapterView.OnItemClickListener
{
    private static final String TAG = "ActionModeMultiSelect";
    /**
     * Chooses the menu branch in onPrepareActionMode; the value 1 also skips the popup setup and
     * puts the count in the title instead of on the button.
     */
    public final int            section;
    public String               selectAllText                 = null;
    public String               deselectAllText               = null;
    public AppCompatActivity    activity                      = null;
    public ActionMode           actionMode                    = null;
    public MenuInflater         menuInflater                  = null;
    /**
     * checkedCount and the two flags below are written only by startActionMode and
     * updateActionMode, and the callback reads them each time the menu is prepared.
     */
    public int                  checkedCount                  = 0;
    public boolean              entitlementSelected           = false;
    public boolean              sideLoadedSelected            = false;
    /**
     * Backing list of popupAdapter; it is changed in place and then notifyDataSetChanged is
     * called, so the adapter shows the new entries without being rebuilt.
     */
    public final ArrayList<String> popupItems                 = new ArrayList<String>();
    public ListPopupWindow      popupWindow                   = null;
    public ArrayAdapter         popupAdapter;
    public View            popupView;
    public Button          selectDeselectButton;
    /**
     * As the button listener reads it: 0 offers only select all, 1 offers both entries, 2 offers
     * only deselect all.
     */
    public int                  selectionType;
    public OnActionModeMultiSelectListener listener;
    public MultiSelectActionModeCallback   actionModeCallback;

    /**
     * Codes sent to the listener: 1 for an action item tap with its MenuItem, 2 when the mode is
     * destroyed, 3 for select all and 4 for deselect all; item is null for every code except 1.
     */
    public interface OnActionModeMultiSelectListener
    {
        public void onActionModeMultiSelected(int actionMode, MenuItem item);
    }

    /**
     * The two popup strings are loaded once here, and onItemClick matches picks against them with
     * equals, so the popup entries must be these exact strings.
     */
    public ActionModeMultiSelect(AppCompatActivity activity, int mSection)
    {
        this.activity = activity;
        this.section = mSection;
        menuInflater = activity.getMenuInflater();
        selectAllText = activity.getResources().getString(
                ResourceIds.STR_SELECT_ALL);
        deselectAllText = activity.getResources().getString(
                ResourceIds.STR_DESELECT_ALL);
        // Any section other than 1 gets the button and popup; in section 1, popupWindow,
        // popupAdapter, popupView and selectDeselectButton stay null.
        if (mSection != 1)
        {
            initializeSelectDeselectMenu();
        }
    }

    private void initializeSelectDeselectMenu()
    {
        popupView = activity.getLayoutInflater().inflate(LayoutIds.hybrid_multiselect_popup, null);
        // button inside the custom view of action mode
        selectDeselectButton = (Button) popupView.findViewById(ViewIds.selectall_deselectall_selection_button);
        selectDeselectButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // The list is rebuilt on each click, so it follows the selectionType last stored
                // by startActionMode or updateActionMode; any other value leaves the previous
                // entries in place and shows them.
                if (selectionType == 2)
                {
                    // only "deselect all" is offered
                    popupItems.clear();
                    popupItems.add(deselectAllText);
                    popupAdapter.notifyDataSetChanged();
                }
                else if (selectionType == 0)
                {
                    // only "select all" is offered
                    popupItems.clear();
                    popupItems.add(selectAllText);
                    popupAdapter.notifyDataSetChanged();
                }
                else if (selectionType == 1)
                {
                    // both entries are offered
                    popupItems.clear();
                    popupItems.add(selectAllText);
                    popupItems.add(deselectAllText);
                    popupAdapter.notifyDataSetChanged();
                }

                popupWindow.show();
            }
        });
        popupWindow = new ListPopupWindow(activity);
        // The popup is anchored to the button, and its width comes from a dimension resource
        // rather than from measuring the entries.
        popupWindow.setAnchorView(selectDeselectButton);
        popupWindow.setContentWidth(activity.getResources().getDimensionPixelSize(DimenResourceIds.selectall_deselectall_spinnerlist_width));
        popupWindow.setOnItemClickListener(this);
        popupAdapter = new ArrayAdapter<String>(activity, LayoutIds.hybrid_multiselect_popup_item,
                        popupItems);
        popupWindow.setAdapter(popupAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The pick is matched by its text, not by its position: an entry whose text equals
        // selectAllText sends code 3 whether it sits first or alone in the list.
        String item = parent.getItemAtPosition(position).toString();
        LogAdapter.debug(TAG, "onItemClick:  " + item);
        String tmpSelected = null;
        if (this.section == 1)
        {
            tmpSelected = activity.getResources().getString(
                    ResourceIds.STR_SELECTED);
        }
        else
        {
            tmpSelected = activity.getResources().getString(
                    ResourceIds.STR_SELECTED_BOOK);
        }
        // The label uses the checkedCount stored before the listener acts, so a changed count
        // appears only once updateActionMode runs again; for example, with 2 stored it reads "2 "
        // followed by the selected-book text.
        if (item.equals(selectAllText))
        {
            selectDeselectButton.setText(checkedCount + " " + tmpSelected);
            popupWindow.dismiss();
            if (listener != null)
            {
                listener.onActionModeMultiSelected(3, null);
            }
        }
        else if (item.equals(deselectAllText))
        {
            selectDeselectButton.setText(checkedCount + " " + tmpSelected);
            popupWindow.dismiss();
            if (listener != null)
            {
                listener.onActionModeMultiSelected(4, null);
            }
        }
    }

    public void setActionModeMultiSelectListener(OnActionModeMultiSelectListener mListener)
    {
        listener = mListener;
    }

    /**
     * Only a call made while no mode is active reads selectedItems. A later call returns the
     * existing mode unchanged. The fields are filled before startSupportActionMode because
     * starting the mode calls onCreateActionMode, which builds the menu from them.
     */
    public ActionMode startActionMode(MultiSelectItem selectedItems)
    {
        if (actionMode == null)
        {
            actionModeCallback = new MultiSelectActionModeCallback();
            checkedCount = selectedItems.getNumberOfItems();
            entitlementSelected = selectedItems.isEntitlementOrDownloading();
            selectionType = selectedItems.getSelectionType();
            sideLoadedSelected = selectedItems.isItemSideLoaded();
            actionMode = activity.startSupportActionMode(actionModeCallback);
            if (section != 1)
            {
                // The adapter is attached again because onDestroyActionMode sets it to null when
                // the popup was showing at teardown.
                popupWindow.setAdapter(popupAdapter);
                if (actionMode != null)
                {
                    actionMode.setCustomView(popupView);
                }
            }
            updateMultiSelectActionModeTitle();
        }
        return actionMode;
    }

    /**
     * finish leads to onDestroyActionMode, which also clears actionMode, sends code 2 and drops
     * the listener; the assignment here still clears the field when no mode existed.
     */
    public void stopActionMode()
    {
        if (actionMode != null)
        {
            actionMode.finish();
        }
        actionMode = null;
    }

    /**
     * Saves the old snapshot, loads the new one, and compares the two, so the menu is rebuilt only
     * when its contents would change. The title or label is refreshed on every call. This calls
     * invalidate on actionMode, so it needs a started mode whenever a change is detected.
     */
    public void updateActionMode(MultiSelectItem selectedItems)
    {
        boolean localEntitlementSelected = entitlementSelected;
        boolean localSideLoadedSelected = sideLoadedSelected;
        int localCheckedCount = checkedCount;
        int localSelectionType = selectionType;
        checkedCount = selectedItems.getNumberOfItems();
        entitlementSelected = selectedItems.isEntitlementOrDownloading();
        selectionType = selectedItems.getSelectionType();
        sideLoadedSelected = selectedItems.isItemSideLoaded();
        if (isMenuUpdateRequired(localCheckedCount, localEntitlementSelected, localSideLoadedSelected, localSelectionType))
        {
            //invalidate the action mode to inflate the menu again...
            LogAdapter.debug(TAG, "Invalidating Menu! Checked count changed or entitlement selected or side loaded selected or selection type changed.");
            actionMode.invalidate();
        }
        updateMultiSelectActionModeTitle();
    }

    /**
     * The count matters only when it crosses between the empty, single-item and multi-item menus:
     * 1 to 2 or 2 to 1 rebuilds, and so does 0 to 1 or 1 to 0. Going from 2 to 3 keeps the menu
     * and updates only the count text.
     */
    private boolean isMenuUpdateRequired(int localCheckedCount, boolean localEntitlementSelected, boolean localSideLoadedSelected, int localSelectionType)
    {
        return (localEntitlementSelected != entitlementSelected
                || localSideLoadedSelected != sideLoadedSelected
                || (localCheckedCount == 1 && checkedCount == 2)
                || (localCheckedCount == 2 && checkedCount == 1)
                || (localCheckedCount == 0 && checkedCount == 1)
                || (localCheckedCount == 1 && checkedCount == 0)
                || localSelectionType != selectionType);
    }

    /**
     * The text is the count, a space and a resource string; for example, 3 in a section other than
     * 1 puts "3 " plus the selected-book text on the button, while section 1 sets the title
     * instead.
     */
    private void updateMultiSelectActionModeTitle()
    {
        LogAdapter.verbose(TAG, "updateMultiSelectActionModeItems: " + checkedCount + " Selected");
        // update the action-bar
        String tmp = "";
        if (section == 1)
        {
            tmp = checkedCount + " "
                    + activity.getResources().getString(ResourceIds.STR_SELECTED);
            actionMode.setTitle(tmp);
        }
        else
        {
            tmp = checkedCount + " "
                    + activity.getResources().getString(ResourceIds.STR_SELECTED_BOOK);
            selectDeselectButton.setText(tmp);
        }
    }

    public boolean isStarted()
    {
        boolean ret = actionMode != null;
        BooleanLogger.log("MultiSelectMode isStarted: ", TAG, ret);
        return ret;
    }

    /**
     * Keeps no state of its own; every decision reads the enclosing object's fields, so those must
     * be current before the mode starts or is invalidated.
     */
    public class MultiSelectActionModeCallback implements Callback
    {
        @Override
        public boolean onCreateActionMode(ActionMode am, Menu menu)
        {
            LogUtil2.log(checkedCount, TAG,
                    new StringBuilder("onCreateActionMode: mSection: ").append(section).append(", checkedCount: "));

            // build the menu through onPrepareActionMode
            onPrepareActionMode(am, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode am, Menu menu)
        {
            LogAdapter.verbose(TAG, "onPrepareActionMode: mSection: " + section
                    + ", checkedCount: " + checkedCount);
            // clear the previous menu items
            menu.clear();
            // With nothing selected the menu stays empty, and the move trim below is skipped too.
            if (checkedCount == 0)
            {
                return true;
            }
            switch (section)
            {
                // Section 14 has no single-item variant: one menu for any count, minus
                // add-to-collection when an entitled or downloading item is selected.
                case 14:
                    menuInflater.inflate(
                            MenuResourceIds.options_menu_collection_multiselectview, menu);
                    if (entitlementSelected)
                    {
                        updateOptionsMenuRemoveAddToCollection(menu);
                    }
                    break;

                case 108:
                    if (checkedCount == 1)
                    {
                        // single item selected
                        menuInflater.inflate(
                                MenuResourceIds.options_menu_collection_multiselectview_single, menu);
                        updateOptionsMenuRemoveShareOption(menu);
                    }
                    else
                    {
                        // more than 1 items selected
                        menuInflater.inflate(
                                MenuResourceIds.options_menu_collection_multiselectview, menu);
                    }
                    break;

                case 5:
                    menuInflater
                            .inflate(MenuResourceIds.options_menu_recents_multiselectview, menu);
                    if (entitlementSelected)
                    {
                        updateOptionsMenuRemoveAddToCollection(menu);
                    }
                    break;

                case 103:
                case 104:
                    if (checkedCount == 1)
                    {
                        // single item selected
                        menuInflater.inflate(
                                MenuResourceIds.options_menu_recents_multiselectview_single, menu);
                        updateOptionsMenuRemoveShareOption(menu);
                    }
                    else
                    {
                        // more than 1 items selected
                        menuInflater
                                .inflate(MenuResourceIds.options_menu_recents_multiselectview, menu);
                    }
                    if (entitlementSelected)
                    {
                        updateOptionsMenuRemoveAddToCollection(menu);
                    }
                    break;

                case 105:
                case 106:
                case 107:
                    // The entitled or downloading check comes before the count check, so such a
                    // selection gets the entitlement menu whether one book or many are selected.
                    if (entitlementSelected)
                    {
                        menuInflater.inflate(
                                MenuResourceIds.options_menu_books_multiselectview_entitlement, menu);
                        updateOptionsMenuRemoveShareOption(menu);
                        break;
                    }
                    if (checkedCount == 1)
                    {
                        // single book selected
                        menuInflater
                                .inflate(
                                        MenuResourceIds.options_menu_books_multiselectview_single,
                                        menu);
                        updateOptionsMenuRemoveShareOption(menu);
                    }
                    else
                    {
                        // more than 1 items selected
                        menuInflater
                                .inflate(MenuResourceIds.options_menu_books_multiselectview, menu);
                    }
                    break;

                case 1:
                    if (checkedCount == 1)
                    {
                        // single book selected
                        menuInflater.inflate(MenuResourceIds.options_menu_home_multiselectview_single, menu);
                    }
                    else
                    {
                        // more than 1 items selected
                        menuInflater.inflate(MenuResourceIds.options_menu_home_multiselectview, menu);
                    }
                    break;

                default:
                    LogAdapter.warn(TAG, "MultiSelect not handled! Unknown Section: " + section);
                    break;
            }
            // Runs after every branch, including an unknown section, whose menu is still empty.
            updateOptionsMenuMove(menu);
            return true;
        }

        private void updateOptionsMenuMove(Menu menu)
        {
            // The move entry is removed whenever storage is not legacy, whatever the section or
            // count.
            if (!StorageUtil.isLegacyStorage(ClientConfigMgr.getAppContext()))
            {
                // remove the move option when moving is not available
                if (menu.findItem(ViewIds.actionbar_multiselect_move) != null)
                {
                    menu.removeItem(ViewIds.actionbar_multiselect_move);
                }
            }
        }

        public void updateOptionsMenuRemoveAddToCollection(Menu menu)
        {
            if (menu.findItem(ViewIds.actionbar_multiselect_add_to_collection) != null)
            {
                menu.removeItem(ViewIds.actionbar_multiselect_add_to_collection);
            }
        }

        /**
         * Both the remove entry and the add-to-collection entry are removed, but only when
         * add-to-collection is present in the menu.
         */
        public void updateOptionsMenuRemoveAddToCollectionAndRemove(Menu menu)
        {
            if (menu.findItem(ViewIds.actionbar_multiselect_add_to_collection) != null)
            {
                menu.removeItem(ViewIds.actionbar_multiselect_remove);
                menu.removeItem(ViewIds.actionbar_multiselect_add_to_collection);
            }
        }

        private void updateOptionsMenuRemoveShareOption(Menu menu)
        {
            if (menu.findItem(ViewIds.actionbar_multiselect_share) != null)
            {
                // Share is kept only for one selected item that is not side-loaded. One
                // side-loaded book loses it, and so do several entitled books in the entitlement
                // branch, which calls this with any count.
                if (sideLoadedSelected || checkedCount > 1)
                {
                    menu.removeItem(ViewIds.actionbar_multiselect_share);
                }
            }
        }

        @Override
        public boolean onActionItemClicked(ActionMode am, MenuItem item)
        {
            // Every action item is forwarded as code 1. Returning true marks the tap as handled.
            if (listener != null)
            {
                listener.onActionModeMultiSelected(1, item);
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode am)
        {
            LogAdapter.verbose(TAG, "onDestroyActionMode()");
            // Clearing the menu here leaves no stale items for the next time it is prepared.
            if (am != null)
            {
                Menu menu = am.getMenu();
                if (menu != null)
                {
                    LogAdapter.verbose(TAG, "onDestroyActionMode: clearing menu");
                    menu.clear();
                }
            }
            if (listener != null)
            {
                listener.onActionModeMultiSelected(2, null);
                // The listener is dropped after code 2 is sent, so a new session must call
                // setActionModeMultiSelectListener again to get events.
                listener = null;
            }
            // Clearing actionMode makes isStarted return false and lets the next startActionMode
            // create a new mode.
            actionMode = null;
            if (popupWindow != null)
            {
                // The adapter is detached and the list emptied only when the popup is showing;
                // startActionMode attaches the adapter again when the next mode starts.
                if (popupWindow.isShowing())
                {
                    popupWindow.dismiss();
                    popupWindow.setAdapter(null);
                    popupItems.clear();
                }
            }
        }
    }
}

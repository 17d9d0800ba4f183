/*
 * Links a collapsible search action view to SearchLibraryActivity. Expanding is allowed only while
 * the view is not already expanded, and collapsing hides the soft keyboard and finishes the
 * activity.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.draratro.drbd.reader.android.util.LogAdapter;

import androidx.core.view.MenuItemCompat.OnActionExpandListener;

class SearchActionExpandListener implements OnActionExpandListener {
    public final SearchLibraryActivity activity;
    public final MenuItem menuItem;
    public final EditText editText;

    public SearchActionExpandListener(SearchLibraryActivity activity, MenuItem menuItem, EditText editText) {
        super();
        this.activity = activity;
        this.menuItem = menuItem;
        this.editText = editText;
    }

    /**
     * Posted to the field, so it runs on the UI thread after the current event; "input_method" is
     * the value of Context.INPUT_METHOD_SERVICE.
     */
    private void hideIME() {
        LogAdapter.verbose("SearchLibraryActivity", "hideIME()");
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                editText.clearFocus();
                InputMethodManager imm = (InputMethodManager) activity.getSystemService("input_method");
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        };
        this.editText.post(runnable);
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        LogAdapter.verbose("SearchLibraryActivity", "onMenuItemActionCollapse(). calling hideIME() and finish()");
        this.hideIME();
        activity.finish();
        return true;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        LogAdapter.verbose("SearchLibraryActivity", "onMenuItemActionExpand().");
        boolean expanded = this.menuItem.isActionViewExpanded();
        if(expanded) {
            return false;
        }

        return true;
    }
}

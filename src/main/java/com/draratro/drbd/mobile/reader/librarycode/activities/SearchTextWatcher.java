/*
 * Keeps the clear button visible only while the search text is non-empty, and stores each finished
 * edit in ActionBarManager as the last search text.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

import com.draratro.drbd.mobile.reader.librarycode.common.actionbar.ActionBarManager;
import com.draratro.drbd.reader.android.util.LogAdapter;

class SearchTextWatcher implements TextWatcher {
    public final Button clearButton;

    public SearchTextWatcher(Button clearButton) {
        super();
        this.clearButton = clearButton;
    }

    public void afterTextChanged(Editable s) {
        LogAdapter.verbose("SearchLibraryActivity", "afterTextChanged()");
        ActionBarManager.setLastSearchText(s.toString());
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        LogAdapter.verbose("SearchLibraryActivity", "beforeTextChanged()");
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        LogAdapter.verbose("SearchLibraryActivity", "onTextChanged()");
        // 8 is View.GONE and 0 is View.VISIBLE: typing "a" shows the button, and deleting the last
        // character hides it and frees its layout space.
        int visibility = 8;
        if(s.length() > 0) {
            visibility = 0;
        }

        this.clearButton.setVisibility(visibility);
    }
}

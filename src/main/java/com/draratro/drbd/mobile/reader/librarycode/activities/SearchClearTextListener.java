/*
 * Empties the search field when the view it listens to is clicked; setting empty text also
 * notifies any TextWatchers attached to the field.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.view.View;
import android.widget.EditText;

import com.draratro.drbd.reader.android.util.LogAdapter;

class SearchClearTextListener implements View.OnClickListener {
    public final EditText editText;

    public SearchClearTextListener(EditText editText) {
        super();
        this.editText = editText;
    }

    public void onClick(View view) {
        LogAdapter.verbose("SearchLibraryActivity", "onClick()");
        this.editText.setText("");
    }
}

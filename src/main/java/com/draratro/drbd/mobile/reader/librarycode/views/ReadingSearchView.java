package com.draratro.drbd.mobile.reader.librarycode.views;

import android.content.Context;
import android.text.InputType;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.resources.ResourceIds;

/**
 * The search box the reading screen puts into its toolbar while searching the book.
 */
public class ReadingSearchView extends LinearLayout {

    private final EditText searchBox;

    public ReadingSearchView(Context context) {
        super(context);
        // Single line, so Enter does not add a line break to the query.
        searchBox = new EditText(context);
        searchBox.setSingleLine(true);
        searchBox.setInputType(InputType.TYPE_CLASS_TEXT);
        searchBox.setHint(ResourceIds.STR_ENTER_SEARCH_TEXT);
        addView(searchBox, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * This is the box itself, not a copy, so changes made through it show on screen.
     */
    public EditText getSearchBox() {
        return searchBox;
    }

    public String getQuery() {
        return searchBox.getText().toString();
    }

    public void setQuery(String query) {
        searchBox.setText(query);
    }

    public void hideIME() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // With no input method service there is no keyboard to hide, so nothing is done.
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
        }
    }
}

package com.draratro.drbd.mobile.reader.librarycode.views.homeitemlist;

import androidx.cursoradapter.widget.CursorAdapter;

/**
 * Cursor adapter of the shelf and search lists; a subclass hands in its context and cursor
 * through init(context, cursor, flags) from its own constructor.
 */
public abstract class BaseCursorAdapter extends CursorAdapter {

    protected BaseCursorAdapter() {
        super(null, null, 0);
    }
}

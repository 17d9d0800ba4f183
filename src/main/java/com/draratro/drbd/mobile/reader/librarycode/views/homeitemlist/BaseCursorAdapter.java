package com.draratro.drbd.mobile.reader.librarycode.views.homeitemlist;

import android.content.Context;
import android.database.Cursor;

import androidx.cursoradapter.widget.CursorAdapter;

/**
 * Cursor adapter of the shelf and search lists; a subclass hands in its context and cursor
 * through init(context, cursor, flags) from its own constructor.
 */
public abstract class BaseCursorAdapter extends CursorAdapter {

    /**
     * No context or cursor yet. init must run before the adapter is used.
     */
    protected BaseCursorAdapter() {
        super(null, null, 0);
    }

    /**
     * Takes the context and cursor; with FLAG_AUTO_REQUERY in flags the cursor is queried again
     * when its content changes.
     */
    protected void init(Context context, Cursor c, int flags) {
        // Only the FLAG_AUTO_REQUERY bit of flags is looked at. Other bits are not passed on.
        init(context, c, (flags & FLAG_AUTO_REQUERY) != 0);
    }
}

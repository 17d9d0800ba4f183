package com.draratro.drbd.mobile.reader.librarycode.db;

import android.database.Cursor;

public class SummaryViewDbOperation {

    /**
     * The list of the given type (1 history, 2 recently added); returns the cursor unchanged, the
     * caller has to close it.
     */
    public static Cursor getBookList(int type) {
        final Cursor bookList = BookDbOperation.getInstance().getSummaryViewRecentBooks(type);
        return bookList;
    }

}

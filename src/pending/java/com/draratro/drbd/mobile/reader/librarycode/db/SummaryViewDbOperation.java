package com.draratro.drbd.mobile.reader.librarycode.db;

import android.database.Cursor;

public class SummaryViewDbOperation {

    /**
     * Returns the cursor unchanged; the caller has to close it.
     */
    public static Cursor getBookList(int maxBookAmount) {
        final Cursor bookList = BookDbOperation.getInstance().getSummaryViewRecentBooks(maxBookAmount);
        return bookList;
    }

}

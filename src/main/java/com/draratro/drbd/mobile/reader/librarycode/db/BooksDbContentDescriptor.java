/*
 * Maps content URIs under the authority com.draratro.drbd.mobile.reader.librarycode.db to codes:
 * path books gives TABLE_ID_BOOKS (0), bookInsertAfterDownload gives
 * TABLE_ID_BOOKSINSERTAFTERDOWNLOAD (1), and anything else gives UriMatcher.NO_MATCH.
 * BooksDbContentProvider switches on these codes, and CONTENT_URI uses the books path.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import android.content.UriMatcher;
import android.net.Uri;

/**
 * class BooksDbContentProvider: BooksDbContentDescriptor this describes URIs used by the ContentProvider
 */
public class BooksDbContentDescriptor {
    public static final UriMatcher uriMatcher;
    public static final Uri CONTENT_URI = Uri.parse("content://com.draratro.drbd.mobile.reader.librarycode.db/books");

    public static final int TABLE_ID_BOOKS = 0;
    public static final int TABLE_ID_BOOKSINSERTAFTERDOWNLOAD = 1;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        uriMatcher.addURI("com.draratro.drbd.mobile.reader.librarycode.db", "books" , TABLE_ID_BOOKS);
        uriMatcher.addURI("com.draratro.drbd.mobile.reader.librarycode.db", "bookInsertAfterDownload" , TABLE_ID_BOOKSINSERTAFTERDOWNLOAD);
    }
}

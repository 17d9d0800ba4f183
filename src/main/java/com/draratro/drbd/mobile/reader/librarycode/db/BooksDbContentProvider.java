/*
 * Serves book data through a ContentProvider, routing on BooksDbContentDescriptor's codes. Books
 * URIs are queried, inserted and updated through the BookDbOperation singleton. The
 * bookInsertAfterDownload URI carries a download result instead of a row: it adds the downloaded
 * file to the library or resets its entitlement, then fires the download-complete listener. Delete
 * always returns 0 and getType always returns null.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import app.library.BookUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.reader.android.util.LogAdapter;

public class BooksDbContentProvider extends ContentProvider {

    /**
     * Nothing is opened here; each operation reaches the data through
     * BookDbOperation.getInstance() when it runs.
     */
    @Override
    public boolean onCreate() {
        LogAdapter.verbose("BooksDbContentProvider", "onCreate()");
        return true;
    }

    @Override
    public void shutdown() {
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Returns null for every URI, even after a successful book insert, so callers never get a row
     * URI back; unmatched URIs are ignored.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        LogAdapter.verbose("BooksDbContentProvider", "insert()\n uri    : " + uri + "\n values : " + initialValues);

        switch (BooksDbContentDescriptor.uriMatcher.match(uri)) {
        case BooksDbContentDescriptor.TABLE_ID_BOOKS:
            LogAdapter.verbose("BooksDbContentProvider", "insert TABLE_ID_BOOKS");
            BookDbOperation.getInstance().insertBook(initialValues);
            break;
        case BooksDbContentDescriptor.TABLE_ID_BOOKSINSERTAFTERDOWNLOAD: {
            LogAdapter.verbose("BooksDbContentProvider", "insert TABLE_ID_BOOKSINSERTAFTERDOWNLOAD");
            LogAdapter.verbose("BookUtils", "addBookAfterDownload()\n values : " + initialValues);
            // Reads the keys error, primarykey and path; error is dereferenced directly, so it
            // must be present.
            String error = initialValues.getAsString("error");
            String primaryKey = initialValues.getAsString("primarykey");
            // Only this exact error value counts as a successful download; any other value takes
            // the failure path.
            if (error.equals("NothingToSeeMoveAlong")) {
                LogAdapter.verbose("BookUtils", "Download was a success");
                String path = initialValues.getAsString("path");
                // The file name is the text after the last '/', or the whole path when there is no
                // slash; for example, /sdcard/books/a.epub gives a.epub.
                int lastSlash = path.lastIndexOf('/');
                String fileName = lastSlash < 0 ? path : path.substring(lastSlash + 1);
                // If adding the file as a book fails, the entitlement for primaryKey is reset the
                // same way as after a failed download.
                if (!BookUtils.addBookFromFileName2(ClientConfigMgr.getAppContext(), fileName, path, primaryKey, false)) {
                    BookUtils.resetEntitlementToDownload(primaryKey);
                }
                FirebaseCrashlytics.getInstance().log("download_book_completed: ".concat(path));
            } else {
                LogAdapter.verbose("BookUtils", "Download failed, error :".concat(error));
                BookUtils.resetEntitlementToDownload(primaryKey);
                FirebaseCrashlytics.getInstance().log("download_book_completed: error=".concat(error));
            }
            // Reached on both the success and the failure path, so listeners are told once per
            // download result.
            BookDbOperation.fireDownloadCompleteListener();
            break;
        }
        }
        return null;

    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        LogAdapter.verbose("BooksDbContentProvider", "Cursor query");
        Cursor result = null;
        switch (BooksDbContentDescriptor.uriMatcher.match(uri)) {
        case BooksDbContentDescriptor.TABLE_ID_BOOKS:
            LogAdapter.verbose("BooksDbContentProvider", "Cursor TABLE_ID_BOOKS");
            result = BookDbOperation.getInstance().queryBooks(projection, selection, selectionArgs, null, null, sortOrder);
            break;
        }
        return result;
    }

    /**
     * For books URIs, returns the row count reported by updateBook; any other URI changes nothing
     * and returns 0.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        switch (BooksDbContentDescriptor.uriMatcher.match(uri)) {
        case BooksDbContentDescriptor.TABLE_ID_BOOKS:
            LogAdapter.verbose("BooksDbContentProvider", "update TABLE_ID_BOOKS: " + values.valueSet());
            return BookDbOperation.getInstance().updateBook(values, selection, selectionArgs);
        }
        return 0;
    }
}

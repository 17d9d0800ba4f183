package com.draratro.drbd.mobile.reader.librarycode.common;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;

/**
 * Base provider whose operations all start the app first and then return empty results: 0, or
 * null.
 */
public abstract class SonyBaseContentProvider extends ContentProvider {

    /**
     *
     * Initializes ReaderApp if it has not been initialized yet.
     * Normally all content providers should inherit from this class.
     * This is to avoid any content provider related functions are called before ReaderApp initialization.
     */
    public static void ensureReaderAppStarted() {
        ReaderApp instance = ReaderApp.instance;
        // A null instance is skipped, so these calls may run before the app object exists without
        // starting it.
        if (instance != null && !instance.initialized) {
            // initApp runs on whatever thread the provider is called on, and nothing here guards
            // against two callers running it at once.
            instance.initApp();
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        ensureReaderAppStarted();
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        ensureReaderAppStarted();
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        ensureReaderAppStarted();
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        ensureReaderAppStarted();
        return 0;
    }
}

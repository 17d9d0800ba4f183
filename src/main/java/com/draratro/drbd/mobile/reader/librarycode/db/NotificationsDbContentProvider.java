package com.draratro.drbd.mobile.reader.librarycode.db;

import android.content.ContentValues;
import android.net.Uri;

import com.draratro.drbd.mobile.reader.librarycode.common.SonyBaseContentProvider;
import com.draratro.drbd.reader.android.util.LogAdapter;

/**
 * Serves the notifications database (NotificationDbOperation) under the authority of
 * NotificationDbContentDescriptor: a push notice inserted there is added to the notification list,
 * and the list's listeners are told.
 */
public class NotificationsDbContentProvider extends SonyBaseContentProvider {

    @Override
    public boolean onCreate() {
        LogAdapter.verbose("NotificationsDbContentProvider", "onCreate()");
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The base insert runs first, but its result is not used. The outcome comes only from the
        // notification list.
        super.insert(uri, values);
        if (!NotificationDbOperation.getInstance().add(values)) {
            // Null tells the caller nothing was added, and listeners are not told.
            return null;
        }
        NotificationDbOperation.getInstance().fireDBListener();
        // Returns the request URI unchanged, not the URI of a row.
        return uri;
    }
}

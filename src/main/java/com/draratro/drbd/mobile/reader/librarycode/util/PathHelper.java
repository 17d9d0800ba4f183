package com.draratro.drbd.mobile.reader.librarycode.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * Where a book file lies in terms of the library: the root of the storage that holds it and
 * that storage's Reader folder, into which books opened from elsewhere are copied.
 */
public final class PathHelper {

    private PathHelper() {
    }

    /** Root of the storage holding the path (canonical), or the path itself when no storage is known. */
    public static String resolveLibraryPath(String path, Context context) {
        if (path == null) {
            return null;
        }
        // Any path that is not under the card resolves to the root of the device's own storage.
        String root = StorageUtil.getStoragePath(StorageUtil.getStorageId(context, path), context);
        if (root == null) {
            // Returned as given, without canonicalizing.
            return path;
        }
        try {
            // The canonical form resolves links, so two spellings of the same root compare equal.
            return new File(root).getCanonicalPath();
        } catch (IOException e) {
            return root;
        }
    }

    /** The Reader folder under a storage root. */
    public static String getReaderRootPath(String storageRoot, Context context) {
        File reader = new File(storageRoot, "Reader");
        try {
            return reader.getCanonicalPath();
        } catch (IOException e) {
            // Falls back to the absolute, unresolved path rather than failing.
            return reader.getAbsolutePath();
        }
    }
}

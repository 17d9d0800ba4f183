package com.draratro.drbd.mobile.reader.librarycode.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.draratro.drbd.reader.android.util.ReaderFileSystem;

import java.io.File;

/**
 * Storage locations of the app. Storage id 0 is the device's own (primary) storage, id 1 the
 * removable memory card. In legacy storage mode a storage's root is the volume root; in scoped
 * mode it is the app's own folder on that volume.
 */
public final class StorageUtil {

    /**
     * The ids double as indexes into getExternalFilesDirs: 0 the primary volume, 1 the first
     * secondary one.
     */
    public static final int STORAGE_INTERNAL = 0;
    public static final int STORAGE_SDCARD = 1;

    private StorageUtil() {
    }

    /** True while the app still uses the legacy (whole volume) external storage mode. */
    public static boolean isLegacyStorage(Context context) {
        // Before Android 10 (Q) there is no scoped storage, so the mode is always legacy; from Q
        // on the platform reports the mode this process runs in.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return true;
        }
        return Environment.isExternalStorageLegacy();
    }

    /**
     * Same as isLegacyStorage.
     */
    public static boolean isUsingLegacyExternalStorageMode(Context context) {
        return isLegacyStorage(context);
    }

    /**
     * Same as isLegacyStorage.
     */
    public static boolean isLegacy(Context context) {
        return isLegacyStorage(context);
    }

    /** True once the scoped folder holds the app's data, so no move from the legacy folder is due. */
    public static boolean isScopedStorageMigrated(Context context) {
        // False until applyStorageModeChange has run once; nothing here sets it back.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_MIGRATED, false);
    }

    /** Records that the storage mode changed, so the next start takes the data from the scoped folder. */
    public static void applyStorageModeChange(Context context) {
        // apply() writes to disk later, but the new value can be read at once.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_MIGRATED, true).apply();
    }

    private static final String PREFS = "storage_mode";
    private static final String KEY_MIGRATED = "scoped_storage_migrated";

    /** The device's own storage is mounted. */
    public static boolean isInternalStorageAvailable() {
        // Only MEDIA_MOUNTED counts; a read-only mount reports false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** The storage with the given id is mounted. */
    public static boolean isStorageAvailable(int storageId, Context context) {
        if (storageId == STORAGE_INTERNAL) {
            return isInternalStorageAvailable();
        }
        // No app folder on the card (no second entry, or a null one) means it is not available.
        File dir = volumeAppDir(storageId, context);
        return dir != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir));
    }

    public static boolean isSdCardMounted(Context context) {
        return isStorageAvailable(STORAGE_SDCARD, context);
    }

    public static boolean isMemoryCardAvailable(Context context) {
        return isSdCardMounted(context);
    }

    /** Root path of the storage with the given id, or null when it has none. */
    public static String getStoragePath(int storageId, Context context) {
        File root = storageRoot(storageId, context);
        return root == null ? null : root.getAbsolutePath();
    }

    /** Id of the storage that holds the path: the memory card when the path lies under its root, else 0. */
    public static int getStorageId(Context context, String path) {
        if (path != null && context != null) {
            String card = getStoragePath(STORAGE_SDCARD, context);
            // The "/" keeps a sibling such as /storage/card2 from matching /storage/card.
            if (card != null && (path.equals(card) || path.startsWith(card + "/"))) {
                return STORAGE_SDCARD;
            }
            // Also matches a card path outside the app folder, as in scoped mode, where the card's
            // root is only that folder.
            File cardVolume = volumeRoot(volumeAppDir(STORAGE_SDCARD, context));
            if (cardVolume != null && path.startsWith(cardVolume.getAbsolutePath() + "/")) {
                return STORAGE_SDCARD;
            }
        }
        // A null path or context, or any path not on the card, counts as internal.
        return STORAGE_INTERNAL;
    }

    /** Free bytes on the storage with the given id; 0 when it is not there. */
    public static long getFreeSpace(int storageId, Context context) {
        String path = getStoragePath(storageId, context);
        if (path == null) {
            return 0L;
        }
        try {
            StatFs stat = new StatFs(path);
            // Both factors are long, e.g. 1000 free blocks of 4096 bytes give 4,096,000 bytes.
            return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        } catch (IllegalArgumentException e) {
            // StatFs throws IllegalArgumentException for a path it cannot read; getUsableSpace
            // answers then, and gives 0 when the path does not exist.
            return new File(path).getUsableSpace();
        }
    }

    private static File storageRoot(int storageId, Context context) {
        if (storageId == STORAGE_INTERNAL) {
            if (isLegacyStorage(context)) {
                // In legacy mode the internal root is the whole primary volume.
                return Environment.getExternalStorageDirectory();
            }
            return volumeAppDir(STORAGE_INTERNAL, context);
        }
        File appDir = volumeAppDir(storageId, context);
        if (appDir == null) {
            return null;
        }
        if (isLegacyStorage(context)) {
            File volume = volumeRoot(appDir);
            // Falls back to the app folder when its path has no "/Android/data/" part.
            return volume != null ? volume : appDir;
        }
        return appDir;
    }

    private static File volumeAppDir(int storageId, Context context) {
        if (context == null) {
            return null;
        }
        File[] dirs = context.getExternalFilesDirs(null);
        // An out-of-range id gives null; getExternalFilesDirs can also hold null for a volume that
        // is not available, and that null is passed on.
        if (dirs == null || storageId < 0 || storageId >= dirs.length) {
            return null;
        }
        return dirs[storageId];
    }

    /** Volume root of an app folder such as /storage/XXXX/Android/data/pkg/files. */
    private static File volumeRoot(File appDir) {
        if (appDir == null) {
            return null;
        }
        String p = appDir.getAbsolutePath();
        int idx = p.indexOf("/Android/data/");
        // idx > 0 so a path starting with "/Android/data/" gives null, not an empty root. E.g.
        // /storage/1234-ABCD/Android/data/pkg/files gives /storage/1234-ABCD.
        return idx > 0 ? new File(p.substring(0, idx)) : null;
    }

    /** The card is gone: forget the storage path looked up while it was there. */
    public static void releaseResources() {
        // Only the stored card path is cleared.
        ReaderFileSystem.sdCardPath = null;
    }

    /** Copy folder on the device's own storage. */
    public static String getInternalStoragePath(Context context) {
        // In scoped mode this is the app's own folder, not the volume root.
        return getStoragePath(STORAGE_INTERNAL, context);
    }
}

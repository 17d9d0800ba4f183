package app.storage;

import android.content.Context;

import app.library.ThumbnailCache;

import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.util.StorageUtil;
import com.draratro.drbd.java.io.FileSystem;
import com.draratro.drbd.reader.android.base64.Base64Ctrl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files of the library's content: copies and deletes, and the paths the book database stores.
 * The database keeps a book's path relative to the root of its storage (for example
 * "Reader/downloads/book.epub" with the storage id); an absolute path outside every storage root
 * is kept as it is.
 */
public final class ContentFileManager {

    private ContentFileManager() {
    }

    /** Path relative to the root of the storage that holds it; unchanged when no storage root holds it. */
    public static String toRelativePath(String absolutePath) {
        // null gives null.
        if (absolutePath == null) {
            return null;
        }
        Context context = ClientConfigMgr.getAppContext();
        // A path that is already relative, or any path while there is no app context, comes back
        // unchanged. Converting twice is therefore harmless.
        if (context == null || !absolutePath.startsWith("/")) {
            return absolutePath;
        }
        int storageId = StorageUtil.getStorageId(context, absolutePath);
        String root = StorageUtil.getStoragePath(storageId, context);
        // Worked example: root "/storage/emulated/0" turns
        // "/storage/emulated/0/Reader/downloads/book.epub" into "Reader/downloads/book.epub". The
        // added "/" keeps "/storage/emulated/01/x" from matching that root.
        if (root != null && absolutePath.startsWith(root + "/")) {
            return absolutePath.substring(root.length() + 1);
        }
        return absolutePath;
    }

    public static String toStoragePath(String absolutePath) {
        return toRelativePath(absolutePath);
    }

    /** A stored path in its present form: an absolute path under a storage root becomes relative. */
    public static String normalizeStoragePath(String storagePath) {
        return toRelativePath(storagePath);
    }

    /** The book path an annotation keeps, in the form the book database stores. */
    public static String convertBookPath(String bookPath) {
        return toRelativePath(bookPath);
    }

    /** Absolute path of a stored path on the given storage. */
    public static String resolvePath(String storagePath, int storageId, Context context) {
        // null and absolute paths pass through, so a path the database keeps absolute is used as
        // it is.
        if (storagePath == null || storagePath.startsWith("/")) {
            return storagePath;
        }
        return StorageUtil.getStoragePath(storageId, context) + "/" + storagePath;
    }

    public static String getMountPath(Context context, int storageId, String storagePath) {
        return resolvePath(storagePath, storageId, context);
    }

    public static boolean isExternalStorageAvailable() {
        return StorageUtil.isInternalStorageAvailable();
    }

    public static boolean isSdCardMounted() {
        return StorageUtil.isInternalStorageAvailable();
    }

    public static boolean copyFile(File src, File dest) throws IOException {
        // Anything that is not a regular file, whether missing or a folder, gives false and
        // nothing is written.
        if (!src.isFile()) {
            return false;
        }
        File parent = dest.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // out closes before in, and each closes even when the copy throws.
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dest);
            try {
                FileSystem.copy(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        // The length check is the only check. A copy of a different length gives false, and dest
        // is not removed here.
        return dest.length() == src.length();
    }

    public static boolean copyFile(String src, String dest) throws IOException {
        return copyFile(new File(src), new File(dest));
    }

    public static boolean deleteFile(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        // A missing path gives false. A folder is deleted with everything in it, and false means
        // the top entry itself could not be deleted.
        return file.exists() && deleteRecursively(file);
    }

    /** Deletes everything inside the folder and keeps the folder. */
    public static void clearDirectory(String path) {
        // A null path, a missing path or a plain file does nothing, because listFiles gives null
        // for them.
        File[] children = path == null ? null : new File(path).listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
    }

    private static boolean deleteRecursively(File file) {
        // Children are deleted first because File.delete removes only an empty folder.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete();
    }

    /** One line per file under the folder, with its size, for the debug report. */
    public static String listContents(String path) {
        // path must not be null, because new File(null) throws NullPointerException.
        StringBuilder sb = new StringBuilder();
        list(new File(path), sb);
        return sb.toString();
    }

    private static void list(File file, StringBuilder sb) {
        File[] children = file.listFiles();
        // A file, or a folder that cannot be listed, gives a line with its size in bytes, such as
        // "/a/b.epub (1024)". A folder line ends in "/".
        if (children == null) {
            sb.append(file.getAbsolutePath()).append(" (").append(file.length()).append(")\n");
            return;
        }
        sb.append(file.getAbsolutePath()).append("/\n");
        for (File child : children) {
            list(child, sb);
        }
    }

    /** Deletes a book's file and the thumbnails made from it. */
    public static void deleteBookFiles(Book book) {
        Context context = ClientConfigMgr.getAppContext();
        // The path is worked out once and used for both the file and the thumbnails.
        String path = book.getAbsolutePath(context);
        deleteFile(path);
        ThumbnailCache.deleteThumbnails(context, path, false);
    }

    /** Deletes the page layout cache the reader keeps for the book's file. */
    public static void deleteLayoutCache(Book book) {
        Context context = ClientConfigMgr.getAppContext();
        // The cache name comes from the book's absolute path, so this must run while the book
        // still has the path the cache was made under.
        String cacheName = Base64Ctrl.hmacSha1String("Reader", book.getAbsolutePath(context));
        // The cache folder is "cache" under the internal storage root, whichever storage holds the
        // book.
        deleteFile(new File(new File(StorageUtil.getStoragePath(StorageUtil.STORAGE_INTERNAL, context), "cache"), cacheName).getAbsolutePath());
    }

    /**
     * The book's file is gone: a purchased book goes back to "not downloaded", a book the user
     * added is removed from the library.
     */
    public static void handleMissingFile(Book book) {
        // null does nothing.
        if (book == null) {
            return;
        }
        if (book.isContentOwner_Entitlement()) {
            book.convertTo_NotDownloaded(true);
        } else {
            book.delete(true);
        }
    }
}

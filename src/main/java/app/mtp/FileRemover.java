package app.mtp;

import android.content.Context;
import android.media.MediaScannerConnection;

import app.library.MtpScanCompletedListener;

/**
 * Keeps what a computer sees over MTP in step with the library's files: a file that was added,
 * saved or removed is handed to the media scanner, which adds or drops its entry.
 */
public final class FileRemover {

    private FileRemover() {
    }

    private static void scan(Context context, String path) {
        // Null context, or null or empty path: nothing is scanned.
        if (context == null || path == null || path.length() == 0) {
            return;
        }
        // The scan is asynchronous; the application context keeps it independent of the caller's
        // lifetime.
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null, new MtpScanCompletedListener());
    }

    /** A file about to be added to the library. */
    public static void check(Context context, String path) {
        scan(context, path);
    }

    public static void onFileSaved(Context context, String path) {
        scan(context, path);
    }

    /**
     * Removal also works by scanning: scanning a path whose file is gone drops its media entry.
     */
    public static void remove(Context context, String path) {
        scan(context, path);
    }

    public static void removeFile(Context context, String path) {
        scan(context, path);
    }
}

package app.library;

import android.app.Activity;

import com.draratro.drbd.mobile.reader.librarycode.db.Book;

/**
 * Opens a book meant for the legacy viewer. It runs on the main thread, since the legacy content
 * notice may be shown first; the book then opens in the streaming viewer.
 */
public final class LegacyViewerLaunchTask implements Runnable {
    private final Activity activity;
    private final Book book;

    public LegacyViewerLaunchTask(Activity activity, Book book) {
        this.activity = activity;
        this.book = book;
    }

    @Override
    public void run() {
        ReadingActivityLauncher.launchWithLegacyNotice(activity, book);
    }
}

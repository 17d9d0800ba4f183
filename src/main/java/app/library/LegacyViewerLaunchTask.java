package app.library;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.reader.android.util.LogAdapter;

import java.io.File;

/**
 * Opens a book in the legacy viewer (a separate app) on the main thread: its reading screen gets
 * the book file. Without the viewer, the "cannot open" alert shows instead.
 */
public final class LegacyViewerLaunchTask implements Runnable {

    public final Activity activity;
    public final Book book;

    public LegacyViewerLaunchTask(Activity activity, Book book) {
        this.activity = activity;
        this.book = book;
    }

    @Override
    public void run() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Explicit component from the client config; if that app or activity is absent,
            // startActivity throws ActivityNotFoundException, handled below.
            intent.setClassName(ClientConfigMgr.getLegacyViewerTargetPkgName(),
                    ClientConfigMgr.getLegacyViewerReadingViewClsName());
            intent.setData(Uri.fromFile(new File(book.getAbsolutePath(activity))));
            // If that reading activity is already in the task, the activities above it close and
            // it receives this intent.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogAdapter.error("LegacyViewerLaunchTask", "legacy viewer not installed: " + e, e);
            // Run inline, because this task already runs on the main thread.
            new CannotOpenDialogTask(activity).run();
        }
    }
}

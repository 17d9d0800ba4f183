package app.library;

import android.content.Context;
import android.os.FileObserver;

import app.storage.ContentFileManager;

import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.android.util.ReaderFileSystem;

import java.io.File;

/**
 * Watches the Reader download folder: a book file deleted there from outside the app leaves the
 * library too (a purchased book goes back to "not downloaded").
 */
public final class FolderWatcher extends FileObserver {

    /** The Reader download folder, taken when the class is first used (after the app context is set). */
    public static final String defaultPath = downloadFolder();

    public final String path;

    public FolderWatcher(String path, int mask) {
        super(path, mask);
        this.path = path;
    }

    private static String downloadFolder() {
        Context context = ClientConfigMgr.getAppContext();
        return context == null ? "" : ReaderFileSystem.getReaderDownloadPath(context);
    }

    @Override
    public void onEvent(int event, String name) {
        if ((event & FileObserver.DELETE) == 0 || name == null) {
            return;
        }
        String deleted = new File(path, name).getAbsolutePath();
        LogAdapter.verbose("ReaderFolderWatcher", "deleted: " + deleted);
        Book book = BookDbOperation.getInstance().getBookByAbsolutePath(deleted);
        if (book != null) {
            ContentFileManager.handleMissingFile(book);
            BookDbOperation.fireDbListener();
        }
    }
}

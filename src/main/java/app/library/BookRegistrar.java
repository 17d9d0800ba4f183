package app.library;

import android.content.Context;

import app.mtp.FileRemover;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.reading2.ThumbMeta;

import java.io.File;

/**
 * Adds a book file the app has just saved (for example one copied into the Reader folder) to the
 * library at once, with the properties the storage scan gives a side-loaded book; its cover then
 * comes from the thumbnail service. The caller opens the book right after, on the main thread,
 * and the launcher finds it in the library instead of waiting there for the thumbnail service.
 * A file that can't be opened (such as a protected book with no licence) is not added.
 */
public final class BookRegistrar {

    private BookRegistrar() {
    }

    public static boolean register(Context context, String path) {
        FileRemover.onFileSaved(context, path);
        if (BookDbOperation.getInstance().getBookByAbsolutePath(path) != null || !BookUtils.canOpenBook(context, path)) {
            return false;
        }
        String mimeType = BookUtils.getMimeType(path);
        ThumbMeta.Metadata metadata = ThumbMeta.metadata(context, path, mimeType, null);
        if (metadata == null || metadata.getRawData().get("sony:internalerror") != null) {
            return false;
        }
        Book book = new Book(metadata, mimeType, path);
        String name = new File(path).getName();
        BookUtils.setSideLoadedProperties(book, name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name, path);
        if (!BookDbOperation.getInstance().addBook(book)) {
            return false;
        }
        ReaderApp.instance.getSessionStore().requestCover(book);
        return true;
    }
}

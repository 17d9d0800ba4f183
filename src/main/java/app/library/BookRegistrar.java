package app.library;

import android.content.Context;

import app.mtp.FileRemover;

import java.io.File;

/**
 * Adds a book file the app has just saved (for example one copied into the Reader folder) to the
 * library, as the storage scan does for the files it finds.
 */
public final class BookRegistrar {

    private BookRegistrar() {
    }

    public static boolean register(Context context, String path) {
        FileRemover.onFileSaved(context, path);
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        return BookUtils.addBookFromFileName2(context, name, path, null, true);
    }
}

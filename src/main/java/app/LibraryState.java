package app;

import com.draratro.drbd.reader.AppModule.AppPreferencesIf;

/**
 * Marks that the library's books changed format (books unlinked by a format change), so the
 * format-change notice is shown on the next visit of the library.
 */
public final class LibraryState {

    private LibraryState() {
    }

    public static void setChanged(boolean changed) {
        AppPreferencesIf.getInstance().setBoolValue("FORMAT_CHANGE_DIALOG_IS_ACTIVE", changed);
    }
}

package app.library;

/**
 * Holds the app's library callbacks (LibraryCallbacks), which the bookmark sync tells when a response
 * has been processed; ReaderApp registers itself here when the app starts.
 */
public final class LibraryHolder {
    private static final LibraryHolder instance = new LibraryHolder();

    /**
     * Null until ReaderApp registers; readers must check it before calling.
     */
    public LibraryCallbacks callbacks;

    private LibraryHolder() {
    }

    public static LibraryHolder getInstance() {
        return instance;
    }
}

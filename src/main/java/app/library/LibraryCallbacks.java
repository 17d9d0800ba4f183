package app.library;

/**
 * Told by the bookmark sync (ProcessBookmarksResp) when a bookmarks response has been processed;
 * LibraryHolder keeps the one the app registers.
 */
public interface LibraryCallbacks {
    /**
     * Has no arguments: it only signals that processing finished.
     */
    void onBookmarksProcessed();
}

package com.draratro.drbd.mobile.reader.librarycode.ReaderKit2;

/**
 * callback for bookmark changing data
 */
public interface IAppMarkupStoreCallback {
    /**
     * Called when a bookmark is added.
     */
    void onAddBookMark();

    /**
     * bookmark update info
     *
     * @param id bookmark id
     * @param isBookmarked true=added to bookmarked, false=removed
     */
    void onBookmarkUpdate(int id, boolean  isBookmarked);
}

/*
 * Callbacks that IPageModel delivers to registered listeners, one for each kind of change:
 * bookmarks, highlights, masks, rendering and search results. Each callback passes the page that
 * changed.
 */
package com.draratro.drbd.mobile.reader.librarycode.reading2.interfaces;

public interface IPageModelListener {
    void onBookmarkChangedEvent(IPageModel page);

    void onHighlightChangedEvent(IPageModel page);

    void onMaskChangedEvent(IPageModel page);

    void onRenderingChangedEvent(IPageModel page);

    void onSearchResultsChangedEvent(IPageModel page);
}

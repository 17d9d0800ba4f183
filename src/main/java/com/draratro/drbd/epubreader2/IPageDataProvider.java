package com.draratro.drbd.epubreader2;

/**
 * Keeps the captured images of the pages the reader has seen, by their start index, and keeps
 * their bookmark and highlight state in step with the markups.
 */
public interface IPageDataProvider {

    interface IUpdateBookmarkCallback {
        void onModified(IPageData data);
    }

    interface IUpdateHighlightCallback {
        void onPageModifiedByUpdateHighlight(IPageData pageData, IEpubHighlight highlight);
    }

    void addBookmark(IEpubBookmark bookmark);

    /**
     * Returns the entry held for the page's start index, made anew or reused, for the caller to
     * draw into.
     */
    IPageData createPageData(int width, int height, IEpubPageInfo pageInfo);

    void delBookmark(IEpubBookmark bookmark);

    /**
     * The callback hears once for each held page the highlight touches.
     */
    void delHighlight(IEpubHighlight highlight, IUpdateHighlightCallback callback);

    IPageData getPageData(int index);

    /**
     * True when a page held here shows part of the text from startCfi to endCfi.
     */
    boolean hitTestCfi(String startCfi, String endCfi);

    void reset();

    void setDebugMonitor(IDebugMonitor debugMonitor);

    /**
     * Only a page already held is updated.
     */
    void updatePageData(IEpubPageInfo pageInfo, IUpdateBookmarkCallback callback);
}

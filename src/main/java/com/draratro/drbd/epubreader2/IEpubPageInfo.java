package com.draratro.drbd.epubreader2;

import com.draratro.drbd.epubreader2.taparea.IEpubTapArea;

import java.util.List;

/**
 * What is shown now: the page numbers and top CFIs of the lower and higher page, their bookmarks,
 * the viewport and the tap areas of the page.
 */
public interface IEpubPageInfo {
    int getBookmarkPosition();

    int getCurrentPageNumber();

    int getEndIndex();

    int getErrorCode();

    String getHigherBookmarkText();

    List<String> getHigherPageBookmarkCfiList();

    boolean getHigherPageHasBookMark();

    int getHigherPageNum();

    String getHigherPageTopCfi();

    /**
     * Counts the positions that can be gone back to.
     */
    int getHistoryLength();

    String getLowerBookmarkText();

    List<String> getLowerPageBookmarkCfiList();

    boolean getLowerPageHasBookmark();

    int getLowerPageNum();

    String getLowerPageTopCfi();

    String getNextPageCfi();

    int getPageDirection();

    String getSpineIdRef();

    int getStartIndex();

    /**
     * Coordinates are unscaled density-independent units; the overlay multiplies them by the
     * density and the page scale.
     */
    List<IEpubTapArea> getTapAreas();

    String getTocUrl();

    int getViewType();

    IEpubViewport getViewport();

    boolean hasAudioControl();

    boolean isFirstPage();

    boolean isInitialInfo();

    boolean isLastPage();

    /**
     * Sets both pages' flags together; pass the current value for the side that stays.
     */
    void updateBookmark(boolean lowerPageHasBookmark, boolean higherPageHasBookmark);
}

package com.draratro.drbd.epubreader2;

/**
 * A mark the reader left in a book: a bookmark or a highlight, placed by CFI.
 */
public interface IEpubMarkup {
    /**
     * The same content path a package is opened by in IEpubPackageManager.
     */
    String getContentPath();

    String getEndCfi();

    int getPageNumber();

    String getStartCfi();

    String getText();

    void setContentPath(String contentPath);
}

package com.draratro.drbd.epubreader2;

import java.util.Locale;

/**
 * The fields a bookmark and a highlight share.
 */
abstract class EpubMarkup implements IEpubMarkup {
    private final String mStartCfi;
    private final String mEndCfi;
    private final String mText;
    private final int mPageNumber;
    /**
     * The only mutable field: null until a store adds the markup and stamps its content path.
     */
    private String mContentPath;

    EpubMarkup(String startCfi, String endCfi, String text, int pageNumber) {
        mStartCfi = startCfi;
        mEndCfi = endCfi;
        mText = text;
        mPageNumber = pageNumber;
    }

    @Override
    public String getContentPath() {
        return mContentPath;
    }

    @Override
    public String getEndCfi() {
        return mEndCfi;
    }

    @Override
    public int getPageNumber() {
        return mPageNumber;
    }

    @Override
    public String getStartCfi() {
        return mStartCfi;
    }

    @Override
    public String getText() {
        return mText;
    }

    @Override
    public void setContentPath(String contentPath) {
        mContentPath = contentPath;
    }

    @Override
    public String toString() {
        // Locale.US keeps the page number in ASCII digits; null fields print as "null".
        return String.format(Locale.US, "[%s, %s, %s, %d, %s]", mStartCfi, mEndCfi, mText, mPageNumber, mContentPath);
    }
}

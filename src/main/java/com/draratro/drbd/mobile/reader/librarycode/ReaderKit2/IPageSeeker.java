/*
 * Describes a page seek bar that is given the total page count, the current page and the book
 * direction, and reports progress changes and touch tracking to a Listener.
 */
package com.draratro.drbd.mobile.reader.librarycode.ReaderKit2;

public interface IPageSeeker {
    void setTotalPageCounts(int totalPageCount);

    void setCurrentPageNumber(int currentPageNumber);

    int getCurrentPageNumber();

    void setBookDirection(int direction);

    void setListener(Listener listener);

    interface Listener {
        void onProgressChanged(IPageSeeker seekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(IPageSeeker seekbar);

        void onStopTrackingTouch(IPageSeeker seekBar);
    }
}

package com.draratro.drbd.epubreader2;

/**
 * Shows one non-linear item of a book (a note, an answer page) over the page, and reports the
 * links tapped in it.
 */
public interface IEpubNonLinearView {

    /**
     * linkType: 0 a link inside the book, 1 an external link, 2 another non-linear item.
     */
    interface ILambda {
        /**
         * linkType tells how url is to be opened; see the values above.
         */
        void jumpToURL(String url, int linkType);
    }

    void onDestroy();

    void onPause();

    void onResume();

    /**
     * The lambda hears of every link tapped in the item opened from url.
     */
    void open(String url, ILambda lambda);
}

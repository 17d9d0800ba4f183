package com.draratro.drbd.epubreader2;

/**
 * Shows the table of contents of a package and reports the entry the reader chose.
 */
public interface IEpubTocView {

    interface IListener {
        void jumpToURL(String url);
    }

    void enableMarkTocItem(boolean enable);

    /**
     * onPause, onResume and onDestroy follow the hosting screen's lifecycle.
     */
    void onDestroy();

    void onPause();

    void onResume();

    /**
     * The listener gets the URL of the entry the reader chose.
     */
    void open(IEpubPackage epubPackage, IListener listener);

    void setCustomTocStyle(String customStyle);
}

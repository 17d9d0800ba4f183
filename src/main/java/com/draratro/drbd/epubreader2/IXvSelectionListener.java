package com.draratro.drbd.epubreader2;

/**
 * Told by the web view when the text selection starts, ends or changes.
 */
public interface IXvSelectionListener {
    void onSelectionChanged(String text);

    /**
     * posX and posY are where the selection event took place.
     */
    void onSelectionEvent(int eventType, float posX, float posY);
}

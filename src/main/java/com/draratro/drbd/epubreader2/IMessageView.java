package com.draratro.drbd.epubreader2;

/**
 * Shows a short message over the page, such as "processing".
 */
public interface IMessageView {
    void clear();

    /**
     * A string resource id; clear removes the shown message.
     */
    void setMessageId(int resId);
}

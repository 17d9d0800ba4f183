/*
 * Callback with a single no-argument method, onUpdateComplete, for completion notices.
 */
package com.draratro.drbd.mobile.reader.librarycode.interfaces;

public interface NotificationListener {
    void onUpdateComplete();
}

/*
 * Callback that passes a JSON payload as a String to onReceiveJSON.
 */
package com.draratro.drbd.mobile.reader.librarycode.interfaces;

public interface DownloadJSONCallback {
    public void onReceiveJSON(String json);
}

/*
 * Stand-in for the APK expansion downloader library (not served): the download service as its
 * clients see it.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    void onClientUpdated(Messenger clientMessenger);
}

/*
 * Stand-in for the APK expansion downloader library (not served): a client's connection to the
 * download service.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub {
    Messenger getMessenger();

    void connect(Context context);

    void disconnect(Context context);
}

/*
 * Stand-in for the APK expansion downloader library (not served): turns the service's Messenger
 * into an IDownloaderService whose calls are sent to it as messages.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller {
    public static final int MSG_REQUEST_CLIENT_UPDATE = 6;

    public static IDownloaderService CreateProxy(final Messenger serviceMessenger) {
        return new IDownloaderService() {
            @Override
            public void onClientUpdated(Messenger clientMessenger) {
                Message message = Message.obtain(null, MSG_REQUEST_CLIENT_UPDATE);
                message.replyTo = clientMessenger;
                try {
                    serviceMessenger.send(message);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };
    }
}

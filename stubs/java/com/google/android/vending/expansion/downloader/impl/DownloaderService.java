/*
 * Stand-in for the APK expansion downloader library's service (not served). A subclass names its
 * licence key, salt and alarm receiver. The licence check is a licence server that can't be had
 * here: it always refuses, so the service never downloads anything and stops when started.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class DownloaderService extends Service {
    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    /** The licence check: always refuses. */
    public static boolean checkLicense(Context context) {
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!checkLicense(this)) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

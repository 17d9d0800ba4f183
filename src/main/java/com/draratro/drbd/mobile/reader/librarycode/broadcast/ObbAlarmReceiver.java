/*
 * Reacts to an alarm broadcast by asking the expansion-file downloader library to start
 * ObbDownloaderService if downloading is still needed.
 */
package com.draratro.drbd.mobile.reader.librarycode.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.draratro.drbd.mobile.reader.librarycode.common.ObbDownloaderService;

/**
 * Starts the OBB download service, if required, when the alarm fires.
 */
public class ObbAlarmReceiver  extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent,
                    ObbDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}

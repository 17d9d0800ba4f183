/*
 * Stand-in for the APK expansion downloader library (not served). Expansion files are downloaded
 * only after the licence server allows it, and the licence check of this stand-in always refuses
 * (see impl.DownloaderService), so no download service is ever started.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 2;

    public static int startDownloadServiceIfRequired(Context context, Intent notificationIntent,
            Class<?> serviceClass) throws NameNotFoundException {
        // Throws NameNotFoundException when the app's own package can't be found.
        context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        if (!DownloaderService.checkLicense(context)) {
            return NO_DOWNLOAD_REQUIRED;
        }
        Intent intent = new Intent(context, serviceClass);
        intent.putExtra("EPI", notificationIntent);
        context.startService(intent);
        return DOWNLOAD_REQUIRED;
    }
}

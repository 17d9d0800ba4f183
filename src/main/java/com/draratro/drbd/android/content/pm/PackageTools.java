package com.draratro.drbd.android.content.pm;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The app's own package facts, read once by initialize.
 */
public class PackageTools {

    /**
     * These stay "" and false until initialize runs.
     */
    private static String versionName = "";
    private static boolean debuggable = false;

    public static synchronized void initialize(Context context) {
        // Read before the lookup, so it is set even when the package lookup fails.
        debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A package without a version name reads as "".
            versionName = info.versionName != null ? info.versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "";
        }
    }

    public static synchronized String getVersionName() {
        return versionName;
    }

    public static synchronized boolean isDebuggable() {
        return debuggable;
    }
}

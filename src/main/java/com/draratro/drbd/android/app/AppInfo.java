package com.draratro.drbd.android.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Facts about the running application.
 */
public class AppInfo {

    /** True when the app was built debuggable. */
    public static boolean isDebuggable(Context context) {
        // This reads the manifest's debuggable flag as built, not whether a debugger is attached.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}

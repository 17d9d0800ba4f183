/*
 * Runs one-time, process-wide setup for the reader store widget. Package info, logging,
 * configuration, file storage and notifications are initialized in that order. A static flag
 * checked under the class lock turns repeated calls into no-ops.
 */
package com.draratro.drbd.reader.widget.readerstore;

import android.content.Context;
import android.os.Build;

import com.draratro.drbd.android.content.pm.PackageTools;
import com.draratro.drbd.android.util.logging.Logger;
import com.draratro.drbd.java.util.logging.Log;
import com.draratro.drbd.java.util.logging.LogFactory;
import com.draratro.drbd.reader.widget.readerstore.configuration.ConfigFactory;
import com.draratro.drbd.reader.widget.readerstore.utils.FileUtils;
import com.draratro.drbd.reader.widget.readerstore.utils.NotificationUtils;

/**
 * Reader store widget initializer.
 */
public class ReaderStoreWidgetInitializer {

    public static boolean initialized = false;

    /**
     * PackageTools must come first because setDebug asks it whether the package is debuggable and
     * for the version name.
     */
    synchronized public static void init(Context context) {
        if (!initialized) {
            PackageTools.initialize(context);
            setDebug();
            ConfigFactory.initialize(context);
            FileUtils.initialize(context);
            NotificationUtils.initialize(context);
            initialized = true;
        }
    }
    
    /**
     * Debuggable builds point both loggers at a Logger tagged "Reader:" and log app, OS and device
     * details. Otherwise both are initialized with null.
     */
    private static void setDebug() {
        if (PackageTools.isDebuggable()) {
            Logger logger = new Logger("Reader:");
            LogFactory.initialize(logger, logger);
            Log.initialize(logger);
            Log.i("ReaderStoreWidgetInitializer", "Debug Mode ON");
            Log.i("ReaderStoreWidgetInitializer", "App version  : " + PackageTools.getVersionName());
            Log.i("ReaderStoreWidgetInitializer", "OS version   : " + Build.VERSION.RELEASE);
            Log.i("ReaderStoreWidgetInitializer", "Manufacturer : " + Build.MANUFACTURER);
            Log.i("ReaderStoreWidgetInitializer", "Model        : " + Build.MODEL);
        } else {
            LogFactory.initialize(null, null);
            Log.initialize(null);
        }
    }
}

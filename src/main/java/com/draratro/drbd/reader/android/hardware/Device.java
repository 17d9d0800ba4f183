package com.draratro.drbd.reader.android.hardware;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import com.draratro.drbd.reader.java.hardware.DeviceType;

/**
 * What the app needs to know about the device it runs on: phone or tablet (from the screen
 * size class), the model name it reports to the store, and whether the maker built it.
 */
public class Device {

    /**
     * Large and extra-large screens count as tablets, the rest as phones; UNKNOWN when no
     * configuration is at hand.
     */
    public static DeviceType getDeviceType(Context context) {
        // Without a context or its resources the answer is UNKNOWN, not PHONE.
        if (context == null || context.getResources() == null) {
            return DeviceType.UNKNOWN;
        }
        Configuration config = context.getResources().getConfiguration();
        // The mask leaves the size class: 1 small, 2 normal, 3 large, 4 extra large. 0, undefined,
        // counts as a phone.
        int size = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (size >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            return DeviceType.TABLET;
        }
        return DeviceType.PHONE;
    }

    public static String getDeviceModel(Context context) {
        // The context is not used.
        return Build.MODEL;
    }

    public static boolean isSonyDevice(Context context) {
        // Case-insensitive match on the maker name. The context is not used.
        return "Sony".equalsIgnoreCase(Build.MANUFACTURER);
    }
}

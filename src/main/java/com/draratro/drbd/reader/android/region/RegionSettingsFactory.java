/*
 * Hands out the shared RegionSettings singleton through its IRegionSettings interface.
 */
package com.draratro.drbd.reader.android.region;

public class RegionSettingsFactory {
    public static IRegionSettings getInstance() {
        return RegionSettings.getInstance();
    }
}

/*
 * Maps a resource name to a string resource id for region settings; STR_NONE is the only name it
 * recognizes.
 */
package com.draratro.drbd.reader.region;

import com.draratro.drbd.reader.android.region.IRegionSettingsDataHandler;

import app.resource.ResourceIds;

public class RegionSettingsDataHandler implements IRegionSettingsDataHandler {

    @Override
    public int getResourceStringID(String resourceName) {
        if (resourceName.equals("STR_NONE")) {
            return ResourceIds.STR_NONE;
        } else {
            // Any other name, including a case variant such as str_none, throws; a null name
            // throws NullPointerException at the equals call.
            throw new IllegalArgumentException("Resource name \"" + resourceName + "\" unknown.");
        }
    }
}

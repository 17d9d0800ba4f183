package com.draratro.drbd.reader.android.region;

/**
 * Maps a resource name found in the region settings data to the app's string resource id.
 * The app hands its handler to RegionSettings.initialize.
 */
public interface IRegionSettingsDataHandler {

    int getResourceStringID(String resourceName);
}

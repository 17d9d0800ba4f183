package com.draratro.drbd.reader.android.region;

/**
 * The region settings that the app reads through RegionSettingsFactory: the parent region of
 * the current one, its named string values (store and web API addresses, ...) and whether a
 * store serves it. RegionSettings implements it.
 */
public interface IRegionSettings {

    String getParentRegion();

    /**
     * Values are looked up by name. What an unknown name gives is up to the implementation.
     */
    String getStringValue(String key);

    boolean isStoreAvailable();
}

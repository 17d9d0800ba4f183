package com.draratro.drbd.epubreader2;

/**
 * Lets the settings screen apply the changed setting of the open book and end the session.
 */
public interface ISettingsFeature {
    void applySettings();

    /**
     * Ends the settings session that the given screen holds.
     */
    void finishSettings(ISettingsUX ux);
}

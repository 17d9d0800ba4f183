package com.draratro.drbd.epubreader2;

/**
 * The settings screen: told when the reader is ready to take setting changes and when the
 * changes have been applied.
 */
public interface ISettingsUX {
    void onCompleted();

    /**
     * feature is what the screen uses to apply changes and close the session.
     */
    void onReady(ISettingsFeature feature);
}

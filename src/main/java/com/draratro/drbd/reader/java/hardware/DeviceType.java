package com.draratro.drbd.reader.java.hardware;

/**
 * The DeviceType enum declares phone and tablet and unknown devices.
 *
 */
public enum DeviceType {
    /**
     * Fallback when the device cannot be classified as phone or tablet.
     */
    UNKNOWN, ///< unavailable type
    PHONE, ///< Smartphone
    TABLET; ///< Android tablet
}

package com.draratro.drbd.reader.java.drm;

/**
 * UNKNOWN marks the uninitialized state checked by DRMTools. ACS4 is the DRM of ReaderDRMAcs4;
 * no store in ReaderStoreEnum uses it.
 */
public enum DRMType {

    UNKNOWN,

    MARLIN,

    ACS4;

    private DRMType() {

    }
}

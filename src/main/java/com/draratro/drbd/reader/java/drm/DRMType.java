package com.draratro.drbd.reader.java.drm;

/**
 * UNKNOWN marks the uninitialized state checked by DRMTools.
 */
public enum DRMType {

    UNKNOWN,

    MARLIN;

    private DRMType() {

    }
}

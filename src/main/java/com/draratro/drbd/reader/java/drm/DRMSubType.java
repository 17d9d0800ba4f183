/*
 * Declares three DRM sub-types: none, plus online and offline Marlin variants.
 */
package com.draratro.drbd.reader.java.drm;

public enum DRMSubType {
    NONE,
    MARLIN_ONLINE,
    MARLIN_OFFLINE;
}

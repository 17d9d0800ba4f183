package com.draratro.drbd.reader.java.webapi;

import com.draratro.drbd.reader.java.drm.DRMSubType;
import com.draratro.drbd.reader.java.drm.DRMType;

/**
 * The Reader supported app stores.
 */
public enum ReaderStoreEnum implements com.draratro.drbd.reader.java.webapi.IReaderStoreInfo {

    /**
     * Store for use in Japan.
     */
    JAPAN_ONLINE(DRMType.MARLIN, DRMSubType.MARLIN_ONLINE),
    JAPAN_OFFLINE(DRMType.MARLIN, DRMSubType.MARLIN_OFFLINE),
    ;

    /**
     * drm type for each store.
     */
    public final DRMType drmType;

    /**
     * drm sub type for each store.
     */
    public final DRMSubType drmSubType;

    private ReaderStoreEnum(DRMType drmType, DRMSubType drmSubType) {
        this.drmType = drmType;
        this.drmSubType = drmSubType;
    }

    /**
     *
     * @return DRMSubType.
     */
    public DRMSubType getDRMSubType() {
        return this.drmSubType;
    }

    /**
     *
     * @return DRMType.
     */
    public DRMType getDRMType() {
        return this.drmType;
    }

    /**
     * Returns whether this is one of the Japan stores.
     */
    @Override
    public boolean isJapan() {
        return this == JAPAN_ONLINE || this == JAPAN_OFFLINE;
    }

}

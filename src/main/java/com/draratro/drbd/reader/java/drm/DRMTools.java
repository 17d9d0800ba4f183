/*
 * Holds one process-wide DRM type and sub type, filled once from a ReaderStoreEnum by initialize
 * and read back through getters that throw until then. Each method locks on the DRMTools class
 * object, so getInstance, initialize and the getters all share one lock.
 */
package com.draratro.drbd.reader.java.drm;

import com.draratro.drbd.reader.java.webapi.ReaderStoreEnum;

/**
 * A simple singleton to hold drm type and sub type.
 */
public class DRMTools {

    public static DRMTools instance;

    private DRMTools() {

    }

    /**
     *
     * @return instance of DRMTools.
     */
    public static DRMTools getInstance() {
        // Creating the instance lazily under the class lock means concurrent first callers all get
        // the same object.
        synchronized (DRMTools.class) {
            if (instance == null) {
                instance = new DRMTools();
            }
        }
        return instance;
    }

    /**
     * UNKNOWN means not yet initialized, and both getters throw while it holds.
     */
    public DRMType drmType = DRMType.UNKNOWN;
    public DRMSubType drmSubType = DRMSubType.NONE;

    public DRMSubType getDRMSubType() {
        synchronized (DRMTools.class) {
            if (drmType == DRMType.UNKNOWN) {
                throw new RuntimeException("DRMType is DRMType.UNKNOWN. " +
                        "DRMTools.initialize() has not been called.");

            }
            return drmSubType;
        }
    }

    public DRMType getDRMType() {
        synchronized (DRMTools.class) {
            if (drmType == DRMType.UNKNOWN) {
                throw new RuntimeException("DRMType is DRMType.UNKNOWN. " +
                        "DRMTools.initialize() has not been called.");

            }
            return drmType;
        }
    }

    /**
     * Initialize DRMType and DRMSubType from ReaderStoreEnum if it
     * has not been called.
     *
     * @param rse ReaderStoreEnum.
     */
    public void initialize(ReaderStoreEnum rse) {
        synchronized (DRMTools.class) {
            // Only the first call takes effect; a later call with another store is ignored because
            // drmType is no longer UNKNOWN.
            if (drmType == DRMType.UNKNOWN) {
                this.drmType = rse.getDRMType();
                this.drmSubType = rse.getDRMSubType();
            }
        }
    }

}

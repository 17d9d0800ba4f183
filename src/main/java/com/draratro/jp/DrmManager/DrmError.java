package com.draratro.jp.DrmManager;

/**
 * <p>
 * A class to hold error codes returned by the native DRM Manager library.
 * </p>
 */
public class DrmError {

    /**
     * No error occured
     */
    public final static int DRM_ERR_NOERROR = 0;

    /**
     * Unknown error occured
     */
    public final static int DRM_ERR_UNKNOWN = -1;

    /**
     * Bad parameter passed 
     */
    public final static int DRM_ERR_BAD_PARAM = 11;

    /**
     * Incompatible activation error
     */
    public final static int DRM_ERR_INCOMPATIBLE_ACTIVATION = 12;

    /**
     * Incompatible deviceid error
     */
    public final static int DRM_ERR_INCOMPATIBLE_DEVICE = 13;

    /**
     * Invalid deviceid error
     */
    public final static int DRM_ERR_INVALID_DEVICEID = 14;

    /**
     * Too many activation
     */
    public final static int DRM_ERR_TOO_MANY_ACTIVATIONS = 15;

    /**
     * Server response error
     */
    public final static int DRM_ERR_SERVER_RESPONSE = 16;

    /**
     * Invalid request 
     */
    public final static int DRM_ERR_INVALID_REQUEST = 17;

    /**
     * Bad stream
     */
    public final static int DRM_ERR_BAD_STREAM = 18;

    /**
     * Decryptor error
     */
    public final static int DRM_ERR_DECRYPTOR_ERROR = 19;

    /**
     * Busy now
     */
    public final static int DRM_ERR_BUSY = 20;

    /**
     * License error
     */
    public final static int DRM_ERR_DRM = 21;

    /**
     * File error
     */
    public final static int DRM_ERR_DOCUMENT = 22;

    /**
     * I/O error
     */
    public final static int DRM_ERR_FIO = 23;

    /**
     * Out of disk space
     */
    public final static int DRM_ERR_OUT_OF_DISK_SPACE = 24;

    /**
     * File size exceeded
     */
    public final static int DRM_ERR_FILESIZE_EXCEEDED = 25;

    /**
     * Cancelled
     */
    public final static int DRM_ERR_CANCELED = 26;

    /**
     * Out of memory
     */
    public final static int DRM_ERR_OUTOFMEMORY = 27;

    /**
     * License expired
     */
    public final static int DRM_ERR_LICENSE_EXPIRED = 28;

    /**
     * Not allowed
     */
    public final static int DRM_ERR_NOT_ALLOWED = 29;

    /**
     * No metadata
     */
    public final static int DRM_ERR_NO_METADATA = 30;

    /**
     * Parser error
     */
    public final static int DRM_ERR_PARSER = 31;

    /**
     * Unsupported StreamType
     */
    public final static int DRM_ERR_UNSUPPORTED_STREAMTYPE = 32;

    /**
     * Marlin Error
     */
    public final static int DRM_ERR_MARLIN = 33;

    /**
     * Not initialized
     */
    public final static int DRM_ERR_UNINITIALIZED = 10;

    /**
     * Internal error
     */
    public final static int DRM_ERR_INTERNAL = 34;

    /**
     * MBBS result error
     */
    public final static int DRM_ERR_MBBS_RESULT = 101;
}

package com.draratro.drbd.reader.java.drm;

/**
 * Reader EBook DRM error code enum
 *
 */
public enum ReaderDRMError {
    /**
     * Only Success means no error; every other constant is a failure reason.
     */
    Success,  ///< No error/success
    Exception,  ///< Exception error
    NoInternet,  ///< No Internet connection
    SystemError,  ///< Other system error, not specified otherwise
    TooManyActivations,  ///< Error, too many activations already done
    AuthFailed,  ///< Authentication to DRM server failed
    ClockError,  ///< Clock settings are faulty
    OtherError,  ///< Other error, not specified otherwise
    UnknownError;  ///< Error during initialization, reason unknown
}

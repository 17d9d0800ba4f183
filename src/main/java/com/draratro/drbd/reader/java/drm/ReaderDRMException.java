package com.draratro.drbd.reader.java.drm;

/**
 * Drm related exception.
 */
public class ReaderDRMException extends Exception {

    public final ReaderDRMError error;
    public final int errorCode;
    public final String errorString;

    /**
     * Constructs a new ReaderDRMException with null as its detail message.
     */
    public ReaderDRMException() {
        super();
        this.error = ReaderDRMError.UnknownError;
        this.errorCode = 0;
        this.errorString = null;
    }

    /**
     * Get ReaderDRMError.
     * @return ReaderDRMError.
     */
    public ReaderDRMError getError() {
        return this.error;
    }

    /**
     * Get DRM specific error code.
     * @return drm error code.
     */
    public int getErrorCode() {
        return this.errorCode;
    }

    /**
     * Get DRM specific error string.
     * @return drm specific error string.
     */
    public String getErrorString() {
        return this.errorString;
    }

    /**
     * Constructs a new ReaderDRMException with the specified detail message.
     * @param message detail message.
     */
    public ReaderDRMException(String message) {
        super(message);
        this.error = ReaderDRMError.UnknownError;
        this.errorCode = 0;
        this.errorString = null;
    }

    /**
     * Constructs a new ReaderDRMException with the specified detail message and cause.
     * @param message detail message.
     * @param cause cause.
     */
    public ReaderDRMException(String message, Throwable cause) {
        super(message, cause);
        this.error = ReaderDRMError.UnknownError;
        this.errorCode = 0;
        this.errorString = null;
    }

    /**
     * Constructs a new ReaderDRMException with the specified cause and a detail message of
     * (cause == null ? null : cause.toString())
     * @param cause cause.
     */
    public ReaderDRMException(Throwable cause) {
        super(cause);
        this.error = ReaderDRMError.UnknownError;
        this.errorCode = 0;
        this.errorString = null;
    }

    /**
     * Constructs a new ReaderDRMException with the specified ReaderDRMError.
     * @param error ReaderDRMError.
     */
    public ReaderDRMException(ReaderDRMError error) {
        super();
        this.errorCode = 0;
        this.errorString = null;
        this.error = error;
    }

    /**
     * Constructs a new ReaderDRMException with the specified detail message and ReaderDRMError.
     * @param message detail message.
     * @param error ReaderDRMError.
     */
    public ReaderDRMException(String message, ReaderDRMError error) {
        super(message);
        this.errorCode = 0;
        this.errorString = null;
        this.error = error;
    }

    /**
     * Constructs a new ReaderDRMException with the specified ReaderDRMError, drm specific error code,
     * and drm specific error string.
     * @param error ReaderDRMError.
     * @param drmError drm specific error code.
     * @param drmErrorString drm specific error string.
     */
    public ReaderDRMException(ReaderDRMError error, int drmError, String drmErrorString) {
        super();
        this.error = error;
        this.errorCode = drmError;
        this.errorString = drmErrorString;
    }

    /**
     * Constructs a new ReaderDRMException with the specified detail message, ReaderDRMError,
     * drm specific error code,and drm specific error string.
     * @param message detail message.
     * @param error ReaderDRMError.
     * @param drmError drm specific error code.
     * @param drmErrorString drm specific error string.
     */
    public ReaderDRMException(String message, ReaderDRMError error, int drmError, String drmErrorString) {
        super(message);
        this.error = error;
        this.errorCode = drmError;
        this.errorString = drmErrorString;
    }

    /**
     * Constructs a new ReaderDRMException with the specified detail message, ReaderDRMError,
     * drm specific error code,and drm specific error string.
     * @param message detail message.
     * @param error ReaderDRMError.
     * @param drmError drm specific error code.
     * @param drmErrorString drm specific error string.
     * @param cause cause.
     */
    public ReaderDRMException(String message, ReaderDRMError error, int drmError, String drmErrorString, Throwable cause) {
        super(message, cause);
        this.error = error;
        this.errorCode = drmError;
        this.errorString = drmErrorString;
    }

    /**
     * Constructs a new ReaderDRMException with the specified ReaderDRMError, drm specific error code,
     * drm specific error string and cause.
     * @param error ReaderDRMError.
     * @param drmError drm specific error code.
     * @param drmErrorString drm specific error string.
     * @param cause cause.
     */
    public ReaderDRMException(ReaderDRMError error, int drmError, String drmErrorString, Throwable cause) {
        super(cause);
        this.error = error;
        this.errorCode = drmError;
        this.errorString = drmErrorString;
    }

}

/*
 * Constructors given no explicit values set error to NothingToSeeMoveAlong and errorCode to 0.
 * notice starts as UnknownError unless a constructor taking a Notices replaces it. error and
 * errorCode are final, while notice stays a public mutable field.
 */
package com.draratro.drbd.reader.webapi;

/**
 * An exception raised when calling the web api. Extends the
 * exception to also carry a notice, an error enumeration and an
 * error code.
 */
public class SonyWebApiException extends Exception
{
    /**
     * Set in the declaration rather than in each constructor, so constructors without a Notices
     * argument keep UnknownError.
     */
    public WebApiConstants.Notices notice = WebApiConstants.Notices.UnknownError;
    public final WebApiConstants.Errors error;
    public final int errorCode;

    public SonyWebApiException()
    {
        error = WebApiConstants.Errors.NothingToSeeMoveAlong;
        errorCode = 0;
    }

    public SonyWebApiException( Throwable t)
    {
        super(t);
        error = WebApiConstants.Errors.NothingToSeeMoveAlong;
        errorCode = 0;
    }

    public SonyWebApiException(String s)
    {
        super(s);
        error = WebApiConstants.Errors.NothingToSeeMoveAlong;
        errorCode = 0;
    }

    public SonyWebApiException(String s, Throwable t)
    {
        super(s, t);
        error = WebApiConstants.Errors.NothingToSeeMoveAlong;
        errorCode = 0;
    }

    /**
     * Error-only form: notice stays at UnknownError.
     */
    public SonyWebApiException(String s, Throwable t, WebApiConstants.Errors error, int errorCode)
    {
        super(s, t);
        this.error = error;
        this.errorCode = errorCode;
    }

    /**
     * Notice-only form: error falls back to NothingToSeeMoveAlong, while notice and code come from
     * the caller.
     */
    public SonyWebApiException(String s, Throwable t, WebApiConstants.Notices notice, int errorCode)
    {
        super(s, t);
        this.error = WebApiConstants.Errors.NothingToSeeMoveAlong;
        this.notice = notice;
        this.errorCode = errorCode;
    }

    public SonyWebApiException(String s, Throwable t, WebApiConstants.Notices notice, WebApiConstants.Errors error, int errorCode)
    {
        super(s, t);
        this.notice = notice;
        this.error = error;
        this.errorCode = errorCode;
    }

    public WebApiConstants.Errors getError()
    {
        return error;
    }

    /**
     * The error code given at construction, 0 if none was given.
     */
    public int getErrorCode()
    {
        return errorCode;
    }

    public WebApiConstants.Notices getNotice()
    {
        return notice;
    }
}

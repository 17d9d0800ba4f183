/*
 * Routes network errors reported during cloud sync to CoreCallBack, first swapping each error for
 * any registered replacement. While showNetworkError is true, each error is shown at once. While
 * it is false, only the latest error is kept in lastNetworkError, to be replayed later by
 * showLastNetworkError or showLastNetworkErrorOnce. Every read and write of the replacement map,
 * the flag and the stored error happens under lock, so callers on different threads see one
 * consistent state.
 */
package com.draratro.drbd.mobile.reader.librarycode.externalif;

import com.draratro.drbd.reader.webapi.WebApiConstants.Errors;
import com.draratro.drbd.reader.webapi.WebApiConstants.Notices;

import java.util.HashMap;

/**
 * Default ICloudSyncErrorHandler
 * 
 * Show toast message on network errors.
 */
public class CloudSyncErrorHandler implements ICloudSyncErrorHandler
{
    public boolean showNetworkError = true;

    public LastNetworkError lastNetworkError = null;
    public boolean lastErrorShown = false;

    public final HashMap networkErrorReplacements = new HashMap();

    public final Object lock = new Object();

    /**
     * Holds the arguments of one onNetworkError call, with the error already replaced, for a later
     * display.
     */
    public class LastNetworkError
    {
        public int statusCode = 0;

        public Notices notice = Notices.AllGood;

        public final Errors error;

        public final String errorMessage;

        public LastNetworkError(final int code, final Notices notice, final Errors err, final String message)
        {
            this.statusCode = code;
            this.notice = notice;
            this.error = err;
            this.errorMessage = message;
        }

        public Errors getError()
        {
            return this.error;
        }

        public String getErrorMessage()
        {
            return this.errorMessage;
        }

        public Notices getNotice()
        {
            return this.notice;
        }

        public int getStatusCode()
        {
            return this.statusCode;
        }

    }

    /**
     * Registering the same original error again overwrites its earlier replacement.
     */
    public void addNetworkErrorReplacement(final Errors originalError, final Errors replacementError)
    {
        synchronized (this.lock)
        {
            this.networkErrorReplacements.put(originalError, replacementError);
        }
    }

    public void onNetworkError(final int code, final Notices notices, final Errors error, final String err_msg)
    {
        synchronized (this.lock)
        {
            // An error with no registered replacement passes through unchanged; after
            // addNetworkErrorReplacement(A, B), a report of A is shown or stored as B.
            final Errors tempError = (Errors) this.networkErrorReplacements.get(error);

            final Errors replacementError = (tempError == null) ? error : tempError;

            if (this.showNetworkError)
            {
                // A new CoreCallBack has downloadError false, so the non-download message codes
                // are chosen.
                final CoreCallBack coreCallBack = new CoreCallBack();
                coreCallBack.takeAction(code, notices, replacementError, err_msg);
            }
            else
            {
                // Each stored error overwrites the previous one, so only the most recent is
                // replayed.
                this.lastNetworkError = new LastNetworkError(code, notices, replacementError, err_msg);
            }
        }
    }

    public void removeNetworkErrorReplacement(final Errors errorToRemove)
    {
        synchronized (this.lock)
        {
            this.networkErrorReplacements.remove(errorToRemove);
        }
    }

    public void setShowNetworkError(final boolean showNetworkError)
    {
        synchronized (this.lock)
        {
            this.showNetworkError = showNetworkError;
        }
    }

    public void showLastNetworkError()
    {
        synchronized (this.lock)
        {
            // This replays the stored error on every call and leaves lastErrorShown untouched.
            if (this.lastNetworkError != null)
            {
                final CoreCallBack coreCallBack = new CoreCallBack();
                coreCallBack.takeAction(this.lastNetworkError.getStatusCode(), this.lastNetworkError.getNotice(),
                                this.lastNetworkError.getError(),
                                this.lastNetworkError.getErrorMessage());
            }
        }
    }

    /**
     * Once lastErrorShown is true, this method shows nothing more; onNetworkError does not clear
     * the flag, so a later stored error can be shown through showLastNetworkError.
     */
    public void showLastNetworkErrorOnce()
    {
        synchronized (this.lock)
        {
            // Show once
            if (!this.lastErrorShown && this.lastNetworkError != null)
            {
                final CoreCallBack coreCallBack = new CoreCallBack();
                coreCallBack.takeAction(this.lastNetworkError.getStatusCode(), this.lastNetworkError.getNotice(),
                                this.lastNetworkError.getError(),
                                this.lastNetworkError.getErrorMessage());
                this.lastErrorShown = true;
            }
        }
    }

}

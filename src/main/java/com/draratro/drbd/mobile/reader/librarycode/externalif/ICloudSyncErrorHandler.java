package com.draratro.drbd.mobile.reader.librarycode.externalif;

import com.draratro.drbd.reader.webapi.WebApiConstants;

/**
 * Collects cloud sync network errors and controls how they are shown.
 */
public interface ICloudSyncErrorHandler {
    public void onNetworkError(int statusCode, WebApiConstants.Notices notice, WebApiConstants.Errors err,
                               String err_msg);

    /*
     * doOnce - true will do one shot display
     *        - false will do persistent display.
     */
    public void setShowNetworkError(boolean doOnce);

    /*
     * ex: entry
     *  addNetworkErrorReplacement(oldErr, newErr);
     */
    public void addNetworkErrorReplacement(WebApiConstants.Errors oldErr, WebApiConstants.Errors newErr);

    /*
     *  Remove oldErr from replacement list
     */
    public void removeNetworkErrorReplacement(WebApiConstants.Errors oldErr);

    /*
     *  show the last network error
     */
    public void showLastNetworkError();

    /*
     *  show the last network error once
     */
    public void showLastNetworkErrorOnce();
}

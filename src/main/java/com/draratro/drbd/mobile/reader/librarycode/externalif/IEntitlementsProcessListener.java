/*
 * Declares the callbacks for the start, the finish with a success flag, and the termination of
 * entitlement processing, plus a query for whether processing is running.
 */
package com.draratro.drbd.mobile.reader.librarycode.externalif;

public interface IEntitlementsProcessListener {

    /*
     * Notified about the progress of entitlement fetching.
     */
    public void onEntitlementsProcessStart(String adApiCallName);
    public void onEntitlementsProcessFinish(boolean isSuccess);
    public void onEntitlementsProcessTerminated();

    public boolean isEntitlementsProcessing();
}

/*
 * Immutable snapshot that pairs a flag for whether an entitlements process is running with a
 * message for it; both are fixed at construction and can be read as public final fields or through
 * the getters.
 */
package com.draratro.drbd.mobile.reader.librarycode.externalif;

/** 
 *  Holds whether an entitlements process is in progress, with its message.
 */
public class EntitlementsProcessState {
    
    public final boolean entitlementsInProgress;
    public final String entitlementsInProgressMessage;
    
    public EntitlementsProcessState(boolean inProgress, String inProgressMsg) {
        this.entitlementsInProgress = inProgress;
        this.entitlementsInProgressMessage = inProgressMsg;
    }
    
    public String getEntitlementsInProgressMessage() {
        return this.entitlementsInProgressMessage;
    }
    
    public boolean isEntitlementsInProgress() {
        return this.entitlementsInProgress;
    }
}

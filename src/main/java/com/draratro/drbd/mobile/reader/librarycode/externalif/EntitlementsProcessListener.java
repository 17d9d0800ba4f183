/*
 * Tracks whether an entitlements process is running through one shared instance. Start sets the
 * flag, finish and termination clear it, and isEntitlementsProcessing reads it. Every access locks
 * the instance, so threads see the latest value; the account id and success arguments are not
 * used.
 */
package com.draratro.drbd.mobile.reader.librarycode.externalif;

/**
 * The implementation of {@link IEntitlementsProcessListener}, which is
 * responsible for providing the entitlements processing status.
 */

public class EntitlementsProcessListener implements IEntitlementsProcessListener {

    public static EntitlementsProcessListener instance = null;

    public boolean processing = false;
    
    /**
     * Locking on the class makes concurrent first calls share one instance.
     */
    public static EntitlementsProcessListener getInstance() {
        synchronized (EntitlementsProcessListener.class) {
            if (instance == null) {
                instance = new EntitlementsProcessListener();
            }
        }
        return instance;
    }
    
    @Override
    public void onEntitlementsProcessStart(String accountSerialId) {
        synchronized (this) {
            processing = true;
        }
    }

    @Override
    public void onEntitlementsProcessFinish(boolean success) {
        synchronized (this) {
            processing = false;
        }
    }

    @Override
    public void onEntitlementsProcessTerminated() {
        synchronized (this) {
            processing = false;
        }
    }

    @Override
    public boolean isEntitlementsProcessing() {
        synchronized (this) {
            return processing;
        }
    }

}

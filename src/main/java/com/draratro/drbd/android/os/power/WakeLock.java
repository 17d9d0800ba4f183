/*
 * Wraps an Android partial wake lock that keeps the CPU running.
 */
package com.draratro.drbd.android.os.power;

import android.os.PowerManager;

import com.draratro.drbd.java.util.power.IWakeLock;

public class WakeLock implements IWakeLock {
    
    public PowerManager.WakeLock wakeLock = null;
    
    public WakeLock(PowerManager pManager){
        if (pManager != null) {
            this.wakeLock = pManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Reader::WakeLock");
            if (this.wakeLock != null) {
                this.wakeLock.setReferenceCounted(true);
            }
        }
    }

    /**
     * Reference counting means each acquire needs its own release; the 60*10*1000 = 600000 ms
     * timeout drops this hold if release never comes.
     */
    @Override
    public void acquire() {
        // Make sure acquired for 10 minutes only
        this.wakeLock.acquire(60*10*1000);
    }

    /**
     * Skipped once no longer held, for example after the timeout expired.
     */
    @Override
    public void release() {
        if (this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }
    }
}

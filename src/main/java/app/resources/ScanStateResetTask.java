package app.resources;

import app.library.ScanListener;

/**
 * Posted to the scan manager's handler when a scan has ended: tells the manager's listener.
 */
public final class ScanStateResetTask implements Runnable {
    public final SdScanManager scanManager;

    public ScanStateResetTask(SdScanManager scanManager) {
        this.scanManager = scanManager;
    }

    @Override
    public void run() {
        // The listener is read when the task runs, not when it was posted. A listener set or
        // cleared in between is the one that counts.
        ScanListener listener = scanManager.callback;
        if (listener != null) {
            listener.afterScan();
        }
    }
}

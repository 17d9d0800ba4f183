package app.resources;

import com.draratro.drbd.mobile.reader.librarycode.externalif.IEntitlementsProcessListener;

/**
 * Follows the full entitlement sync that a finished SD scan queues (BackgroundTaskRunnable): it
 * tells whether that sync is running and leaves the listener list once the sync has ended.
 */
public final class SqliteCompat implements IEntitlementsProcessListener {
    /**
     * volatile, so a value set by a callback on one thread is seen by a reader on another.
     */
    private volatile boolean processing;

    @Override
    public void onEntitlementsProcessStart(String adApiCallName) {
        processing = true;
    }

    @Override
    public void onEntitlementsProcessFinish(boolean isSuccess) {
        processing = false;
        // Finishing and termination both end the sync. The listener then removes itself, so it
        // follows a single sync.
        GuiOperations.unregisterEntitlementsProcessListener2(this);
    }

    @Override
    public void onEntitlementsProcessTerminated() {
        processing = false;
        GuiOperations.unregisterEntitlementsProcessListener2(this);
    }

    @Override
    public boolean isEntitlementsProcessing() {
        return processing;
    }
}

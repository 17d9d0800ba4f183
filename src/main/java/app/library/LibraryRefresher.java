package app.library;

import android.app.Activity;

import app.resources.SdScanManager;

import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.externalif.ExternalTask;
import com.draratro.drbd.mobile.reader.librarycode.externalif.ExternalTaskScheduler;

/**
 * Brings the library up to date: the refresh command scans the storage again (and syncs the
 * purchased books when signed in); books stored without publisher or genre are filled in by a
 * full sync of the purchased books.
 */
public final class LibraryRefresher {

    private LibraryRefresher() {
    }

    public static void refresh(Activity activity) {
        SdScanManager scanManager = SdScanManager.getInstance();
        // Either kind of scan already running: return instead of starting a second one.
        if (scanManager.scanHelperRunning || scanManager.scanAndFetchRunning) {
            return;
        }
        // Signed in: scan plus entitlement fetch; signed out: storage scan only.
        if (ClientConfigMgr.loggedIn()) {
            scanManager.runSdScanAndFetchEntitlements();
        } else {
            scanManager.runSdScanHelper(false);
        }
    }

    public static void restoreStaleRecords(Activity activity) {
        // Skipped when signed out or when the scheduler's checkTasks(7) is true.
        if (!ClientConfigMgr.loggedIn() || ExternalTaskScheduler.getInstance().checkTasks(7)) {
            return;
        }
        ClientConfigMgr.setEntitlementFullUpdates(true);
        // Full updates with an empty sync time make task 7 sync every purchased book, not only
        // changes since the last sync.
        ClientConfigMgr.setEntitlementSyncTime("");
        ExternalTaskScheduler.getInstance().addTask(new ExternalTask(7));
    }
}

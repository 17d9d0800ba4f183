package app.resources;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.library.BookThumbnailServiceProvider;
import app.library.ScanEvent;
import app.library.ScanListener;
import app.library.SdScanner;

import com.draratro.drbd.android.net.Network;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.activities.SonyActivity;
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.externalif.ExternalTask;
import com.draratro.drbd.mobile.reader.librarycode.externalif.ExternalTaskScheduler;
import com.draratro.drbd.mobile.reader.librarycode.fragments.ContentImportDialogFragment;
import com.draratro.drbd.mobile.reader.librarycode.interfaces.IRequestOpenDocumentTreeCallback;
import com.draratro.drbd.reader.android.util.LogAdapter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Starts and cancels SD card scans and the thumbnail service run in the background.
 */
@SuppressWarnings("unused")
public final class SdScanManager implements IRequestOpenDocumentTreeCallback, ContentImportDialogFragment.ContentImportDialogListener {

    /**
     * Class specific log tag.
     */
    private static final String TAG = "m1";

    /**
     * External task type that fetches the entitlements list.
     */
    private static final int GET_ENTITLEMENT = 7;

    /**
     * Singleton instance
     */
    public static SdScanManager instance;

    /**
     * The flag indicating that the scanning should be canceled
     */
    public boolean cancelRequested;

    /**
     * Reference to the SDScan task that is scanning in the background.
     */
    public ScanRequest scanTask;

    /**
     * A flag indicating if runSDScanAndFetchEntitlements() is current running.  TRUE indicates it is running.
     */
    public boolean scanAndFetchRunning;

    /**
     * A flag indicating if the SDScanHelper is current running.  TRUE indicates it is running.
     */
    public boolean scanHelperRunning;

    /**
     * Listener set through setCallback()
     */
    public ScanListener callback;

    /**
     * Handler for posting tasks back to the UI thread
     */
    public Handler handler;

    /**
     * A flag indicating if the IRequestOpenDocumentTreeCallback is current running.  TRUE indicates it is running.
     */
    public boolean dropboxImportPending;

    /**
     * Returns a Singleton instance of SdScanManager
     *
     * @return SdScanManager instance
     */
    public static SdScanManager getInstance() {

        // Lazy singleton without locking; callers are expected to use it from one thread.
        if (instance == null) {
            instance = new SdScanManager();
            instance.cancelRequested = false;
            instance.scanTask = null;
            instance.scanAndFetchRunning = false;
            instance.scanHelperRunning = false;
            instance.callback  = null;
            instance.handler = null;
            instance.dropboxImportPending = false;
        }
        return instance;
    }

    /**
     * Performs a delta fetch
     *
     * @param context application context
     */
    public static void runDeltaEntitlementFetch2(SonyActivity context) {

        LogAdapter.verbose(TAG, "runDeltaEntitlementFetch()");
        // The fetch is skipped while a scan is running, because the scan-and-fetch flow fetches
        // entitlements itself.
        if (getInstance().scanHelperRunning || getInstance().scanAndFetchRunning) {
            LogAdapter.verbose(TAG, "skipping entitlement fetch on HomeActivity as runSDScanAndFetchEntitlements() still running!");
        }
        else
        {
            // Add external task to Get Entitlements list
            if (!ExternalTaskScheduler.getInstance().checkTasks(GET_ENTITLEMENT)) {

                if (Network.isNetworkConnected(context)) {
                    LogAdapter.verbose(TAG, "add GET_ENTITLEMENT task");
                    ExternalTask task = new ExternalTask(GET_ENTITLEMENT);
                    ExternalTaskScheduler.getInstance().addTask(task);
                }
            }
        }
    }

    /**
     * Cancel the ongoing SD Card scan
     */
    public void cancelSdScan() {

        LogAdapter.verbose(TAG, "cancelSDScan()");
        // With no scan request there is nothing to cancel.
        if (scanTask != null) {
            try {
                cancelRequested = true;
                // During the file walk, only the scanner flag is set; the thumbnail phase is
                // cancelled only after the walk has ended.
                if (SdScanner.scanning) {
                    LogAdapter.info(TAG, "cancelSDScan requested: stopping file scan");
                    synchronized (SdScanner.class) {
                        SdScanner.cancelled = true;
                    }
                } else {
                    BookThumbnailServiceProvider session = ReaderApp.instance.getSessionStore();
                    boolean empty;
                    // The processing list is read under its own lock because the thumbnail service
                    // changes it.
                    synchronized (session.processingList) {
                        empty = session.processingList.isEmpty();
                    }
                    if (!empty) {
                        LogAdapter.info(TAG, "cancelSDScan requested: canceling thumbnail service");
                        ReaderApp.instance.getSessionStore().cancelProcessing();
                    }
                }
            } catch (Exception e) {
                LogAdapter.error(TAG, "cancelSDScan: Exception", e);
            }
        }
    }

    /**
     * Starts the scan of the device storage and starts an entitlements fetch run.
     */
    public void runSdScanAndFetchEntitlements() {

        LogAdapter.verbose(TAG, "runSDScanAndFetchEntitlements()");

        // The flag is set before the thread starts, and it is cleared here only if the thread
        // could not be started.
        scanAndFetchRunning = true;
        try {
            Thread thread = new Thread(() -> runSdScanHelper(true));
            thread.start();

        } catch (Exception e) {
            LogAdapter.error(TAG, "runSDScanAndFetchEntitlements(), unable to launch thread, resetting isRunSDScanAndFetchEntitlementsOn");
            scanAndFetchRunning = false;
        }
    }

    /**
     * Runs the SDScanHelper in a independent runnable.
     *
     * @param isPostExecuteEntitlement flag indicating is the scan is after updating the entitlements list
     */
    public void runSdScanHelper(boolean isPostExecuteEntitlement) {

        LogAdapter.verbose(TAG, "runSDScanHelper() isPostExecuteEntitlement : " + isPostExecuteEntitlement);
        // A running request is marked cancelled and replaced, so at most one request is current.
        if (scanTask != null) {
            try {
                scanTask.cancelled = true;
            } catch (Exception e) {
                LogAdapter.error(TAG, "Swallowing exception", e);
            }
            scanHelperRunning = false;
            scanTask = null;
        }
        // The flag is set at once so that repeated triggers see a scan already running.
        scanHelperRunning = true;
        ScanRequest scan = new ScanRequest();
        scan.postExecuteEntitlement = isPostExecuteEntitlement;
        scan.cancelled = false;
        scanTask = scan;
        // Each call makes a new executor, so a stale runnable may still be running until it checks
        // its cancelled flag.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new SdScanBackgroundRunnable(scan));
    }

    @SuppressWarnings("UnusedReturnValue")
    public void setCallback(ScanListener callback) {
        this.callback = callback;
        // Callbacks are posted to the main looper, so the listener runs on the UI thread.
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Shows a dialog that offers to cancel a running scan or to start a new one.
     */
    public void showScanDialog() {

        AppCompatActivity context = ClientConfigMgr.getInstance().getCurrentActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // A running scan gets a cancel prompt; otherwise the user is offered a new scan.
        if (scanHelperRunning) {
            builder.setMessage(ResourceIds.STR_MSG_SCAN_DIALOG_CANCEL)
                    .setTitle(ResourceIds.STR_SCAN_STORAGE)
                    .setCancelable(true)
                    .setPositiveButton(ResourceIds.STR_OK, new ScanDialogClickListener(this))
                    .setNegativeButton(ResourceIds.STR_CANCEL, new DialogCancelClickListener());
        } else {
            builder.setMessage(ResourceIds.STR_MSG_SCAN_DIALOG_STORE)
                    .setTitle(ResourceIds.STR_SCAN_STORAGE)
                    .setCancelable(true)
                    .setPositiveButton(ResourceIds.STR_OK, new ScanDialogClickListener2(this, 0))
                    .setNegativeButton(ResourceIds.STR_CANCEL, new DialogDismissClickListener());
        }
        builder.create().show();
    }

    @Override
    public void onContentImportDialogCancel(androidx.fragment.app.DialogFragment dialog) {
        // NOOP
    }

    @Override
    public void onContentImportDialogOk(androidx.fragment.app.DialogFragment dialog) {

        Uri documentFolder = Uri.parse("content://com.android.externalstorage.documents/document/primary%3AReader/downloads");

        AppCompatActivity activity2 = ReaderApp.getCurrentActivity2();
        if (activity2 instanceof SonyActivity) {

            SonyActivity act = (SonyActivity) activity2;
            // With nothing running, the user is asked for a folder; otherwise OK cancels the
            // running operation, import first.
            if (!dropboxImportPending && !scanHelperRunning) {
                act.requestOpenDocumentTree(this, documentFolder);
            } else {
                if (dropboxImportPending) {
                    act.cancelContentImport();
                } else if (scanHelperRunning) {
                    cancelSdScan();
                }
            }
        }
    }

    @Override
    public void onDocumentTreePostExecute(boolean isRecommendationsLoaded) {

        // The import is finished, so the pending flag is cleared before a follow-up scan is
        // chosen.
        dropboxImportPending = false;
        // A local scan runs only when recommendations were not loaded; otherwise thumbnail
        // processing is stopped.
        if (!isRecommendationsLoaded) {
            SdScanManager scanManager = getInstance();
            if (!scanManager.scanHelperRunning) {
                scanManager.runSdScanHelper(false);
            } else {
                LogAdapter.warn(TAG, "SD Scan has been running so skip runSDScan");
            }
        } else {
            ReaderApp.instance.getSessionStore().cancelProcessing();
        }
    }

    @Override
    public void onDocumentTreePreExecute() {

        // Marks the import as pending and restarts the thumbnail service so it can process the new
        // content.
        dropboxImportPending = true;
        BookThumbnailServiceProvider session = ReaderApp.instance.getSessionStore();
        session.addToProcessingList2(ScanEvent.SD_SCAN_STARTED);
        session.restartServiceIfNeeded();
    }
}

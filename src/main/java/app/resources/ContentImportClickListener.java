/*
 * Handles a click on the content import dialog by stopping whichever import work the shared scan
 * manager reports as active. Nothing happens if the activity is not a SonyActivity or if neither
 * flag is set.
 */
package app.resources;

import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

import com.draratro.drbd.mobile.reader.librarycode.activities.SonyActivity;

public final class ContentImportClickListener implements DialogInterface.OnClickListener {

    /**
     * Reference to the SDScanManager instance.
     */
    public final SdScanManager scanManager;

    /**
     * Instance of {@link AppCompatActivity} that this dialog is attached to
     */
    public final AppCompatActivity activity;

    public ContentImportClickListener(SdScanManager sdScanManager, AppCompatActivity activity) {
        scanManager = sdScanManager;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {

        if(activity instanceof SonyActivity) {
            SonyActivity act = (SonyActivity) activity;
            // A pending document-tree import takes precedence. The SD scan is cancelled only when
            // no such import is pending.
            if(scanManager.dropboxImportPending) {
                act.cancelContentImport();
            } else if(scanManager.scanHelperRunning) {
                scanManager.cancelSdScan();
            }
        }
    }
}

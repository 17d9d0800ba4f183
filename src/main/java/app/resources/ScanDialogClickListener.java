/*
 * Click handler for the scan dialog that cancels the SD scan through the given manager, but only
 * while its scan helper is running; otherwise the click does nothing.
 */
package app.resources;

import android.content.DialogInterface;

public final class ScanDialogClickListener implements DialogInterface.OnClickListener {
    public final SdScanManager scanState;

    public ScanDialogClickListener(final SdScanManager scanState) {
        this.scanState = scanState;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        final SdScanManager scanState = this.scanState;
        if (scanState.scanHelperRunning) {
            scanState.cancelSdScan();
        }
    }
}

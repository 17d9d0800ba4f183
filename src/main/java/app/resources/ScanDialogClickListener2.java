/*
 * Dialog click handler whose behaviour depends on mode. Mode 0 treats the owner as an
 * SdScanManager and starts a new scan whichever button fired. Any other mode treats the owner as a
 * Context and opens a column picker for the database matching the clicked item.
 */
package app.resources;

import android.content.Context;
import android.content.DialogInterface;

import app.library.DevTools;
import com.draratro.drbd.mobile.reader.librarycode.db.AnnotationDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.ExternalBookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.RecommendationDbOperation;

public final class ScanDialogClickListener2 implements DialogInterface.OnClickListener {

    /**
     * 0 selects the scan action; every other value selects the column picker.
     */
    public final int mode;
    public final Object owner;

    public ScanDialogClickListener2(Object owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @SuppressWarnings({"ConstantValue", "SwitchStatementWithoutDefaultBranch"})
    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch(mode) {
            default: {
                Context ctx = (Context)owner;
                // Here which is a list item index: 0 main books, 1 external books, 2
                // recommendations, 3 annotations. Any other value, such as a negative button
                // constant, does nothing.
                switch (which) {
                    case 0: {
                        DevTools.showColumnPicker(ctx, BookDbOperation.getInstance(), "books");
                        break;
                    }
                    case 1: {
                        DevTools.showColumnPicker(ctx, ExternalBookDbOperation.getInstance(), "books");
                        break;
                    }
                    case 2: {
                        DevTools.showColumnPicker(ctx, RecommendationDbOperation.getInstance(), "recommendations");
                        break;
                    }
                    case 3: {
                        DevTools.showColumnPicker(ctx, AnnotationDbOperation.getInstance(), "annotations");
                        break;
                    }
                }
                break;
            }
            case 0: {
                SdScanManager sdScanManager = (SdScanManager)owner;
                // Passing false starts a scan not tied to an entitlement update. The call first
                // marks any earlier scan request as cancelled.
                sdScanManager.runSdScanHelper(false);
                break;
            }
        }
    }
}

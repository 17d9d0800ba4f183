package app.library;

import android.content.DialogInterface;

import com.draratro.drbd.reader.AppModule.AppPreferencesIf;

/**
 * Development features dialog, OK: saves the ticked state of the feature list (its one entry is
 * the thumbnail list) to the preference the dialog was opened with.
 */
public final class FeaturePositiveListener implements DialogInterface.OnClickListener {
    public final boolean[] enabled;

    public FeaturePositiveListener(boolean[] enabled) {
        this.enabled = enabled;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppPreferencesIf.getInstance().setBoolValue("EnableThumbnailList", enabled[0]);
        dialog.dismiss();
    }
}

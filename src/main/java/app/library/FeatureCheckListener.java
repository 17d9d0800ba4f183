package app.library;

import android.content.DialogInterface;

/**
 * Development features dialog: a tick or untick changes the shared array in place; OK saves it.
 */
public final class FeatureCheckListener implements DialogInterface.OnMultiChoiceClickListener {
    public final boolean[] enabled;

    public FeatureCheckListener(boolean[] enabled) {
        this.enabled = enabled;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        enabled[which] = isChecked;
    }
}

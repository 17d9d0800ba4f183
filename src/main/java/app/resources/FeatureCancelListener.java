package app.resources;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Run on the current activity's UI thread when an entitlements (sync) process is created: the
 * options menu is built again, so its refresh item turns into "Cancel Sync".
 */
public final class FeatureCancelListener implements Runnable {
    public final AppCompatActivity activity;

    public FeatureCancelListener(AppCompatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Calling onCreateOptionsMenu again lets the refresh item show its sync state.
        activity.invalidateOptionsMenu();
    }
}

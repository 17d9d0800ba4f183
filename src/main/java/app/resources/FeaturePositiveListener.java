package app.resources;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Run on the current activity's UI thread when an entitlements (sync) process is gone: the
 * options menu is built again, so its refresh item is offered again.
 */
public final class FeaturePositiveListener implements Runnable {
    public final AppCompatActivity activity;

    public FeaturePositiveListener(AppCompatActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Calling onCreateOptionsMenu again lets the refresh item show again.
        activity.invalidateOptionsMenu();
    }
}

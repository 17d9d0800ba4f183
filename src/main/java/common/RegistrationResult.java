package common;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Brings the home screen's menu up to date after the entitlement sync and on resume (HomePageFragment).
 */
public final class RegistrationResult {
    private RegistrationResult() {
    }

    public static void update(AppCompatActivity activity) {
        // A null activity is skipped. Otherwise the menu is rebuilt through the activity's menu
        // callbacks.
        if (activity != null) {
            activity.supportInvalidateOptionsMenu();
        }
    }
}

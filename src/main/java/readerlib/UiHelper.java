package readerlib;

import android.app.Activity;
import android.content.Context;

/**
 * Applies a changed system setting after the router told the user about it. With Mode.NONE
 * nothing beyond closing the screen is needed: the setting takes effect on the next start.
 */
public final class UiHelper {

    public enum Mode {
        NONE
    }

    private static UiHelper instance = null;

    private UiHelper() {
    }

    /**
     * Synchronized so two threads calling first cannot create two instances.
     */
    public static synchronized UiHelper getInstance() {
        if (instance == null) {
            instance = new UiHelper();
        }
        return instance;
    }

    /**
     * context and mode are not read; a null activity makes this a no-op.
     */
    public void applySystemSetting(Context context, Mode mode, Activity activity) {
        if (activity != null) {
            activity.finish();
        }
    }
}

package compat;

import android.content.Intent;
import android.view.KeyEvent;

/**
 * Reads the key event a media button intent carries through the typed extra lookup (API 33 and up).
 */
public final class SqliteCompatCallback {
    private SqliteCompatCallback() {
    }

    public static KeyEvent getKeyEventExtra(Intent intent) {
        // This two-argument form exists only from API 33. On older releases the call throws
        // NoSuchMethodError.
        return intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent.class);
    }
}

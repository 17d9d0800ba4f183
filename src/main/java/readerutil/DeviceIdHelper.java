package readerutil;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.draratro.drbd.reader.AppModule.AppNetworkPreferencesIf;

/**
 * Tells a real change of device from a changed device id string: the router asks it when the id
 * differs from the last run's. The Android id of the device is recorded; only when a recorded
 * one differs from the current one has the device really changed. reset records the current
 * one.
 */
public final class DeviceIdHelper {

    private static final String KEY_ANDROID_ID = "android_id_lastrun";

    private DeviceIdHelper() {
    }

    private static String currentAndroidId() {
        Context context = AppNetworkPreferencesIf.getInstance().getContext();
        // Without a context the id reads as empty, so a recorded id then counts as changed.
        if (context == null) {
            return "";
        }
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null id becomes empty, so the comparison never meets null.
        return id == null ? "" : id;
    }

    public static boolean isDeviceIdChanged() {
        String recorded = AppNetworkPreferencesIf.getInstance().getStringValue(KEY_ANDROID_ID);
        if (TextUtils.isEmpty(recorded)) {
            // Nothing recorded yet: record now, and count the device as the same one.
            reset();
            return false;
        }
        // An exact string comparison; a new id stays "changed" until reset records it.
        return !recorded.equals(currentAndroidId());
    }

    public static void reset() {
        // When the id cannot be read this stores empty, and the next check then records again and
        // reports no change.
        AppNetworkPreferencesIf.getInstance().setStringValue(KEY_ANDROID_ID, currentAndroidId());
    }
}

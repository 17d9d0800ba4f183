package app.resources;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a short message as a toast.
 */
public final class ToastHelper {

    private ToastHelper() {
    }

    /**
     * duration is Toast.LENGTH_SHORT or Toast.LENGTH_LONG. Call this on a thread with a Looper,
     * normally the UI thread.
     */
    public static void show(Context context, CharSequence text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    public static void showToast(Context context, CharSequence text, int duration) {
        show(context, text, duration);
    }
}

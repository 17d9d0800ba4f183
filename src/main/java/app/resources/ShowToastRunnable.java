/*
 * Runnable that shows a toast for a string resource ID with a duration the caller chooses, using
 * the application context, and logs any exception under the GUIOperations tag.
 */
package app.resources;

import android.content.Context;
import android.widget.Toast;

public final class ShowToastRunnable implements Runnable {
    public final Context context;
    public final int resId;
    public final int duration;

    public ShowToastRunnable(Context context, int n, int n2) {
        this.context = context;
        this.resId = n;
        this.duration = n2;
    }

    @Override
    public final void run() {
        try {
            // An unknown resource ID makes makeText throw, and that exception is caught and logged
            // below.
            Toast.makeText(this.context.getApplicationContext(), this.resId, this.duration).show();
        }
        catch (Exception exception) {
            ErrorLogUtil.appendAndLogError(exception, new StringBuilder("showToastOnUiThread::run : caught exception: "), "GUIOperations", exception);
        }
    }
}

/*
 * Runnable that shows a toast with fixed text through the application context, and logs any
 * exception under the GUIOperations tag instead of throwing it.
 */
package app.resources;

import android.content.Context;
import android.widget.Toast;

public final class ShowTextToastRunnable implements Runnable {
    public final Context context;
    public final CharSequence message;

    public ShowTextToastRunnable(Context context, CharSequence charSequence) {
        this.context = context;
        this.message = charSequence;
    }

    @Override
    public final void run() {
        try {
            // The duration is the literal 1, not a value the caller supplies.
            Toast.makeText(this.context.getApplicationContext(), this.message, 1).show();
        }
        catch (Exception exception) {
            ErrorLogUtil.appendAndLogError(exception, new StringBuilder("showToastOnUiThread::run : caught exception: "), "GUIOperations", exception);
        }
    }
}

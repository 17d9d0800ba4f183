/*
 * Runnable that shows a toast built from the inflated custom_toast_view layout, with the message
 * text looked up from the stored string resource ID through the activity's resources. Any
 * exception while building or showing the toast is logged under the GUIOperations tag instead of
 * being thrown.
 */
package app.resources;

import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public final class ShowCustomToastRunnable implements Runnable {
    public final AppCompatActivity activity;
    public final int messageResId;

    public ShowCustomToastRunnable(AppCompatActivity appCompatActivity, int n) {
        this.activity = appCompatActivity;
        this.messageResId = n;
    }

    @Override
    public final void run() {
        AppCompatActivity activity = this.activity;
        try {
            Toast toast = new Toast(activity);
            LayoutInflater layoutInflater = activity.getLayoutInflater();
            // Inflating with a null parent returns the layout root unattached. The cast needs that
            // root to be a LinearLayout, and a mismatch is caught below.
            LinearLayout toastRoot = (LinearLayout)layoutInflater.inflate(LayoutIds.custom_toast_view, null);
            TextView textView = (TextView)toastRoot.findViewById(ViewIds.custom_toast_message);
            textView.setText(activity.getResources().getString(this.messageResId));
            toast.setView(toastRoot);
            toast.setDuration(1);
            toast.setGravity(17, 0, 0);
            toast.show();
        }
        catch (Exception toast) {
            ErrorLogUtil.appendAndLogError(toast, new StringBuilder("showCustomToastOnUiThread::run : caught exception: "), "GUIOperations", toast);
        }
    }
}

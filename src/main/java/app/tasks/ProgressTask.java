package app.tasks;

import android.app.ProgressDialog;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A background job with the activity that started it and the progress dialog shown meanwhile.
 */
public final class ProgressTask {
    /**
     * Both fields are public and stay unset until the caller fills them in.
     */
    public AppCompatActivity activity;
    public ProgressDialog progressDialog;
}

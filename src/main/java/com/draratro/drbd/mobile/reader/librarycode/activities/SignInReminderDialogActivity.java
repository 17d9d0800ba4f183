/*
 * Shows a sign-in reminder layout whose sign-in button restarts the app through ReaderApp. Any
 * click handled here then closes the activity.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import app.resources.LayoutIds;
import app.resources.ViewIds;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.reader.android.util.LogAdapter;

public class SignInReminderDialogActivity extends SonyObserverActivity implements View.OnClickListener {

    private static final String TAG = "SignInReminderDialogActivity";

    @Override
    public void onClick(View v) {
        LogAdapter.verbose(TAG, "onButtonClick");
        // Only the sign-in button triggers the restart; any other view routed here just finishes.
        if (v.getId() == ViewIds.button_sign_in) {
            LogAdapter.verbose(TAG, "RESULT_OK");
            ReaderApp.instance.restartApp();
        }
        finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        LogAdapter.verbose(TAG, "onCreate");

        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.sign_in_reminder_dialog);

        Button btn_sign_in = (Button) findViewById(ViewIds.button_sign_in);
        // If the layout lacks the button, the lookup returns null, a warning is logged and the
        // screen shows with no click handling.
        if (btn_sign_in != null) {
            btn_sign_in.setOnClickListener(this);
        } else {
            LogAdapter.warn(TAG, "Sign In button not found!");
        }

    }

}

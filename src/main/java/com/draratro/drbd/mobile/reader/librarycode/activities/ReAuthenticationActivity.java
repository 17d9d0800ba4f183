/*
 * Shows a re-authentication dialog over the screen beneath it; the OK button calls the inherited
 * reAuthenticate. setLoginInProgress is overridden to end the dialog, returning RESULT_OK or
 * RESULT_CANCELED to the caller.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;


import com.draratro.drbd.reader.android.util.LogAdapter;

import app.resources.LayoutIds;
import app.resources.ViewIds;

public class ReAuthenticationActivity extends AuthenticationActivity {
    private static final String TAG = "ReAuthenticationActivity";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        LogAdapter.debug(TAG, "onCreate");

        // Lets touches outside the dialog reach the windows behind it; set before super.onCreate.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.reauth_dialog);
        initView();
    }

    private void initView() {
        Button okButton = (Button)findViewById(ViewIds.btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                reAuthenticate();
            }
        });
    }


    @Override
    public final void onResume() {
        LogAdapter.debug(TAG, "onResume");
        super.onResume();
    }

    @Override
    public final void setLoginInProgress(boolean isComplete) {
        LogAdapter.debug(TAG, "onAuthenticationComplete(" + (isComplete ? "true" : "false") + ")");
        // true gives RESULT_OK and false gives RESULT_CANCELED; the dialog closes in both cases.
        if (isComplete) {
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}

/*
 * Shows a one-time dialog about push notifications. The OK button and Back both start the push
 * service; its completion callback records in app preferences that the dialog was shown, turns
 * push, sound and light on or off according to the result code, and closes with RESULT_OK.
 * setPushEnableAndSkipShowDlg does the same setup without any dialog, recording the flag before
 * initialization starts. isPushDialogShown reads that flag.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.draratro.drbd.reader.AppModule.AppPreferencesIf;
import com.draratro.drbd.reader.android.region.RegionSettings;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.pushservice.PushService;

import app.resources.LayoutIds;
import app.resources.ViewIds;

/**
 * @brief Activity class for push dialog
 */
public class PushDialogActivity extends SonyActivity {
    private static final String TAG = "PushDialogActivity";

    /**
     * PUSH_DIALOG_SHOWN - a flag providing info if push dialog at service start has been shown yet
     */
    private static final String PUSH_DIALOG_SHOWN = "push_dialog_shown";


    static void markPushDialogShown() {
        setPushDialogShown(true);
    }

    static void applyPushEnabled(boolean enable) {
        setPushEnabled(enable);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        LogAdapter.debug(TAG, "onCreate");

        // Lets touches outside the dialog window go to the windows behind it; the flag is added
        // before super.onCreate.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.push_dialog);
        initView();
    }

    private void enabledPushService() {
        PushService.getInstance().initialize(
                getApplicationContext(),
                RegionSettings.getInstance().isDevPushProductionID(),
                RegionSettings.getInstance().isQaPushEnvID(),
                new PushService.OnCompleteListener() {
                    @Override
                    public void onComplete(int resultCode) {
                        // Result code 0 enables push, sound and light, and any other code disables
                        // all three; the activity records the flag and finishes with RESULT_OK in
                        // both cases.
                        if (resultCode == 0) {
                            markPushDialogShown();
                            applyPushEnabled(true);
                            setResult(Activity.RESULT_OK);
                            finish();
                        } else {
                            markPushDialogShown();
                            applyPushEnabled(false);
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                    }
                }
        );
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back does not simply close the dialog; it runs the same path as OK and is consumed by
        // returning true.
        if (event.getAction() == KeyEvent.ACTION_DOWN &&
                event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            enabledPushService();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private void initView() {
        Button okButton = (Button)findViewById(ViewIds.btn_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                enabledPushService();
            }
        });
    }

    /**
     * Checks whether Push service checking device status has been run yet
     *
     * @return True if check has been done before, false otherwise
     */
    public static boolean isPushDialogShown() {
        return AppPreferencesIf.getInstance().getBoolValue(
                PUSH_DIALOG_SHOWN);
    }

    /**
     * Sets a flag informing whether Push service checking device status has been run yet
     *
     * @param isShown True if check has been finished, false otherwise
     */
    private static void setPushDialogShown(boolean isShown) {
        AppPreferencesIf.getInstance().setBoolValue(
                PUSH_DIALOG_SHOWN, isShown);
    }

    public static void setPushEnableAndSkipShowDlg(final Context context) {
        // Here the flag is set at once, before the service reports back, unlike the dialog path,
        // which sets it in the callback.
        setPushDialogShown(true);
        PushService.getInstance().initialize(
                context,
                RegionSettings.getInstance().isDevPushProductionID(),
                RegionSettings.getInstance().isQaPushEnvID(),
                new PushService.OnCompleteListener() {
                    @Override
                    public void onComplete(int resultCode) {
                        if (resultCode == 0) {
                            applyPushEnabled(true);
                        } else {
                            applyPushEnabled(false);
                        }
                    }
                });
    }

    /**
     * Enables or disables push notifications service
     * @param enabled Provides value whether the service will be enabled or disabled.
     */
    private static void setPushEnabled(boolean enabled) {
        // The sound and light settings always follow the main push switch.
        PushService.getInstance().enablePush(enabled);
        PushService.getInstance().enablePushSound(enabled);
        PushService.getInstance().enablePushLight(enabled);
    }
}

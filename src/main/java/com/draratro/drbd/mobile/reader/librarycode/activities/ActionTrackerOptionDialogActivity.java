/*
 * Shows the action-tracker settings screen: one opt-in checkbox and a Continue button that passes
 * the box's state to ActionTracker.setOptIn and finishes with RESULT_OK. The checkbox state
 * survives recreation through the saved-instance bundle, and onStart and onStop report the
 * activity to ActionTracker. userDismissed separates exits through Continue or back from all
 * others, which onDestroy records by setting RouterActivity's shared killed-by-Android flag.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.app.Activity;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.text.TextUtils.TruncateAt;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.draratro.drbd.mobile.reader.librarycode.ActionTracker;
import com.draratro.drbd.mobile.reader.librarycode.R;
import com.draratro.drbd.reader.android.util.LogAdapter;

public class ActionTrackerOptionDialogActivity extends AppCompatActivity implements OnClickListener {

    private static final String logTag = ActionTrackerOptionDialogActivity.class.getSimpleName();

    private static final String KEY_OPT_IN = "action_tracker_opt_in";
    private CheckBox optInCheckBox;

    private boolean userDismissed = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actiontracker_settings);

        // FLAG_NOT_TOUCH_MODAL lets touches outside this window's bounds pass to the windows
        // behind it instead of being consumed here.
        getWindow().addFlags(LayoutParams.FLAG_NOT_TOUCH_MODAL);

        TextView title = (TextView) findViewById(android.R.id.title);
        if (title != null) {
            title.setSingleLine(true);
            title.setEllipsize(TruncateAt.END);
        }
        optInCheckBox = (CheckBox) findViewById(R.id.check_ga_opt_in);
        // The checkbox is restored only from a bundle written by onSaveInstanceState; on first
        // launch it keeps the layout's initial state.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_OPT_IN)) {
            if (optInCheckBox != null) {
                optInCheckBox.setChecked(savedInstanceState.getBoolean(KEY_OPT_IN));
            }
        }

        Button continueButton = (Button) findViewById(R.id.button_continue);
        if (continueButton != null) {
            continueButton.setOnClickListener(this);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null && optInCheckBox != null) {
            outState.putBoolean(KEY_OPT_IN, optInCheckBox.isChecked());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        ActionTracker.activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        ActionTracker.activityStop(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.button_continue) {
            if (optInCheckBox != null) {
                saveActionTrackerSettings(optInCheckBox);
            }
            // Marking the exit as user-initiated before finish keeps onDestroy from setting the
            // killed-by-Android flag. Unlike back press, Continue leaves an already-set flag as it
            // is.
            userDismissed = true;
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    private void saveActionTrackerSettings(CheckBox optInBox) {
        // Checked opts in and unchecked opts out; the checkbox is read only at the moment Continue
        // is tapped.
        if (optInBox.isChecked()) {
            ActionTracker.setOptIn(true);
        } else {
            ActionTracker.setOptIn(false);
        }
    }


    @Override
    protected void onDestroy() {
        LogAdapter.verbose(logTag, "onDestroy(): humanKilled?: " + userDismissed + ", killedByAndroid: " + RouterActivity.getKilledByAndroidFlag());
        // Any destruction not preceded by a back press or Continue is treated as the system
        // killing the activity.
        if (!userDismissed) {
            RouterActivity.setKilledByAndroidFlag(true);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        LogAdapter.verbose(logTag, "onBackPressed(), killedByAndroid: " + RouterActivity.getKilledByAndroidFlag());
        userDismissed = true; //Since we now know that user dismissed the activity and not Android, we set this flag to true
        RouterActivity.setKilledByAndroidFlag(false); //And this flag to false
        // RESULT_CANCELED lets the caller tell a back press apart from Continue, which returns
        // RESULT_OK.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }
}

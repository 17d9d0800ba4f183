/*
 * Shows the general settings screen with a toolbar and a pair of radio buttons for tracking opt-in
 * or opt-out, and writes a choice to TrackingSettings as soon as a button is clicked. The view is
 * built from the base class's localInflater, and the radio state is read from TrackingSettings
 * each time the view is created. The fragment listens for the two buttons' clicks itself.
 */
package com.draratro.drbd.mobile.reader.librarycode.fragments;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.draratro.drbd.mobile.reader.librarycode.R;
import com.draratro.drbd.mobile.reader.librarycode.TrackingSettings;
import app.library.LargeScreenHelper;
import com.draratro.drbd.reader.android.util.LogAdapter;

public class GeneralFragment extends GlobalSettingsBaseFragment implements View.OnClickListener {

    private static final String logTag = GeneralFragment.class.getSimpleName();

    public GeneralFragment() {
        super();
        setResourceId(R.string.STR_GENERAL);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogAdapter.debug(logTag, "onCreate()");
        super.onCreate(savedInstanceState);
        // A retained instance survives activity recreation, so onCreate is not called again then,
        // while onCreateView is.
        setRetainInstance(true); // So Fragment Not Destroyed
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        // With no container this returns null; the base onCreateView has to run first so that
        // localInflater is set.
        if (container != null) {
            super.onCreateView(inflater, container, savedInstanceState);

            if (localInflater == null) {
                LogAdapter.error(logTag, "mLocalInflater not created. Need to call super");
                return view;
            }

            // The layout is inflated with no parent and returned detached, leaving the fragment
            // manager to add it to container.
            view = localInflater.inflate(R.layout.global_settings_general_fragment, null);
            setupToolbar(view);
            // If the layout has no tracking group, the view is returned with no tracking controls
            // wired.
            RadioGroup trackingGroup = (RadioGroup) view.findViewById(R.id.generalTrackingOptionsGroup);
            if (trackingGroup != null) {
                RadioButton optIn = (RadioButton) trackingGroup.findViewById(R.id.generalTrackingOptIn);
                optIn.setOnClickListener(this);
                RadioButton optOut = (RadioButton) trackingGroup.findViewById(R.id.generalTrackingOptOut);
                optOut.setOnClickListener(this);
                // One button is checked from the stored setting, and the RadioGroup keeps the two
                // exclusive.
                if (TrackingSettings.isOptedIn()) {
                    optIn.setChecked(true);
                } else {
                    optOut.setChecked(true);
                }
            }
        }

        return view;
    }

    private void setupToolbar(View view) {
        // The host activity must be an AppCompatActivity, or this cast throws.
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolBar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.STR_READER);
            // LargeScreenHelper gets the toolbar before setSupportActionBar makes it the action
            // bar.
            LargeScreenHelper.setupToolbar(appCompatActivity, toolbar);
            appCompatActivity.setSupportActionBar(toolbar);
        }

    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Only the two tracking buttons register this listener, so any id other than opt-out means
        // opt-in was clicked.
        if (viewId == R.id.generalTrackingOptOut) {
            TrackingSettings.setOptedIn(false);
            LogAdapter.warn(logTag, "Opt out selected");
        } else {
            TrackingSettings.setOptedIn(true);
            LogAdapter.warn(logTag, "Opt in selected");
        }
    }

}

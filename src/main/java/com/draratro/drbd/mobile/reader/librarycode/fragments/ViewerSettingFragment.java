/*
 * Shows a choice between an accurate and a fast viewer mode and stores it as two boolean
 * preferences. onCreateView calls the superclass to get an inflater, inflates the layout, sets up
 * the toolbar, and then hands the view to initView. initView shows the saved choice and writes any
 * new choice back at once.
 */
package com.draratro.drbd.mobile.reader.librarycode.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.library.LargeScreenHelper;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

import com.draratro.drbd.reader.AppModule.AppPreferencesIf;
import com.draratro.drbd.reader.android.util.LogAdapter;

public class ViewerSettingFragment extends GlobalSettingsBaseFragment {


    public ViewerSettingFragment() {
        super();
        // Sets the title resource when the fragment is built, before any view exists.
        setResourceId(ResourceIds.STR_TITLE_VIEWER_SETTING);
    }

    private void initView(View view){
        RadioGroup viewerSelectionRadioGroup = view.findViewById(ViewIds.viewer_selection_radio_group);

        // A button is checked only after the user has chosen once; until then the layout's own
        // default selection stays.
        if(AppPreferencesIf.getInstance().getBoolValue("viewer_settings_already_changed_key")) {
            if(AppPreferencesIf.getInstance().getBoolValue("viewer_use_always_key"))
                viewerSelectionRadioGroup.check(ViewIds.viewer_selection_radio_accurate);
            else
                viewerSelectionRadioGroup.check(ViewIds.viewer_selection_radio_speed);

        }

        viewerSelectionRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // RadioGroup reports -1 when the selection is cleared, and such events are ignored
                // so the stored preferences stay as they are.
                if(checkedId != -1)
                {
                    AppPreferencesIf.getInstance().setBoolValue("viewer_settings_already_changed_key", true);
                    // Choosing the accurate button stores true; choosing the speed button or any
                    // other id stores false.
                    AppPreferencesIf.getInstance().setBoolValue("viewer_use_always_key", checkedId == ViewIds.viewer_selection_radio_accurate);
                }
            }
        });
    }

    private void setupToolbar(View view) {
        // The cast throws ClassCastException if the host activity is not an AppCompatActivity.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        Toolbar toolBar = view.findViewById(ViewIds.toolBar);
        // If the fragment is detached or the layout has no toolbar, the title and action bar setup
        // are skipped.
        if(activity!= null && toolBar != null) {
            toolBar.setTitle(ResourceIds.STR_TITLE_VIEWER_SETTING);
            LargeScreenHelper.applyToolbarStyle(activity, toolBar);
            activity.setSupportActionBar(toolBar);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LogAdapter.verbose("ViewerSettingFragment", "onCreateView: " + inflater + ", " + container + ", " + savedInstanceState);

        super.onCreateView(inflater, container, savedInstanceState);

        // localInflater is set by the superclass call above; without it nothing can be inflated,
        // so return no view.
        if (localInflater == null) {
            LogAdapter.error("ViewerSettingFragment", "mLocalInflater not created. Need to call super");
            return null;
        }

        // The view is inflated without a parent, and the fragment manager attaches the returned
        // view.
        View view = localInflater.inflate(LayoutIds.global_settings_viewer_fragment, null);

        setupToolbar(view);

        initView(view);

        return view;
    }
}

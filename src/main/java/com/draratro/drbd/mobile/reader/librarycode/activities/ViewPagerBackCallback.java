/*
 * Handles back presses for SonyViewPagerActivity: in search mode it removes the toolbar search
 * view, otherwise it finishes the activity.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import androidx.activity.OnBackPressedCallback;

import com.draratro.drbd.mobile.reader.librarycode.common.actionbar.ActionBarManager;

class ViewPagerBackCallback extends OnBackPressedCallback {

    public final SonyViewPagerActivity activity;

    public ViewPagerBackCallback(SonyViewPagerActivity activity) {
        // Enabled from creation, so it intercepts back until something calls setEnabled(false).
        super(true);
        this.activity = activity;
    }

    @Override
    public void handleOnBackPressed() {
        ActionBarManager actionBarManager = ActionBarManager.getInstance();

        if (actionBarManager.isInSearchActionMode()) {
            activity.removeToolbarSearchView();
        } else {
            activity.finish();
        }
    }
}

/*
 * Keeps a back-press callback enabled only while the action bar reports search mode.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import androidx.activity.OnBackPressedCallback;

import com.draratro.drbd.mobile.reader.librarycode.common.actionbar.ActionBarManager;

class ViewPagerSearchModeListener implements ActionBarManager.OnSearchModeSetListener {
    public final OnBackPressedCallback callback;

    public ViewPagerSearchModeListener(OnBackPressedCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSearchModeSet(boolean startInSearchMode) {
        // False disables the callback, so back presses pass on to other callbacks or the default
        // handling.
        callback.setEnabled(startInSearchMode);
    }
}

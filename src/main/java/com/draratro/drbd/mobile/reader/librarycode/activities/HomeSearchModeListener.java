package com.draratro.drbd.mobile.reader.librarycode.activities;

import androidx.activity.OnBackPressedCallback;

import com.draratro.drbd.mobile.reader.librarycode.common.actionbar.ActionBarManager;

	/**
	 * get notified when search mode has changed
	 */
	class HomeSearchModeListener implements ActionBarManager.OnSearchModeSetListener {
	/**
	* Back button callback toggled when the search mode
	* changes.
	*/
	public final OnBackPressedCallback backCallback;

	/**
	 * Creates the listener for the given back button callback.
	 */
	public HomeSearchModeListener (OnBackPressedCallback backCallback) 
	{
		// The same callback instance must be the one registered with the dispatcher, or toggling
		// it has no effect.
		this.backCallback = backCallback;
	}
	 /**
	 * {@inheritDoc}
	 * <br>Implementation notes:
	 * <br>Used to enable/disable the local back button callback
	 * based on the search mode.
	 */
	@Override
	public void onSearchModeSet(boolean inSearchMode) 
	{
		// The callback is active only while search mode is on, so back presses outside search fall
		// through to the default handling.
		backCallback.setEnabled(inSearchMode);
	}
}

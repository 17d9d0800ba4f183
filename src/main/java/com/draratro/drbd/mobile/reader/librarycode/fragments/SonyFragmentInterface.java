/*
 * Declares what a fragment exposes to its host activity: section and state ids, selection and
 * deselection callbacks, name and title, options-menu handling, focus, refresh and
 * notification-icon updates.
 */
package com.draratro.drbd.mobile.reader.librarycode.fragments;

import android.view.Menu;
import android.view.MenuItem;

import com.draratro.drbd.mobile.reader.librarycode.activities.SonyActivity;

public interface SonyFragmentInterface {

	int getFragmentSection();

    int getFragmentState();

    void onPageSelected(SonyActivity callingActivity);

	void onPageDeselected(SonyActivity callingActivity);

    String getFragmentName();

    String getTitle();

	boolean handleOnOptionsItemSelected(MenuItem item, Menu menu);

	boolean handleOnPrepareOptionsMenu(Menu menu);

    boolean isInFocus();

    void refreshFragment();

    void updateNotificationIcon(Menu menu);
}

/*
 * Builds the non-cancelable alert that the home screen shows when the device is suspended, with a
 * message formatted with a fixed error code. The contact button opens the region's help page in
 * the web store activity. The OK button marks the home activity as finished by the user and closes
 * it. The cancel listener closes it the same way, but only while the client config still reports
 * the device as suspended.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.fragments.DialogBuilderFragment;
import com.draratro.drbd.reader.android.region.RegionSettingsFactory;
import com.draratro.drbd.reader.android.util.LogAdapter;

import app.resources.ResourceIds;
import app.ui.IconProvider;

/**
	 * Builds the dialog shown when the device has been suspended,
	 * <br>  offering to contact support or to close the application.
	 * 
	 */
	class HomeActivityClosure6 implements DialogBuilderFragment.DialogBuilder {
	 
	//Home activity instance
	 public final HomeActivity activity;

	/**
	 * Instantiate Dialog Builder to show Device Suspend, 
	 * to use the constructor to pass instance of Home Activity.
	 */
	public HomeActivityClosure6 (HomeActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public Dialog createDialog (Context ctx, Bundle savedInstanceState)
	{
        // Passed as the format argument of the suspended-device message string.
        final int errorId = -50502;
        String message = activity.getString(ResourceIds.STR_MSG_DEVICE_SUSPENDED, errorId);
        return new AlertDialog.Builder(activity)
			.setIcon(IconProvider.getIcon(activity))
			.setTitle("")
			.setMessage(message)
			.setCancelable(false)
			.setOnCancelListener(new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel (DialogInterface dialog)
					{
					     // Because of setCancelable(false), back presses and outside taps do not
					     // cancel the dialog, so this runs only on a cancel made in code.
					     LogAdapter.verbose("HomeActivity", "showDialogDeviceSuspended cancel has been invoked");
						
						// Rechecks suspension at cancel time, so a device that is no longer
						// suspended keeps the activity open.
						if (ClientConfigMgr.isDeviceSuspended())
						{
							activity.finishedByUser = true;
							activity.finish();
						}
					}
			})
			.setPositiveButton(ResourceIds.STR_CONTACT_US, new DialogInterface.OnClickListener(){
			//Launch contact us page.
			@Override
			public void onClick (DialogInterface dialog, int which)
				{
					LogAdapter.verbose("HomeActivity", "showDialogDeviceSuspended contactus has been invoked");
					// Only opens the help link. The app stays open, though the button dismisses
					// the dialog as alert buttons do by default.
					WebStoreActivity.launchUrl(activity,RegionSettingsFactory.getInstance().getStringValue("help"));
				}
			})
			.setNegativeButton(ResourceIds.STR_OK, new DialogInterface.OnClickListener(){
			@Override
			//Close the app.
			public void onClick (DialogInterface dialog, int which)
				{
					LogAdapter.verbose("HomeActivity", "showDialogDeviceSuspended ok has been invoked");
					// The flag is set before finish(), as in the cancel path.
					activity.finishedByUser = true;
					activity.finish();
				}
			})
			.create();
	}
}

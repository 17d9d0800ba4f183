/*
 * Builds the library update notice as an alert dialog with a title, a description message and a
 * single OK button, for use through the dialog builder interface of DialogBuilderFragment; the
 * argument bundle is not read.
 */
package com.draratro.drbd.mobile.reader.librarycode.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import app.resources.ResourceIds;

/*
 * This class handles the Update Notice dialog
 */
class LibraryUpdateNoticeDialogBuilder implements DialogBuilderFragment.DialogBuilder
{
	public LibraryUpdateNoticeDialogBuilder()
	{
	}

	@Override
	public Dialog createDialog(Context context, Bundle args)
	{
		return new AlertDialog.Builder(context)
			.setTitle(ResourceIds.STR_LIBRARY_UPDATE_NOTICE)
			.setMessage(ResourceIds.STR_LIBRARY_UPDATE_NOTICE_DESC)
			.setPositiveButton(ResourceIds.STR_OK,
					new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// Pressing OK only closes the dialog; no other action follows.
					dialog.dismiss();				
				}
			}).create();		
	}			
}

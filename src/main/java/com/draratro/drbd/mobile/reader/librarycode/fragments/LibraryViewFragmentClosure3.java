/*
 * Builds the expired-content alert for one library item owned by a LibraryViewFragment. OK only
 * closes the dialog. When the item has a paid-version id, a neutral button also opens a details
 * activity for that id, started through the fragment.
 */
package com.draratro.drbd.mobile.reader.librarycode.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.draratro.drbd.mobile.reader.librarycode.activities.ReadNextOrReadPrevDetailsActivity;
import com.draratro.drbd.mobile.reader.librarycode.db.RSItem;

import app.resources.ResourceIds;

/*
 * This class deals with showing the Expired Content Dialog to the user
 */
class LibraryViewFragmentClosure3 implements DialogBuilderFragment.DialogBuilder
{
	public final LibraryViewFragment fragment;
	public final RSItem item;

	public LibraryViewFragmentClosure3(LibraryViewFragment fragment, RSItem item)
	{
		this.fragment = fragment;
		this.item = item;
	}
	
	@Override
	public Dialog createDialog(Context context, Bundle args)
	{
		final AlertDialog.Builder builder = 
							new AlertDialog.Builder(context);
		
		builder.setTitle(ResourceIds.STR_CONTENT_EXPIRED)
			.setMessage(ResourceIds.STR_MSG_EXPIRED_FREE_CONTENT)
			.setPositiveButton(ResourceIds.STR_OK,
			new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.dismiss();				
				}
			});
		
		// The id is read once while the dialog is built and captured as final, so the listener
		// uses the value from build time.
		final String paidVersionAid = item.getPaidVersionAid();
		if (paidVersionAid != null) 
		{
			builder.setNeutralButton(ResourceIds.STR_PAID_CONTENT_INFO,
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// The extras tag where the launch came from and pass the paid
							// version's id under AID. fragment.parentActivity must be non-null
							// when the button is pressed.
							Intent intent = new Intent(fragment.parentActivity
									, ReadNextOrReadPrevDetailsActivity.class)
									.putExtra("intentFrom", "ExpiredDlgPaidVer")
									.putExtra("AID", paidVersionAid)
									.putExtra("Source", "expireddlg_paidver");
							fragment.startActivity(intent);
						}
					});
		}
		return builder.create();
	}
}

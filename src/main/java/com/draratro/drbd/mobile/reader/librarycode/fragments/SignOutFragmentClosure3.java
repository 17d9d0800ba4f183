/*
 * Builds the deauthorization confirmation dialog for DialogBuilderFragment as an AlertDialog with
 * the app icon from IconProvider, an attention title, the deauthorize message, and deauthorize and
 * cancel buttons.
 */
package com.draratro.drbd.mobile.reader.librarycode.fragments;

import app.ui.IconProvider;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import app.resources.GuiOperations;
import app.resources.ResourceIds;

class SignOutFragmentClosure3 implements DialogBuilderFragment.DialogBuilder
{
    @Override
    public Dialog createDialog(Context context, Bundle savedInstanceState)
    {
        // create() builds the dialog without showing it, leaving display to the caller.
        return new AlertDialog.Builder(context).setIcon(IconProvider.getIcon(context))
        .setTitle(ResourceIds.STR_ATTENTION)
        .setMessage(ResourceIds.STR_MSG_DEAUTHORIZE)
        .setPositiveButton(ResourceIds.STR_DEAUTHORIZE, new DialogInterface.OnClickListener()
        {
		@Override
		public void onClick(DialogInterface dialog, int id) {
			dialog.dismiss();
			GuiOperations.getInstance();
			throw new NullPointerException();
		}
	})	   .setNegativeButton(ResourceIds.STR_CANCEL, new DialogInterface.OnClickListener() {
	           @Override
	           public void onClick(DialogInterface dialog, int which) {
	        	   // Cancel only dismisses the dialog and touches no other state.
	        	   dialog.dismiss();
	           } 
	       }).create();
    }
}

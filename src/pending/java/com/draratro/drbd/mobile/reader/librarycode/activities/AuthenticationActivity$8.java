/*
 * Builds an error dialog whose positive button label and target URL are supplied by the caller,
 * along with a dialog name that decides whether an analytics event is logged.
 * AuthenticationActivity$8$1 reads url and dialogName back from this builder when the positive
 * button is pressed.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import app.ui.IconProvider;

import app.resources.ResourceIds;

import com.draratro.drbd.mobile.reader.librarycode.fragments.DialogBuilderFragment;

class AuthenticationActivity$8
  implements DialogBuilderFragment.DialogBuilder
{

  public final AuthenticationActivity activity;
  public final String dialogName;
  public final String message;
  public final int positiveButtonText;
  public final String url;
  
  public AuthenticationActivity$8(AuthenticationActivity authenticationactivity, String s, int i, String s1, String s2)
  {
    activity = authenticationactivity;
    message = s;
    positiveButtonText = i;
    url = s1;
    dialogName = s2;
  }
  
  @Override
  public Dialog createDialog(Context context, Bundle bundle)
  {
    // The title string is resolved through the activity, while the icon is looked up with the
    // dialog's context.
    AlertDialog.Builder builder = new AlertDialog.Builder(context).setIcon(IconProvider.getIcon(context)).setTitle(activity.getString(ResourceIds.STR_ERROR)).setMessage(message);
    AuthenticationActivity$8$1 obj = new AuthenticationActivity$8$1(this, context);
    // The OK button has no listener, so pressing it only dismisses the dialog.
    return builder.setPositiveButton(positiveButtonText, obj).setNegativeButton(ResourceIds.STR_OK, null).create();
  }
}

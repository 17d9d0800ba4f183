/*
 * Builds a message alert for AuthenticationActivity with the app icon and an empty title. Its
 * Contact Us button is handled by AuthenticationActivity$5$2, given the dialog's context, and its
 * OK button by AuthenticationActivity$5$1. The activity and message are captured at construction
 * and reused each time createDialog runs.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import app.ui.IconProvider;

import app.resources.ResourceIds;

import com.draratro.drbd.mobile.reader.librarycode.fragments.DialogBuilderFragment;

class AuthenticationActivity$5
  implements DialogBuilderFragment.DialogBuilder
{

  public final AuthenticationActivity activity;
  public final String message;
  
  public AuthenticationActivity$5(AuthenticationActivity authenticationactivity, String s)
  {
    activity = authenticationactivity;
    message = s;
  }
  
  @Override
  public Dialog createDialog(Context context, Bundle bundle)
  {
    return (new AlertDialog.Builder(context)).setIcon(IconProvider.getIcon(context)).setTitle("").setMessage(message).setPositiveButton(ResourceIds.STR_CONTACT_US, new AuthenticationActivity$5$2(this, context)).setNegativeButton(ResourceIds.STR_OK, new AuthenticationActivity$5$1(this)).create();
  }
}

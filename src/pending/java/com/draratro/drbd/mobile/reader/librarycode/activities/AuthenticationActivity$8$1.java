/*
 * Click handler for the positive button of the AuthenticationActivity$8 dialog. It first calls
 * setLoginInProgress(false) on the owning activity, then opens the builder's URL in
 * WebStoreActivity. Only when the dialog name is "TooManyActivationsDialog", compared ignoring
 * case, does it also log a "show_msg_regist_over_to_store" analytics event with an empty parameter
 * bundle.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.draratro.drbd.reader.android.util.LogAdapter;

class AuthenticationActivity$8$1
  implements DialogInterface.OnClickListener
{

  public final Context context;
  public final AuthenticationActivity$8 dialogBuilder;
  
  public AuthenticationActivity$8$1(AuthenticationActivity$8 var_8, Context context)
  {
    dialogBuilder = var_8;
    this.context = context;
  }
  
  @Override
  public void onClick(DialogInterface dialoginterface, int i)
  {
    dialogBuilder.activity.setLoginInProgress(false);
    WebStoreActivity.launchUrl(context, dialogBuilder.url);
    if (dialogBuilder.dialogName.equalsIgnoreCase("TooManyActivationsDialog"))
    {
      FirebaseAnalytics obj = FirebaseAnalytics.getInstance(context);
      Bundle bundle = new Bundle();
      obj.logEvent("show_msg_regist_over_to_store", bundle);
      int tag = AuthenticationActivity.TAG;
      String s = "FA event: show_msg_regist_over_to_store";
      LogAdapter.verbose("AuthenticationActivity", s);
    }
  }
}

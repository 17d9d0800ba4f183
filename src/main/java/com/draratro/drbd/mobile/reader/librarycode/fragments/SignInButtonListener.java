/*
 * Click handler that restarts the whole app through the ReaderApp singleton, whichever view was
 * tapped.
 */
package com.draratro.drbd.mobile.reader.librarycode.fragments;

import android.view.View;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;

class SignInButtonListener
  implements View.OnClickListener
{
  public SignInButtonListener() {}
  
  @Override
  public void onClick(View paramView)
  {
    ReaderApp.instance.restartApp();
  }
}

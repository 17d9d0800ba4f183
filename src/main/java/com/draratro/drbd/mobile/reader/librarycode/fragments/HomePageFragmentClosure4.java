package com.draratro.drbd.mobile.reader.librarycode.fragments;

import android.view.View;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;

/**
 * Click handler that restarts the whole application.
 */
class HomePageFragmentClosure4
  implements View.OnClickListener
{
  public HomePageFragmentClosure4() {}
  
  @Override
  public void onClick(View paramView)
  {
    ReaderApp.instance.restartApp();
  }
}

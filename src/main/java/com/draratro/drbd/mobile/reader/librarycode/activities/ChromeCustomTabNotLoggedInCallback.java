/*
 * Handles the URI callbacks used when the user is not signed in. Both authenticate overloads do
 * nothing, and done finishes the host activity. gotoLibrary and gotoSignIn both relaunch the app
 * through ReaderApp.relaunch with the application instance, without finishing the activity here.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.reader.android.util.LogAdapter;

import library.ReaderUriCallback;

class ChromeCustomTabNotLoggedInCallback
  implements ReaderUriCallback
{
  public final ChromeCustomTabDialogActivity activity;
  
  public ChromeCustomTabNotLoggedInCallback(ChromeCustomTabDialogActivity activity)
  {
    this.activity = activity;
  }
  
  /**
   * Token sign-in is ignored on this path.
   */
  @Override
  public void authenticate(String authToken, String successUrl, String failUrl) {}
  
  @Override
  public void done()
  {
    LogAdapter.verbose("ChromeCustomTabDialogActivity", "HandleSonyReaderUri.Callback.done");
    this.activity.finish();
  }
  
  @Override
  public void gotoLibrary()
  {
    LogAdapter.verbose("ChromeCustomTabDialogActivity", "HandleSonyReaderUri.Callback.gotoLibrary");
    ReaderApp app = ReaderApp.instance;
    LogAdapter.verbose("ReaderApp", "relaunchAppWithoutReaderService -- passing the current activity context");
    // Same relaunch as gotoSignIn; the two methods differ only in their log line.
    ReaderApp.relaunch(app);
  }
  
  @Override
  public void gotoSignIn()
  {
    LogAdapter.verbose("ChromeCustomTabDialogActivity", "HandleSonyReaderUri.Callback.gotoSignIn");
    ReaderApp app = ReaderApp.instance;
    LogAdapter.verbose("ReaderApp", "relaunchAppWithoutReaderService -- passing the current activity context");
    ReaderApp.relaunch(app);
  }

  public void authenticate(String userId, String password, String successUrl, String failUrl) {}
}

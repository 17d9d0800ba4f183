/*
 * Handles the URI callbacks for token sign-in by starting authentication on the owning
 * ChromeCustomTabDialogActivity. Both authenticate overloads store successUrl and failUrl on the
 * activity first, because setLoginInProgress reads them when the asynchronous result arrives.
 * done, gotoLibrary and gotoSignIn only log, so the activity and its progress dialog stay up until
 * the authentication result closes them.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.reader.AppModule.AppPreferencesIf;
import com.draratro.drbd.reader.android.util.LogAdapter;

import library.ReaderUriCallback;

import app.resources.DebugLogger;
import app.resources.LogUtil2;

import logging.LogMessageBuilder;

class ChromeCustomTabSignInCallback
  implements ReaderUriCallback
{
  public final ChromeCustomTabDialogActivity activity;
  
  public ChromeCustomTabSignInCallback(ChromeCustomTabDialogActivity activity)
  {
    this.activity = activity;
  }
  
  /**
   * Also saves the credentials on the activity so onSignFailed can offer reauthorization with
   * them, then starts user-and-password authentication.
   */
  public void authenticate(String userId, String password, String successUrl, String failUrl)
  {
    String msg = "HandleSonyReaderUri.Callback.authenticate() successUrl: ";
    DebugLogger.log(msg, successUrl, "ChromeCustomTabDialogActivity");
    this.activity.successUrl = successUrl;
    this.activity.failUrl = failUrl;
    this.activity.lastUserName = userId;
    this.activity.lastPassword = password;
    this.activity.authenticateUser(userId, password);
  }
  
  @Override
  public void done()
  {
    LogAdapter.verbose("ChromeCustomTabDialogActivity", "HandleSonyReaderUri.Callback.done");
  }
  
  @Override
  public void gotoLibrary()
  {
    LogAdapter.verbose("ChromeCustomTabDialogActivity", "HandleSonyReaderUri.Callback.gotoLibrary");
  }
  
  @Override
  public void gotoSignIn()
  {
    LogAdapter.verbose("ChromeCustomTabDialogActivity", "HandleSonyReaderUri.Callback.gotoSignIn");
  }
  
  @Override
  public void authenticate(String authToken, String successUrl, String failUrl)
  {
    // the token itself is kept out of the log
    LogUtil2.appendAndLog(LogMessageBuilder.builderOf("authenticate()\n authToken  : ", "<hidden>", "\n successUrl : ", successUrl, "\n failUrl    : "), failUrl, "ChromeCustomTabDialogActivity");
    this.activity.successUrl = successUrl;
    this.activity.failUrl = failUrl;
    // An existing session skips authentication: fileScanReserved is cleared and success is
    // reported at once, so successUrl opens or, when it is empty, the app restarts.
    if (ClientConfigMgr.loggedIn())
    {
      LogAdapter.error("ChromeCustomTabDialogActivity", "User logged in the app already. Skip authentication process. Just open successUrl.");
      this.activity.fileScanReserved = false;
      this.activity.setLoginInProgress(true);
    }
    else
    {
      AppPreferencesIf appPreferences = AppPreferencesIf.getInstance();
      String pref = "tokenExpired";
      // A set "tokenExpired" preference clears fileScanReserved and any other value sets it,
      // before the token is sent for authentication.
      boolean ovr = appPreferences.getBoolValue(pref);
      if (ovr == true) {
        this.activity.fileScanReserved = false;
      }
      else {
        this.activity.fileScanReserved = true;
      }
      this.activity.authenticateWithToken(authToken);
    }
  }
}

/*
 * Hosts one short-lived action chosen by the integer extra "key_intent_extra", sometimes using the
 * "key_current_address" string: token sign-in from a URI, handling a URI for a user who is not
 * signed in, showing or entering an address, developer tools, launching a reading activity in
 * another package, or opening the help page. For sign-in, onCreate shows a progress dialog and
 * passes the parsed URI to a handler with ChromeCustomTabSignInCallback, which stores successUrl
 * and failUrl here and starts authentication. The result comes back through setLoginInProgress on
 * success or onSignFailed on failure. onSignFailed picks a message dialog from the notice and
 * error code and logs an analytics event. Most paths call finish once their dialog or launch is
 * done.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import library.SonyReaderUriHandler;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.library.ChromeCustomTabHelper;
import app.library.DevTools;
import app.resources.ResourceIds;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.interfaces.ChromeCustomTabCallback;
import com.draratro.drbd.reader.AppModule.AppPreferencesIf;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.webapi.WebApiConstants;

import java.util.HashMap;

public class ChromeCustomTabDialogActivity extends AuthenticationActivity
  implements ChromeCustomTabCallback
{
	  /**
	   * Its value 0 matches the selector that onCreate routes to token sign-in.
	   */
	  public static final int DialogIntentExtraChromeCustomTab;
	  /**
	   * Set by the sign-in callback together with successUrl; in this class it is only written to
	   * the debug log.
	   */
	  public String failUrl;
	  /**
	   * Starts true. The sign-in callback clears it when the user is already signed in or the
	   * "tokenExpired" preference is set, and setLoginInProgress hands it to RouterActivity after
	   * a successful sign-in.
	   */
	  public boolean fileScanReserved;
	  /**
	   * Set by the sign-in callback before authentication starts. After success, an empty value
	   * restarts the app; otherwise the URL opens in WebStoreActivity.
	   */
	  public String successUrl;

	  static
	  {
	    DialogIntentExtraChromeCustomTab = 0;
	  }
	
  public ChromeCustomTabDialogActivity()
  {
	  fileScanReserved = true;
  }
  
  /**
   * Shows an editable field prefilled with the current address. Go opens the typed text in a
   * custom tab, LinkSite opens a fixed page under the home URL, and Cancel or backing out does
   * nothing more. Every exit dismisses the dialog and finishes the activity.
   */
  private void enterUrlDialog(String currentAddressString)
  {
	  final EditText urlInput = new EditText(this);
	  urlInput.setText(currentAddressString);
	  new AlertDialog.Builder(this).setTitle("Embedded Url").setMessage("Please Input Url").setView(urlInput).setPositiveButton("Go", new DialogInterface.OnClickListener()
	    {
	      @Override
	      public void onClick(DialogInterface dialog, int which)
	      {
	        Activity activity = ChromeCustomTabDialogActivity.this;
	        EditText localObject = urlInput;
	        if (localObject != null && localObject.getText() != null)
	        {
	          String url = localObject.getText().toString();
	          // An empty entry only shows a toast; the activity still finishes below.
	          if (url.length() > 0)
	          {
	            ChromeCustomTabHelper.openUrlInChromeCustomTab(activity, url);
	          }
	          else
	          {
	            Toast.makeText(activity, "No input Url String!!", 0).show();
	          }
	        }
	        dialog.dismiss();
	        activity.finish();
	      }
	    }).setNeutralButton("LinkSite", new DialogInterface.OnClickListener()
	    {
	      @Override
	      public void onClick(DialogInterface dialog, int which)
	      {
	        String localObject = HomeActivity.getHomeUrl();
	        // The fixed path is appended directly to the home URL, with no separator added.
	        localObject = localObject + "tl/testlink.html";
	        Activity activity = ChromeCustomTabDialogActivity.this;
	        ChromeCustomTabHelper.openUrlInChromeCustomTab(activity, localObject);
	        dialog.dismiss();
	        activity.finish();
	      }
	    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
	    {
	      @Override
	      public void onClick(DialogInterface dialog, int which)
	      {
	        dialog.dismiss();
	        Activity activity = ChromeCustomTabDialogActivity.this;
	        activity.finish();
	      }
	      }).setOnCancelListener(new DialogInterface.OnCancelListener()
	        {
	          @Override
	          public void onCancel(DialogInterface dialog)
	          {
	            dialog.dismiss();
	            Activity activity = ChromeCustomTabDialogActivity.this;
	            activity.finish();
	          }
	          }).create().show();
  }
  
  /**
   * Starts ReadingActivity by explicit class name inside the package returned by ClientConfigMgr.
   * If that activity cannot be found, the ActivityNotFoundException is logged and swallowed, and
   * the caller finishes this activity either way.
   */
  private void launchLegacyViewer()
  {
    try
    {
      String localObject = ClientConfigMgr.getLegacyViewerTargetPkgName();
      Intent localIntent = new Intent();
      String str2 = "com.draratro.drbd.mobile.reader.librarycode.activities.ReadingActivity";
      localIntent.setClassName(localObject, str2);
      int i = 67108864;
      localIntent.addFlags(i);
      startActivity(localIntent);
      return;
    }
    catch (ActivityNotFoundException localActivityNotFoundException)
    {
      String tag = "ChromeCustomTabDialogActivity";
      LogAdapter.error(tag, "launchLegacyViewer::run : caught exception: " + localActivityNotFoundException.toString(), localActivityNotFoundException);
    }
  }
  
  /**
   * Shows the current address read-only; OK or cancel finishes the activity.
   */
  private void showUrlDialog(String currentAddressString)
  {
    new AlertDialog.Builder(this).setTitle(ResourceIds.STR_MSG_SHOW_CURRENT_ADDRESS).setMessage(currentAddressString).setPositiveButton(ResourceIds.STR_OK, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        dialog.dismiss();
        ChromeCustomTabDialogActivity.this.finish();
      }
    }).setOnCancelListener(new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        dialog.dismiss();
        ChromeCustomTabDialogActivity.this.finish();
      }
    }).create().show();
  }
  
  /**
   * Receives the sign-in result. onSignComplete runs first, so in every case the progress dialog
   * is hidden and finish is requested; on failure nothing else happens. On success it sets the
   * "right_after_signing_in" preference and passes fileScanReserved to RouterActivity. It then
   * restarts the app when successUrl is empty, or opens successUrl in WebStoreActivity.
   */
  @Override
  public final void setLoginInProgress(boolean isLoginSuccess)
  {
    String log = "ChromeCustomTabDialogActivity";
    final StringBuilder sb = new StringBuilder();
    sb.append("onAuthenticationComplete()").append("\n isLoginSuccess : ").append(isLoginSuccess).append("\n mSuccessUrl    : ").append(successUrl).append("\n mFailUrl       : ").append(failUrl);
    LogAdapter.debug(log, sb.toString());
    onSignComplete(null);
    if (isLoginSuccess)
    {
      AppPreferencesIf appPreferences = AppPreferencesIf.getInstance();
      appPreferences.setBoolValue("right_after_signing_in", true);
      RouterActivity.setFileScanReserved(fileScanReserved);
      if (TextUtils.isEmpty(this.successUrl)) {
        ReaderApp.instance.restartApp();
      }
      else {
      WebStoreActivity.launchUrl(this, this.successUrl);
      }
    }
  }
  
  @Override
  public final void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    getWindow().requestFeature(1);
    getWindow().addFlags(2);
    Intent intent = getIntent();
    if (intent == null) {
      finish();
    }
    Uri uri = null;
    // A missing selector yields -1, which falls to the default branch and finishes.
    int i = intent.getIntExtra("key_intent_extra", -1);
    String s3 = intent.getStringExtra("key_current_address");
    // The URI stays null when the address extra is missing or empty, and both URI-driven cases
    // then finish at once.
    boolean flag = TextUtils.isEmpty(s3);
    if (!flag) {
      uri = Uri.parse(s3);
    }
    switch (i)
    {
    default: 
      finish();
      return;
    case 0: 
      if (uri == null) {
        finish();
        return;
      }
      // Authentication completes asynchronously, so the progress dialog stays up until
      // onSignComplete or onSignFailed hides it.
      showProgressDialog();
      new SonyReaderUriHandler(new ChromeCustomTabSignInCallback(this)).onSonyReaderUri(this, uri);
      return;
    case 6: 
      if (uri == null) {
        finish();
        return;
      }
      // No progress dialog here; ChromeCustomTabNotLoggedInCallback either finishes this activity
      // or relaunches the app.
      new SonyReaderUriHandler(new ChromeCustomTabNotLoggedInCallback(this)).onSonyReaderUri(this, uri);
      return;
    case 1: 
      showUrlDialog(s3);
      return;
    case 2: 
      // DevTools keeps a reference to this activity before showing its features; this case does
      // not finish the activity itself.
      DevTools.activeCustomTab = this;
      DevTools.showDevFeatures(this);
      return;
    case 3: 
      enterUrlDialog(s3);
      return;
    case 4: 
      // finish runs whether or not the launch succeeded.
      launchLegacyViewer();
      finish();
      return;
    case 5: 
      String str = "help";
      // The help URL is read from the region settings under the key "help".
      String localObject = ReaderApp.instance.getRegionSettings().getStringValue(str);
      str = "ChromeCustomTabDialogActivity";
      String msg = "Open Reader Store help page : url =  " + localObject;
      LogAdapter.verbose(str, msg);
      ChromeCustomTabHelper.openUrlInChromeCustomTab(this, localObject);
      finish();
    }
  }
  
  @Override
  public void onDialogDismiss(Object paramObject)
  {
    finish();
  }
  
  /**
   * Hides the progress dialog shown for sign-in and closes the activity; setLoginInProgress also
   * ends here.
   */
  @Override
  public void onSignComplete(Object paramObject)
  {
    hideProgressDialog();
    finish();
  }
  
  /**
   * Chooses a dialog from the notice first and the numeric code second, in a fixed order. An
   * unverified SSL peer gives the clock-or-network message. A clock notice, or code -20003 or
   * -20004, gives the set-clock message even when the notice is null. A null notice otherwise
   * gives the service-unavailable message with the code. Only past these checks is the client
   * marked logged out and the notice switched on; every path then logs a "sign_in_error" analytics
   * event.
   */
  @Override
  public void onSignFailed(final WebApiConstants.Notices paramNotices, WebApiConstants.Errors paramErrors, String paramString, boolean paramBoolean, int paramInt, HashMap<String, String> paramHashMap)
  {
    hideProgressDialog();
    if (paramNotices == WebApiConstants.Notices.SSLPeerUnverified)
    {
      String detailText = getString(ResourceIds.STR_MSG_CLOCK_NETWORK_INCORRECT);
      showDateChangeDialog(detailText);
    }
    else if ((paramNotices == WebApiConstants.Notices.ClockError) || (paramInt == -20003) || (paramInt == -20004))
    {
      String clockError = getString(ResourceIds.STR_MSG_SET_CLOCK);
      showDateChangeDialog(clockError);
    }
    else if (paramNotices == null)
    {
      // a missing error code is reported as 503
      String serviceUnavRes = getString(ResourceIds.STR_MSG_SERVICE_NOT_AVAILABLE, Integer.valueOf(paramInt == 0 ? 503 : paramInt));
      showContactCustomerCareDialog(serviceUnavRes);
    }
    else
    {
      // Any non-null notice that reaches this switch clears the logged-in flag before its specific
      // message is shown.
      ClientConfigMgr.getInstance().setLoggedIn(false);
      String detailText;
      String serviceUnavRes;
      switch (paramNotices) {
      case AccountLocked:
    	    showContactCustomerCareDialog(getString(ResourceIds.STR_MSG_ACCOUNT_LOCKED));
            LogAdapter.warn("ChromeCustomTabDialogActivity", "AccountLocked, error code : " + paramInt);
    	    break;
      case ClockError:
    	  	detailText = getString(ResourceIds.STR_MSG_SET_CLOCK);
	        showDateChangeDialog(detailText);
    	  	break;
	  case NoInternet:
	    	showNetworkNotAvailableDialog(getString(ResourceIds.STR_MSG_NETWORK_UNAVAILABLE));
	        break;
      case BadIdOrPw:
      case NeedIdPw:
	        serviceUnavRes = getString(ResourceIds.STR_MSG_EMAIL_INCORRECT);
	        showContactCustomerCareDialog(serviceUnavRes);
	        break;
	  case NeedReLogin:
	        showContactCustomerCareDialog(getString(ResourceIds.STR_MSG_AUTH_FAILED, Integer.valueOf(paramInt)));
	        break;
	  case ReloginDeviceAlreadyAssociated:
	        Toast.makeText(this, getString(ResourceIds.STR_MSG_DEVICE_ALREADY_ASSOCIATED), 1).show();
	        // After the toast, setLoginInProgress(false) hides the progress dialog and ends the
	        // activity, with no further dialog.
	        setLoginInProgress(false);
	        break;
      case DeviceAssociatedToAnotherUser:
	        detailText = getString(ResourceIds.STR_MSG_DEVICE_ALREADY_ASSOCIATED) + getString(ResourceIds.STR_MSG_DEVICE_REAUTHORIZE) + " " + Integer.toString(paramInt);
	        // Reauthorization reuses the user name and password saved by the sign-in callback's
	        // credential path.
	        showReauthorizeDialog(detailText, this.lastUserName, this.lastPassword);
	        break;
      case DeviceNotAssociatedToAnyUser:
	  case TooManyActivations:
	        showTooManyActivationsDialog(paramInt);
	        break;
	  case StoreDown:
	        String message;
	        // Code 0 selects the maintenance text and any other code the short service-unavailable
	        // text; both branches then end the activity via setLoginInProgress(false).
	        if (paramInt == 0) {
	          message = getString(ResourceIds.STR_MSG_STORE_MAINTENANCE);
	          showMessage(message);
	          setLoginInProgress(false);
	        } else {
	          message = getString(ResourceIds.STR_MSG_SERVICE_NOT_AVAILABLE_SHORT);
	          showMessage(message);
	          setLoginInProgress(false);
	        }
	        break;
      case Suspended:
	          String suspendedReason = getString(ResourceIds.STR_MSG_DEVICE_SUSPENDED, Integer.valueOf(paramInt));
	          showDeviceSuspendedDialog(suspendedReason);
	          break;
	  case MarkedAsLost:
	        // Clears the stored client configuration before telling the user the device is already
	        // associated.
	        ClientConfigMgr.getInstance().reset();
	        showContactCustomerCareDialog(getString(ResourceIds.STR_MSG_DEVICE_ALREADY_ASSOCIATED) + " " + Integer.toString(paramInt));
	        break;
	  case AuthFailed:
	        showContactCustomerCareDialog(getString(ResourceIds.STR_MSG_AUTH_FAILED, Integer.valueOf(paramInt)));
	        break;
      case SystemError:
	        showContactCustomerCareDialog(getString(ResourceIds.STR_MSG_INTERAL_ERROR, Integer.valueOf(paramInt)));
	        break;
      case AirplaneModeOn:
	        setLoginInProgress(false);
	        break;
      case UnknownError:
	        setLoginInProgress(false);
	        break;
      default:
	        // Notices not listed above are classified by the prefix of the error string. Empty
	        // gives auth-failed with code 0, and "E_SERVER_RESPONSE" or "E_BAD_STREAM" give
	        // network-unavailable. The four device or internal prefixes give the internal-error
	        // message with the code, and anything else just ends sign-in. For example,
	        // "E_BAD_STREAM: timeout" shows the network dialog.
	        if (TextUtils.isEmpty(paramString))
	        {
	          serviceUnavRes = getString(ResourceIds.STR_MSG_AUTH_FAILED, Integer.valueOf(0));
	          showContactCustomerCareDialog(serviceUnavRes);
	        }
	        else if ((paramString.startsWith("E_SERVER_RESPONSE")) || (paramString.startsWith("E_BAD_STREAM")))
	        {
	          serviceUnavRes = getString(ResourceIds.STR_MSG_NETWORK_UNAVAILABLE);
	          showNetworkNotAvailableDialog(serviceUnavRes);
	        }
	        else if ((paramString.startsWith("E_AUTH_BAD_DEVICE_KEY")) || (paramString.startsWith("E_INTERNAL_ERROR")) || (paramString.startsWith("E_INCOMPATIBLE_ACTIVATION")) || (paramString.startsWith("E_INVALID_DEVICE_ID")))
	        {
	          serviceUnavRes = getString(ResourceIds.STR_MSG_INTERAL_ERROR, Integer.valueOf(paramInt));
	          showContactCustomerCareDialog(serviceUnavRes);
	        }
	        else
	        {
	          setLoginInProgress(false);
	        }
	      }
    }
    FirebaseAnalytics fa = FirebaseAnalytics.getInstance(this);
    final Bundle faParams = new Bundle();
    // The source parameter is the notice name, or the literal "null" when no notice was given.
    String str1 = "null";
    if (paramNotices != null) {
    	str1 = paramNotices.toString();
    }
    faParams.putString("source", str1);
    str1 = Build.MODEL;
    // The target parameter joins device model and SDK level, so a model "X1" on level 33 gives
    // "X1_33".
    String str2 = str1 + "_" + Build.VERSION.SDK_INT;
    faParams.putString("target", str2);
    str1 = "sign_in_error";
    fa.logEvent(str1, faParams);
    
    str1 = "ChromeCustomTabDialogActivity";
    str2 = "FA event: sign_in_error";
    LogAdapter.verbose(str1, str2);
  }
}

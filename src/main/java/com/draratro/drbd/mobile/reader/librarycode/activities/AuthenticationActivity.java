/*
 * Abstract base activity that drives device login. It builds an authentication request from
 * credentials, a token or a re-auth flag, shows a progress dialog and queues the request on a
 * shared task scheduler. The outcome comes back through onAuthenticationResult, which updates
 * stored login flags and picks one error dialog or toast from the notice, error code and message.
 * Every dialog is a tagged fragment: it is shown at once if the window has focus, otherwise held
 * in deferredDialogs until focus returns. onCreate must run before any login call, because each
 * request is given the authenticationFragment it creates as its callback.
 */
package com.draratro.drbd.mobile.reader.librarycode.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draratro.drbd.mobile.reader.librarycode.common.DeferredDialog;
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.externalif.Authentication;
import com.draratro.drbd.mobile.reader.librarycode.externalif.ExternalTask;
import com.draratro.drbd.mobile.reader.librarycode.externalif.ExternalTaskScheduler;
import com.draratro.drbd.mobile.reader.librarycode.externalif.HandleAuthentication;
import com.draratro.drbd.mobile.reader.librarycode.fragments.AuthenticationFragment;
import com.draratro.drbd.mobile.reader.librarycode.fragments.DialogBuilderFragment;
import com.draratro.drbd.reader.AppModule.AppNetworkPreferencesIf;
import com.draratro.drbd.reader.AppModule.AppPreferencesIf;
import com.draratro.drbd.reader.android.region.RegionSettingsFactory;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.webapi.WebApiConstants;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import app.library.LargeScreenHelper;
import app.resources.DebugLogger;
import app.resources.ResourceIds;
import app.ui.IconProvider;

/**
 * This activity provides common functionality related to authentication. This
 * activity registers user(device) with the nautilus. The following entry
 * points are supported:
 *
 * <ul>
 * <li> - User just typed id/pw in the device (authenticateUser).</li>
 * <li> - account related dialog asks for re-entering the id/pw in the device
 * (authenticateUser).</li>
 * <li> - Activity runs with the user token in the intent (authenticateWithToken).</li>
 * <li> - request for re-authentication (reAuthenticate).</li>
 * </ul>
 */
public abstract class AuthenticationActivity extends SonyActivity
implements HandleAuthentication.IAuthenticationResultReceiver,
        DialogBuilderFragment.OnCancelFragmentDialog,
        DialogBuilderFragment.OnDismissFragmentDialog {

    private static final String TAG = "AuthenticationActivity";

    /**
     * Task type for plain authentication. authorizeUser passes the literal 1 instead, and the
     * login logs label 0 as AUTHENTICATE_USER and 1 as AUTHORIZE_USER.
     */
    public static final int AUTHENTICATE_USER_TASK = 0;

    /**
     * Lets onCreate find the fragment that survived a recreation, so only one instance is ever
     * attached.
     */
    private static final String AUTHENTICATION_FRAGMENT_TAG = "AuthenticationFragment";

    /**
     * Each dialog kind has its own tag, so showDialog2 replaces a dialog of the same kind instead
     * of stacking it, and hideDialog can find it.
     */
    private static final String PROGRESS_DIALOG_TAG = "LoginProgressDialog";
    private static final String REAUTH_DEVICE_DIALOG = "ReauthDeviceDialog";
    private static final String NETWORK_NOT_AVAILABLE = "networkNotAvailable";
    private static final String TOO_MANY_ACTIVATIONS_DIALOG = "TooManyActivationsDialog";
    private static final String DEVICE_SUSPENDED_DIALOG = "DeviceSuspendedDialog";
    private static final String DATE_CHANGE_DIALOG = "DateChangeDialog";
    private static final String CONTACT_CUSTOMER_CARE_DIALOG = "ContactCustomerCareDialog";

    /**
     * Dialogs requested while the window lacked focus. They are shown and removed by
     * showDeferredDialogs when focus returns, or dropped earlier by hideDialog for a matching tag.
     */
    public final HashSet<DeferredDialog> deferredDialogs = new HashSet<DeferredDialog>();

    /**
     * Set in onCreate and given to every Authentication as its callback, so no login method may
     * run before onCreate.
     */
    public AuthenticationFragment authenticationFragment;

    /**
     * Main-thread handler handed to each Authentication request.
     */
    public final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Read only by the DeviceAssociatedToAnotherUser branch, which passes them to
     * showReauthorizeDialog. Nothing in this class assigns them, so they stay null unless set from
     * outside.
     */
    public String lastUserName = null;
    public String lastPassword = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        LogAdapter.verbose(TAG, "onCreate() savedInstanceState : " + savedInstanceState);
        super.onCreate(savedInstanceState);

        // Reuse the fragment restored by tag after a configuration change. Only when none exists
        // is a new one added without a container view, so it never shows UI.
        final FragmentManager fragmentManager = getSupportFragmentManager();
        this.authenticationFragment = (AuthenticationFragment) fragmentManager.findFragmentByTag(
                AUTHENTICATION_FRAGMENT_TAG);
        if (this.authenticationFragment == null) {
            this.authenticationFragment = new AuthenticationFragment();
            final FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(this.authenticationFragment, AUTHENTICATION_FRAGMENT_TAG);
            ft.commit();
        }
    }

    /**
     * Same path as authenticateUser but with task type 1. The reauthorize dialog's OK button calls
     * it to retry with the stored credentials.
     */
    public static void authorizeUser(final AuthenticationActivity context, final String userName,
            final String password) {
        // task type 1: AUTHORIZE_USER
        context.handleLogin(userName, password, 1);
    }

    /**
     * Re-authenticate the user. This allows other parts of the reader code to
     * ask this activity to re-authenticate the user.
     */
    public final void reAuthenticate() {
          // Re-authentication sets no user name, password or token, only the reAuth flag on an
          // otherwise common request.
          LogAdapter.debug(TAG, "reAuthenticate()");
        showProgressDialog();

        final Authentication authentication = getCommonAuthentication();
        authentication.setReAuth(true);
        requestExternalAuthenticationTask(AUTHENTICATE_USER_TASK,
                authentication);
    }

    /**
     * Token login: the request carries only the token, plus the shared callback, handler and
     * config.
     */
    public final void authenticateWithToken(final String authToken) {
        handleLogin(authToken, AUTHENTICATE_USER_TASK);
    }

    public final void authenticateUser(final String userName, final String password) {
        handleLogin(userName, password, AUTHENTICATE_USER_TASK);
    }

    /**
     * Subclasses track whether the login flow is active. It is set true on success, and false when
     * any error dialog button is pressed or a dialog is cancelled or dismissed.
     */
    public abstract void setLoginInProgress(boolean isInProgress);

    /*
     * Should be call after attempting to log in.
     */
    @Override
    public void onAuthenticationResult(final WebApiConstants.Notices notice,
            final WebApiConstants.Errors error, final String message, final boolean issuccess,
            final int err_code, final HashMap<String, String> user_credentials) {
        // Credentials are printed as "****" or null, never in clear.
        LogAdapter.verbose(TAG, "onAuthenticationResult:" + "\n notice           : "
                + notice + "\n error            : " + error
                + "\n message          : " + message + "\n issuccess        : "
                + issuccess
                + "\n err_code         : " + err_code + "\n user_credentials : "
                + (user_credentials == null ? null : "****"));

        // Success resets three stored flags (tokenExpired, the deauth-failed network value,
        // NautilusDbChanged) before marking the config logged in and removing the progress dialog.
        if (issuccess) {
        	AppPreferencesIf.getInstance().setBoolValue("tokenExpired", false);
            AppNetworkPreferencesIf.getInstance().setStringValue(
                    "isMarlinDrmDeauthFailed", "false");
            AppPreferencesIf.getInstance().setBoolValue("NautilusDbChanged", false);
            ClientConfigMgr.getInstance().setLoggedIn(true);
            hideProgressDialog();

            setLoginInProgress(true);
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
			// A null or empty authType is reported as "(none)". For example, model "X" on SDK 33
			// gives target "X_33".
			String authType = AppNetworkPreferencesIf.getInstance().getStringValue("authType") ;
			if(TextUtils.isEmpty(authType))
				authType = "(none)";
			Bundle params = new Bundle();
			params.putString("type", authType);
			params.putString("target", Build.MODEL + "_" +  Build.VERSION.SDK_INT);
			firebaseAnalytics.logEvent("device_registration", params);
			LogAdapter.verbose(TAG, "FA event: device_registration");
        } else {
            // A null error or notice is recorded as an empty string, so Crashlytics always
            // receives a key and an exception message.
            FirebaseCrashlytics.getInstance().setCustomKey("error", (error != null) ? error.toString() : "");
            FirebaseCrashlytics.getInstance().setCustomKey("message", message);
            FirebaseCrashlytics.getInstance().setCustomKey("error_code", err_code);
            FirebaseCrashlytics.getInstance().recordException(new Exception((notice != null) ? notice.toString() : ""));
            // Only these three codes clear NautilusDbChanged on failure; any other code leaves the
            // flag as it was.
            if (err_code == -20007 || err_code == -20010 || err_code == -20503) {
                AppPreferencesIf.getInstance().setBoolValue("NautilusDbChanged", false);
            }
            // The progress dialog is removed before any error dialog is chosen, so the two never
            // show together.
            hideProgressDialog();
            // None of these first three branches changes the logged-in state. A ClockError notice,
            // or code -20003 or -20004, is handled by the second branch.
            if (notice == WebApiConstants.Notices.SSLPeerUnverified) {
                showDateChangeDialog(getString(ResourceIds.STR_MSG_CLOCK_NETWORK_INCORRECT));
            } else if ((notice == WebApiConstants.Notices.ClockError)
                    || (err_code == -20003)
                    || (err_code == -20004)) {
                showDateChangeDialog(getString(ResourceIds.STR_MSG_SET_CLOCK));
            } else if (notice == null) {
                // With no notice, error code 0 is shown as 503; any other code, e.g. -20500, is
                // shown unchanged.
                showContactCustomerCareDialog(getString(
                                ResourceIds.STR_MSG_SERVICE_NOT_AVAILABLE, err_code == 0 ? 503 : err_code));
            }
            else {
                // Only results that reach this switch mark the config logged out.
                ClientConfigMgr.getInstance().setLoggedIn(false);
                switch (notice) {
                    // Airplane mode shows nothing and leaves the login-in-progress state
                    // untouched.
                    case AirplaneModeOn:
                        break;
                    case NoInternet:
                        showNetworkNotAvailableDialog(getString(ResourceIds.STR_MSG_NETWORK_UNAVAILABLE));
                        break;
                    case ClockError:
                        showDateChangeDialog(getString(ResourceIds.STR_MSG_SET_CLOCK));
                        break;
                    case ReloginDeviceAlreadyAssociated:
                        // A toast rather than a dialog, so no dialog callback resets the
                        // login-in-progress state here.
                        Toast.makeText(this, getString(ResourceIds.STR_MSG_DEVICE_ALREADY_ASSOCIATED),
                                Toast.LENGTH_LONG).show();
                        break;
                    case MarkedAsLost:
                        // The client config is reset before the dialog appears. The code is
                        // appended after a space, e.g. 42 gives "<message> 42".
                        ClientConfigMgr.getInstance().reset();
                        showContactCustomerCareDialog(
                                getString(ResourceIds.STR_MSG_DEVICE_ALREADY_ASSOCIATED) + " "
                                        + Integer.toString(err_code));
                        break;
                    case SystemError:
                        showContactCustomerCareDialog(
                                getString(ResourceIds.STR_MSG_INTERAL_ERROR, err_code));
                        break;
                    case AuthFailed:
                        showContactCustomerCareDialog(
                                getString(ResourceIds.STR_MSG_AUTH_FAILED, err_code));
                        break;
                    // A missing or wrong ID or password shows the same message, without the error
                    // code.
                    case NeedIdPw:
                    case BadIdOrPw:
                        showContactCustomerCareDialog(getString(ResourceIds.STR_MSG_EMAIL_INCORRECT));

                        break;
                    case StoreDown:
                        // Code 0 shows the maintenance text, any other code the short
                        // service-unavailable text. Both are toasts.
                        if (err_code == 0) {
                            showMessage(getString(ResourceIds.STR_MSG_STORE_MAINTENANCE));
                        } else {
                            showMessage(getString(ResourceIds.STR_MSG_SERVICE_NOT_AVAILABLE_SHORT));
                        }
                        break;

                    case AccountLocked:
                        showContactCustomerCareDialog(getString(ResourceIds.STR_MSG_ACCOUNT_LOCKED));
                        LogAdapter.warn(TAG, "AccountLocked, error code : " + err_code);
                        break;

                    // Both notices open the too-many-activations dialog, whose button opens a
                    // regional web page.
                    case TooManyActivations:
                    case DeviceNotAssociatedToAnyUser:
                        showTooManyActivationsDialog(err_code);
                        break;
                    case Suspended:
                        showDeviceSuspendedDialog(
                                getString(ResourceIds.STR_MSG_DEVICE_SUSPENDED, err_code));
                        break;
                    case DeviceAssociatedToAnotherUser:
                        // The two messages are joined without a separator, then a space and the
                        // code. OK retries as task type 1 using lastUserName and lastPassword.
                        showReauthorizeDialog(
                                getString(ResourceIds.STR_MSG_DEVICE_ALREADY_ASSOCIATED) + getString(ResourceIds.STR_MSG_DEVICE_REAUTHORIZE)
                                        + " " + Integer.toString(err_code), lastUserName, lastPassword);
                        break;
                    case NeedReLogin:
                        showContactCustomerCareDialog(
                                getString(ResourceIds.STR_MSG_AUTH_FAILED, err_code));
                        break;
                    default:
                        // Unlisted notices are classified by message prefix. An empty message
                        // gives auth-failed with 0, and "E_BAD_STREAM..." or
                        // "E_SERVER_RESPONSE..." gives the network dialog. The four device or
                        // internal prefixes give internal-error with the code, and anything else
                        // gives auth-failed with 0.
                        if (TextUtils.isEmpty(message)) {
                            showContactCustomerCareDialog(
                                    getString(ResourceIds.STR_MSG_AUTH_FAILED, 0));
                        } else if (message
                                .startsWith("E_SERVER_RESPONSE")
                                || message
                                .startsWith("E_BAD_STREAM")) {
                            showNetworkNotAvailableDialog(getString(ResourceIds.STR_MSG_NETWORK_UNAVAILABLE));
                        } else if (message
                                .startsWith("E_AUTH_BAD_DEVICE_KEY")
                                || message
                                .startsWith("E_INTERNAL_ERROR")
                                || message
                                .startsWith("E_INCOMPATIBLE_ACTIVATION")
                                || message
                                .startsWith("E_INVALID_DEVICE_ID")
                        ) {
                            showContactCustomerCareDialog(
                                    getString(ResourceIds.STR_MSG_INTERAL_ERROR, err_code));
                        } else {
                            showContactCustomerCareDialog(
                                    getString(ResourceIds.STR_MSG_AUTH_FAILED, 0));
                        }
                }
            }
        }
    }

    /**
     * Token-based request built on the common request.
     */
    private Authentication getAuthentication(final String authToken) {
        final Authentication authentication = getCommonAuthentication();
        authentication.setAuthToken(authToken);
        return authentication;
    }

    /**
     * Credential-based request built on the common request.
     */
    private Authentication getAuthentication(final String user, final String password) {
        final Authentication authentication = getCommonAuthentication();
        authentication.setUsername(user);
        authentication.setPassword(password);
        return authentication;
    }

    /**
     * Fields every request shares. authenticationFragment is null here if onCreate has not yet
     * run.
     */
    private Authentication getCommonAuthentication() {
        final Authentication authentication = new Authentication();
        authentication.setCallback(this.authenticationFragment);
        authentication.setHandler(this.uiHandler);
        authentication.setConfig(ClientConfigMgr.getInstance());
        return authentication;
    }

    /**
     * Shows the progress dialog first, so a result arriving quickly can always hide it, then
     * queues the request. The token is masked in the log.
     */
    private void handleLogin(final String authToken, int taskType) {
          LogAdapter.verbose(TAG, "handleLogin()" + "\n authToken : " + (authToken == null ? null : "****")
                  + "\n taskType  : " + taskType + " (0: AUTHENTICATE_USER 1: AUTHORIZE_USER)");

        showProgressDialog();
        final Authentication authentication = getAuthentication(authToken);
        requestExternalAuthenticationTask(taskType, authentication);
    }

    /**
     * Same order as the token variant. The user name is logged in clear; the password is masked.
     */
    private void handleLogin(final String userName, final String password, int taskType) {
        LogAdapter.verbose(TAG, "handleLogin()" + "\n username : " + userName + "\n password : "
                        + (password == null ? null : "****") + "\n taskType : " + taskType
                        + " (0: AUTHENTICATE_USER 1: AUTHORIZE_USER)");

        showProgressDialog();
        final Authentication authentication = getAuthentication(userName, password);
        requestExternalAuthenticationTask(taskType, authentication);
    }

    /**
     * Hands the request to the shared scheduler and returns at once. The result does not come back
     * through this call.
     */
    private void requestExternalAuthenticationTask(int taskType,
            final Authentication authentication) {
        final ExternalTask task = new ExternalTask(taskType);
        task.setObj(authentication);
        ExternalTaskScheduler.getInstance().addTask(task);
    }

    /**
     * Drops the dialog if the activity is finishing. Without window focus, it defers the dialog
     * unless a fragment with the tag is already attached. With focus, it removes any attached
     * fragment with the same tag in its own committed transaction, then shows the new dialog in a
     * fresh one.
     */
    public final void showDialog2(final DialogBuilderFragment dialog, final String tag) {
        LogAdapter.debug(TAG, "showDialog() dialogTag : " + tag);
        if (isFinishing()) {
            LogAdapter.verbose(TAG, "showDialog() returns, activity is finishing");
            return;
        }
        final FragmentManager fm = getSupportFragmentManager();
        if (!hasWindowFocus()) {
            if (fm.findFragmentByTag(tag) == null) {
                final DeferredDialog deferred = new DeferredDialog(dialog, tag);
                this.deferredDialogs.add(deferred);
            }
        } else {
            FragmentTransaction ft = fm.beginTransaction();
            final Fragment fragment = fm.findFragmentByTag(tag);
            if (fragment != null) {
                ft.remove(fragment);
                ft.commitAllowingStateLoss();
                ft = fm.beginTransaction();
            }
            dialog.show(ft, tag);
        }
    }

    private void showAlertDialog(final String message, final int button, final String url,
            final String dialogTag) {
        // A null message shows nothing.
        if (message == null) {
            return;
        }
        // The positive button, labelled by the button resource, clears the login flag and opens
        // url. Cancel only closes the dialog. This activity is passed as a listener.
        final DialogBuilderFragment dialog = DialogBuilderFragment.newInstance(
                new DialogBuilderFragment.DialogBuilder() {

            @Override
            public Dialog createDialog(final Context context, final Bundle savedInstanceState) {
                return new AlertDialog.Builder(context)
                        .setIcon(IconProvider.getIcon(context))
                        .setTitle(ResourceIds.STR_ERROR)
                        .setMessage(message)
                        .setPositiveButton(button, new OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    setLoginInProgress(false);
                                    WebStoreActivity.launchUrl(context, url);
                                }
                            })
                        .setNegativeButton(ResourceIds.STR_CANCEL, null).create();
            }
        }, true, null, this);
        showDialog2(dialog, dialogTag);
    }

    /**
     * Does nothing without focus, leaving the deferred dialogs queued for the next focus gain.
     * Each entry replaces any attached fragment with its tag, is shown, and is removed through the
     * iterator.
     */
    private void showDeferredDialogs() {
        if (hasWindowFocus()) {
            /*
             * (from the documentation of HashSet) "The set's iterator returned
             * by the iterator method is fail-fast: if the set is modified at any
             * time after the iterator is created, in any way except through the
             * iterator's own remove method, the iterator will throw a
             * ConcurrentModificationException. Thus, in the face of concurrent
             * modification, the iterator fails quickly and cleanly".
             */
            final Iterator<DeferredDialog> deferredDialogIterator = this.deferredDialogs
                    .iterator();
            while (deferredDialogIterator.hasNext()) {
                final DeferredDialog dialog = deferredDialogIterator.next();
                final FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                final Fragment fragment = fm.findFragmentByTag(dialog.tag);
                if (fragment != null) {
                    ft.remove(fragment);
                    ft.commit();
                    ft = fm.beginTransaction();
                }
                dialog.fragment.show(ft, dialog.tag);
                deferredDialogIterator.remove();
            }
        }
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only gaining focus flushes the queue; losing focus changes nothing.
        if (hasFocus) {
            showDeferredDialogs();
        }
    }

    /**
     * Not cancelable and given no listeners, so only hideProgressDialog removes it. It is tagged,
     * so a second call replaces the first rather than stacking.
     */
    public void showProgressDialog() {
        final DialogBuilderFragment dialog = DialogBuilderFragment.newInstance(
                new DialogBuilderFragment.DialogBuilder() {

            @Override
            public Dialog createDialog(Context context, Bundle savedInstanceState) {
            	// Wraps the context before creating the dialog, so the dialog uses the wrapped
            	// context.
            	context = LargeScreenHelper.wrapContext(context);
                final ProgressDialog dialog = new ProgressDialog(context);
                dialog.setMessage(getString(ResourceIds.STR_SIGNING_IN));
                dialog.setIndeterminate(true);
                return dialog;
            }
        }, false, null, null);
        dialog.setCancelable(false);
        showDialog2(dialog, PROGRESS_DIALOG_TAG);
    }

    public void hideProgressDialog() {
        hideDialog(PROGRESS_DIALOG_TAG);

    }

    /**
     * Does nothing for a null tag or a finishing activity. It removes the attached fragment with
     * the tag and also drops a deferred dialog with the same tag, so it does not appear later.
     */
    private void hideDialog(final String dialogTag) {
        LogAdapter.debug(TAG, "hideDialog: " + dialogTag);
        if ((dialogTag == null) || isFinishing()) {
            return;
        }
        final FragmentManager fm = getSupportFragmentManager();
        final Fragment fragment = fm.findFragmentByTag(dialogTag);
        if (fragment != null) {
            final FragmentTransaction ft = fm.beginTransaction();
            ft.remove(fragment);
            ft.commitAllowingStateLoss();
        }

        // The loop stops at the first match because removing from the set and then continuing the
        // for-each would throw ConcurrentModificationException. At most one deferred entry per
        // call is removed.
        for (final DeferredDialog deferred : this.deferredDialogs) {
            if (dialogTag.equals(deferred.tag)) {
                this.deferredDialogs.remove(deferred);
                break;
            }
        }
    }

    /**
     * OK resets the client config, returns RESULT_CANCELED with the activity's own intent, and
     * finishes. Contact Us opens the region's help page and leaves the activity open.
     */
    public void showDeviceSuspendedDialog(final String message) {
        if (message == null) {
            return;
        }
        final DialogBuilderFragment dialog = DialogBuilderFragment.newInstance(
                new DialogBuilderFragment.DialogBuilder() {
                    @Override
                    public Dialog createDialog(final Context context, final Bundle savedInstanceState) {
                        return new AlertDialog.Builder(context)
                                .setIcon(IconProvider.getIcon(context))
                                .setTitle(ResourceIds.STR_ERROR)
                                .setMessage(message)
                                .setPositiveButton(ResourceIds.STR_OK, new OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        setLoginInProgress(false);
                                        ClientConfigMgr.getInstance().reset();
                                        setResult(Activity.RESULT_CANCELED, getIntent());
                                        finish();
                                    }
                                })
                                .setNegativeButton(ResourceIds.STR_CONTACT_US, new OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        setLoginInProgress(false);
                                        String url = RegionSettingsFactory.getInstance().getStringValue("help");
                                        WebStoreActivity.launchUrl(context, url);
                                    }
                                }).create();
                    }
                }, true, null, this);
        showDialog2(dialog, DEVICE_SUSPENDED_DIALOG);
    }


    /**
     * OK only clears the login flag; the user must correct the clock and retry.
     */
    public void showDateChangeDialog(final String message) {
        if (message == null) {
            return;
        }
        final DialogBuilderFragment dialog = DialogBuilderFragment.newInstance(
                new DialogBuilderFragment.DialogBuilder() {

            @Override
            public Dialog createDialog(final Context context, final Bundle savedInstanceState) {
                return new AlertDialog.Builder(context)
                        .setIcon(IconProvider.getIcon(context))
                        .setTitle(ResourceIds.STR_ERROR)
                        .setMessage(message)
                        .setPositiveButton(ResourceIds.STR_OK, new OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        setLoginInProgress(false);
                                    }
                                }).create();
            }
        }, true, null, this);
        showDialog2(dialog, DATE_CHANGE_DIALOG);
    }

    /**
     * The message is formatted with errorCode. The button opens the region's tooManyActivations
     * page, and an analytics event is logged on each call, even when the dialog is dropped or
     * deferred.
     */
    @SuppressLint("StringFormatInvalid")
    public void showTooManyActivationsDialog(int errorCode) {
        String url = RegionSettingsFactory.getInstance().getStringValue("tooManyActivations");
        showAlertDialog(getString(ResourceIds.STR_MSG_TOO_MANY_ACTIVATIONS_JP, errorCode),
                ResourceIds.STR_DEAUTHORIZE, url, TOO_MANY_ACTIVATIONS_DIALOG);
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
    	firebaseAnalytics.logEvent("show_msg_regist_over", new Bundle());
    	LogAdapter.verbose(TAG, "FA event: show_msg_regist_over");
    }

    /**
     * Its only button is the negative one, labelled OK, which clears the login flag.
     */
    public void showNetworkNotAvailableDialog(final String message) {
        if (message == null) {
            return;
        }
        final DialogBuilderFragment dialog = DialogBuilderFragment.newInstance(
                new DialogBuilderFragment.DialogBuilder() {

            @Override
            public Dialog createDialog(final Context context, final Bundle savedInstanceState) {
                return new AlertDialog.Builder(context)
                        .setIcon(IconProvider.getIcon(context))
                        .setTitle(ResourceIds.STR_ERROR)
                        .setMessage(message)
                        .setNegativeButton(ResourceIds.STR_OK, new OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        setLoginInProgress(false);
                                    }
                                }).create();
            }
        }, true, null, this);
        showDialog2(dialog, NETWORK_NOT_AVAILABLE);
    }

    /**
     * Empty title. The credentials are captured when the dialog is built, so OK retries with those
     * values even if lastUserName or lastPassword change later. The retry shows the progress
     * dialog again.
     */
    public void showReauthorizeDialog(final String message, final String userName,
            final String password) {
        if (message == null) {
            return;
        }
        final DialogBuilderFragment dialog = DialogBuilderFragment.newInstance(
                new DialogBuilderFragment.DialogBuilder() {

            @Override
            public Dialog createDialog(final Context context, final Bundle savedInstanceState) {
                return new AlertDialog.Builder(context)
                        .setIcon(IconProvider.getIcon(context))
                        .setTitle("")
                        .setMessage(message)
                        .setPositiveButton(ResourceIds.STR_OK, new OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        setLoginInProgress(false);
                                        authorizeUser(AuthenticationActivity.this, userName, password);
                                    }
                                })
                        .setNegativeButton(ResourceIds.STR_CANCEL, null).create();
            }
        }, true, this, null);
        showDialog2(dialog, REAUTH_DEVICE_DIALOG);
    }

    /**
     * Contact Us opens the region's help page; Cancel only closes the dialog.
     */
    public void showContactCustomerCareDialog(final String message) {
        if (message == null) {
            return;
        }
        final DialogBuilderFragment dialog = DialogBuilderFragment.newInstance(
                new DialogBuilderFragment.DialogBuilder() {

            @Override
            public Dialog createDialog(final Context context, final Bundle savedInstanceState) {
                return new AlertDialog.Builder(context)
                        .setIcon(IconProvider.getIcon(context))
                        .setTitle(ResourceIds.STR_ERROR)
                        .setMessage(message)
                        .setPositiveButton(ResourceIds.STR_CONTACT_US, new OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        setLoginInProgress(false);
                                        String url = RegionSettingsFactory.getInstance().getStringValue("help");
                                        WebStoreActivity.launchUrl(context, url);

                                    }
                                }).setNegativeButton(ResourceIds.STR_CANCEL, null).create();
            }
        }, true, null, this);
        showDialog2(dialog, CONTACT_CUSTOMER_CARE_DIALOG);
    }

    /**
     * Cancelling any dialog that registered this activity ends the login flow.
     */
    @Override
    public void onCancelled(final Context context, final DialogInterface dialog) {
        setLoginInProgress(false);

    }

    /**
     * Dismissal also ends the login flow, whichever button caused it.
     */
    @Override
    public void onDismissed(final Context context, final DialogInterface dialog) {
        setLoginInProgress(false);

    }

    /**
     * Posts the toast to the UI thread, so it can be called from any thread.
     */
    public void showMessage(final String message) {
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(AuthenticationActivity.this, message, Toast.LENGTH_LONG)
                                .show();
                    }
                });
    }

    /**
     * Returns 16 lowercase hex characters: the SHA-256 digest of the UTF-8 name folded to 8 bytes
     * by XOR, so out[i] = d[i]^d[i+8]^d[i+16]^d[i+24]. It returns null if SHA-256 is unavailable,
     * and a null name throws NullPointerException at getBytes.
     */
    public static String getUserNameHashVal(final String userName) {
        LogAdapter.verbose(TAG, "getUserNameHashVal: '" + userName + "");
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            LogAdapter.error(TAG, "getUserNameHashVal: caught NoSuchAlgorithmException", e);
            return null;
        }
        try {
            messageDigest.update(userName.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            LogAdapter.error(TAG, "getUserNameHashVal: '" + userName
                    + "', caught UnsupportedEncodingException", e);
        }

        final byte[] digest = messageDigest.digest();
        final byte[] out = new byte[8];
        for (int i = 0; i < 8; i++)
            out[i] = digest[i];

        // Folds the three remaining 8-byte blocks of the 32-byte digest into out. For example,
        // byte values 0x01, 0x02, 0x04, 0x08 in the same column give 0x0f.
        for (int j = 0; j < 3; j++)
            for (int i = 0; i < 8; i++)
                out[i] ^= digest[i + 8 + j * 8];

        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            byte outByte = out[i];
            // Bytes 0x00 to 0x0f need a leading zero to fill two digits, e.g. 0x0a becomes "0a".
            // Negative bytes become 0x80 to 0xff after masking and already give two digits, e.g.
            // -1 becomes "ff".
            if (outByte >= 0 && outByte < 0x10) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(outByte & 0xff));
        }
        String hexHashVal = sb.toString();
        DebugLogger.log("getUserNameHashVal: hash: ", hexHashVal, TAG);
        return hexHashVal;
    }

}

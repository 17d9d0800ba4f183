/*
 * Runs one authentication-related request taken from an ExternalTask and reports the outcome
 * through a Handler-posted callback. The constructor pulls the Authentication from the task,
 * builds the credential parameters, restarts and binds the reader service, and only once that
 * service connects chooses one of three flows: re-authentication, user authorization, or
 * authentication with device activation. Each flow calls the web API, updates login or entitlement
 * state in ClientConfigMgr and preferences, and hands its result to sendResult. sendResult reads
 * the notice, errors and status from the same webApi instance when the posted runnable runs.
 */
package com.draratro.drbd.mobile.reader.librarycode.externalif;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.draratro.drbd.mobile.reader.librarycode.activities.HomeActivity;
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.reader.AppModule.AppNetworkPreferencesIf;
import com.draratro.drbd.reader.AppModule.AppPreferencesIf;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.serviceif.ReaderServiceBinding;
import com.draratro.drbd.reader.webapi.ReaderStoreWebApiFactory;
import com.draratro.drbd.reader.webapi.WebApiConstants;
import com.draratro.drbd.reader.webif.IReaderStoreWebApi;

import java.util.HashMap;

import app.resources.ErrorLogUtil;

import platform.ReaderConnectionListener;

public class HandleAuthentication {

    /**
     * The constructor returns once the bind is requested; the web call and the result happen later
     * in the connection listener. A task object that is not an Authentication makes the cast throw
     * ClassCastException.
     */
    public HandleAuthentication(final ExternalTask rq, final boolean isAuthorization) {
        LogAdapter.debug("HandleAuthentication", "HandleAuthentication()\n isAuthorization : " + isAuthorization);
        final IReaderStoreWebApi webApi = ReaderStoreWebApiFactory.createInstance();
        final Authentication auth = (Authentication) rq.getObj();
        final HashMap<String, String> params = new HashMap<String, String>();
        ClientConfigMgr config = null;
        Handler handler = null;
        IAuthenticationResultReceiver callback = null;

        // With a null auth, params stay empty and handler and callback stay null, so the chosen
        // flow still runs but sendResult posts nothing.
        if (auth != null) {
            handler = auth.getHandler();
            callback = auth.getCallback();
            config = auth.getConfig();

            // A non-empty token wins: the user name and password are sent only when the token is
            // null or empty.
            if (!TextUtils.isEmpty(auth.getAuthToken())) {
                params.put("eBSAuthToken", auth.getAuthToken());
            } else {
                params.put("eBSUserName", auth.getUsername());
                params.put("eBSPassword", auth.getPassword());
            }
        }

        if (config == null) {
            config = ClientConfigMgr.getInstance();
        }

        // The anonymous listener can only capture effectively final locals, and config, handler
        // and callback were reassigned above, so final copies are taken here.
        final ClientConfigMgr clientConfig = config;
        final Handler handlerCopy = handler;
        final IAuthenticationResultReceiver callbackCopy = callback;

        ReaderServiceBinding.getInstance().restartAndBindService(ClientConfigMgr.getAppContext(),

                new ReaderConnectionListener() {

                    @Override
                    public void onReaderServiceConnected() {

                        // Re-authentication is checked first, so auth.isReAuth() being true
                        // overrides isAuthorization; for example, isReAuth true with
                        // isAuthorization true still runs reAuthenticate.
                        if (auth != null && auth.isReAuth()) {
                            reAuthenticate(clientConfig, handlerCopy, callbackCopy, webApi);
                        } else if (isAuthorization) {
                            authorizeUser(params, handlerCopy, callbackCopy, webApi);
                        } else {
                            authenticateUserAndActivateDevice(params, clientConfig, handlerCopy, callbackCopy, webApi);
                        }
                    }

                });
    }

    private void authenticateUserAndActivateDevice(final HashMap<String, String> params, final ClientConfigMgr config,
            final Handler handler, IAuthenticationResultReceiver callback, IReaderStoreWebApi webApi) {
        try {
            // Only the exact notice AllGood counts as success; any other notice, including null,
            // gives false.
            boolean res = webApi.authenticateUser(params) == WebApiConstants.Notices.AllGood;

            if (res) {
                // After a successful login with the tokenExpired flag unset, the entitlement sync
                // time is cleared and full entitlement updates are requested.
                if (!AppPreferencesIf.getInstance().getBoolValue("tokenExpired")) {
                    LogAdapter.verbose("HandleAuthentication", "Just Activated, zapping entitlementsSyncTime");
                    ClientConfigMgr.setEntitlementSyncTime("");
                    ClientConfigMgr.setEntitlementFullUpdates(true);
                }
            }

            LogAdapter.verbose("HandleAuthentication", "results : " + res);
            // The logged-in flag is stored before the result is posted, so the callback running
            // later on the handler sees the updated state.
            config.setLoggedIn(res);
            sendResult(webApi, handler, callback, res);

        } catch (Exception e) {
            // On an exception the failure is still reported, and the config's logged-in flag is
            // left as it was.
            LogAdapter.error("HandleAuthentication", new StringBuilder("Exception: ").append(e).toString(), e);
            sendResult(webApi, handler, callback, false);
        }

        webApi.forget();
    }

    private void authorizeUser(HashMap<String, String> params, Handler handler,
            IAuthenticationResultReceiver callback, IReaderStoreWebApi webApi) {
        // Tracks whether the caller still awaits a result, so the catch block sends false only if
        // no result was sent yet; for example, when already logged in it stays false and an
        // exception posts nothing.
        boolean resultPending = false;
        try {
            boolean alreadyLoggedIn = ClientConfigMgr.loggedIn();
            resultPending = !alreadyLoggedIn;

            LogAdapter.verbose("HandleAuthentication", "loggedIn : " + alreadyLoggedIn);

            // The second argument is true only when the user was not logged in before this call.
            boolean res = webApi.associateUser(params, !alreadyLoggedIn);
            // A result reaches the callback only when the user was not already logged in; for an
            // already logged-in user this flow sends none.
            if (!alreadyLoggedIn) {
                if (res) {
                    ClientConfigMgr.setEntitlementSyncTime("");
                }
                sendResult(webApi, handler, callback, res);
                resultPending = false;
            }

            // For a suspended device, the suspended preference is set to the inverse of the
            // result, the HomeActivity is told, failures go to CoreCallBack, and the method
            // returns here without reaching the later failure branch or the forget call.
            if (ClientConfigMgr.isDeviceSuspended()) {
                AppNetworkPreferencesIf.getInstance().setBoolValue("isDeviceSuspended", !res);

                ClientConfigMgr cfgMgr = ClientConfigMgr.getInstance();
                AppCompatActivity activeActivity = cfgMgr.getCurrentActivity();
                // The message is sent only when the current activity is a HomeActivity; any other
                // or null activity gets nothing.
                if (activeActivity instanceof HomeActivity) {
                    HomeActivity homeActivity = (HomeActivity) activeActivity;
                    Message msg = new Message();

                    // message ids understood by HomeActivity: 26 on success, 25 on failure
                    if (res) {
                        msg.what = 26;
                    } else {
                        msg.what = 25;
                    }

                    homeActivity.sendMsg(msg);
                }
                if (!res) {
                    CoreCallBack microCallBack = new CoreCallBack();

                    microCallBack.takeAction(webApi.getStatusCode(),
                            webApi.getNotices(),
                            webApi.getErrors(),
                            webApi.getErrorMessage());
                }
                return;
            } else if (!res) {
                WebApiConstants.Notices webApiNotice = webApi.getNotices();
                LogAdapter.verbose("HandleAuthentication", "loggedIn: " + alreadyLoggedIn + ", notice: " + webApiNotice);

                // Errors go to CoreCallBack for any failure when the user was not logged in; when
                // already logged in, NoInternet and SSLPeerUnverified are skipped. Example: logged
                // in with NoInternet does nothing, while logged in with any other notice calls
                // takeAction.
                if (!alreadyLoggedIn
                        || (webApiNotice != WebApiConstants.Notices.NoInternet && webApiNotice != WebApiConstants.Notices.SSLPeerUnverified)) {
                    CoreCallBack coreCallBack = new CoreCallBack();

                    coreCallBack.takeAction(webApi.getStatusCode(),
                            webApi.getNotices(),
                            webApi.getErrors(),
                            webApi.getErrorMessage());
                }
            }

        } catch (Exception e) {
            ErrorLogUtil.appendAndLogError(e, new StringBuilder("Exception: "), "HandleAuthentication", e);
            // False is sent only if the exception came before the result was posted in the
            // not-logged-in branch.
            if (resultPending) {
                sendResult(webApi, handler, callback, false);
            }
        }

        webApi.forget();
    }

    private void reAuthenticate(ClientConfigMgr config, Handler handler, IAuthenticationResultReceiver callback,
            IReaderStoreWebApi webApi) {

        try {
            // Uses no params, so the credentials built in the constructor play no part here;
            // success again requires exactly AllGood.
            boolean res = webApi.reAuthenticateUser() == WebApiConstants.Notices.AllGood;

            LogAdapter.verbose("HandleAuthentication", "results : " + res);
            config.setLoggedIn(res);
            sendResult(webApi, handler, callback, res);
        } catch (Exception e) {
            LogAdapter.error("HandleAuthentication", new StringBuilder("Exception: ").append(e).toString(), e);
            sendResult(webApi, handler, callback, false);
        }

        webApi.forget();
    }

    private static void sendResult( final IReaderStoreWebApi webApi, Handler handler, 
            final IAuthenticationResultReceiver callback, final boolean success) {

        // With a null handler or callback the result is dropped silently.
        if (handler != null && callback != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    HashMap<String, String> params = new HashMap<String, String>();
                    // The notice, errors, message and status are read when the runnable runs on
                    // the handler's thread, not when it is posted.
                    WebApiConstants.Notices notice = webApi.getNotices();

                    // The Adobe user name is added only for the NeedAdobeIdPw notice; otherwise
                    // the callback receives an empty map.
                    if (notice == WebApiConstants.Notices.NeedAdobeIdPw) {
                        params.put("adobeUserName", webApi.getUsername());
                    }

                    callback.onAuthenticationResult(notice, webApi.getErrors(), webApi.getErrorMessage(), success,
                            webApi.getStatusCode(), params);
                }
            });
        }
    }

    /**
     * Defines the call back when the webservice completes authentication.
     */
    public interface IAuthenticationResultReceiver {

        /**
         * Returns the authentication result to the caller.
         * 
         * @param notice
         *            The notice reported by the webapi call.
         * @param errors
         *            The errors reported by the webapi call.
         * @param message
         *            The error message reported by the webapi call.
         * @param success
         *            Whether the authentication succeeded.
         * @param statusCode
         *            The status code of the webapi call.
         * @param params
         *            Additional fields; holds the Adobe user name when the notice is NeedAdobeIdPw.
         */
        public void onAuthenticationResult(WebApiConstants.Notices notice, WebApiConstants.Errors errors,
                String message, boolean success, int statusCode, HashMap<String, String> params);
    }

}

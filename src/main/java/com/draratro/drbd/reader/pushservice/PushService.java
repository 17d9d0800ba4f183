package com.draratro.drbd.reader.pushservice;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationManagerCompat;

import push.registration.RegistrationCallback;
import push.registration.RegisterCoroutine;
import push.registration.UnregisterCoroutine;
import push.registration.UpdateTokenCoroutine;
import push.registration.RegistrationConfig;
import push.registration.RegistrationManager;
import push.registration.RegistrationResult;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.draratro.drbd.android.content.pm.PackageTools;
import com.draratro.drbd.android.util.logging.Logger;
import com.draratro.drbd.java.util.logging.Log;
import com.draratro.drbd.java.util.logging.LogFactory;
import com.draratro.drbd.reader.AppModule.AppNetworkPreferencesIf;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.pushservice.persistence.PushPreference;

import push.handler.SqliteCompat;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android Push Service
 */
final public class PushService implements SqliteCompat {
    private static final String TAG = "PushService";

    // Error code of Google Play services.
    public int playServicesErrorCode;

    public RegistrationManager pushClient = null;

    public PushPreference preference;

    //==========================================================================
    // Singleton Implementation.

    public static final class InstanceHolder {
        public static final PushService instance = new PushService();

        private InstanceHolder() {
        }
    }

    public static PushService getInstance() {
        return InstanceHolder.instance;
    }

    // private constructor
    private PushService() {
    }

    //==========================================================================
    // public

    /**
     * Completion Listener Interface.
     */
    public interface OnCompleteListener {
        /**
         * Register completion.
         * @param errorCode Error code.
         */
        public void onComplete(int errorCode);
    }

    /**
     * Initialize Push Service.<br>
     * It returns result of registration. (OnCompleteListener)
     * @param context Context
     * @param completion Completion listener.
     */
    public void initialize(final Context context,boolean isStage,boolean isQa, final OnCompleteListener completion) {
        // PackageTools and the preference must be ready before setDebug and the registration
        // manager use them.
        PackageTools.initialize(context);
        preference = new PushPreference(context);

        setDebug();
        // create default notification channel
        createNotificationChannel(context);

        // The "push_host" setting, when set, points registration at another host (a stand-in on
        // this machine in tests and tries).
        String host = preference.getStringValueByKeyWithDefValue("push_host", PushServiceConfig.getHost(isStage));
        RegistrationConfig config;
        try {
            config = new RegistrationConfig(PushServiceConfig.getCredentials(), host, PushServiceConfig.getPlatform(isQa));
        } catch (IllegalArgumentException e) {
            // Credentials that can't be read are a failed registration (result 2), as any other.
            Log.w(TAG, "Push credentials unreadable: " + e.getMessage());
            if (completion != null) {
                completion.onComplete(2);
            }
            return;
        }
        Log.i(TAG, "Host(" + (isStage ? "dev": "prod") + ")= " + host + ", Env(" +(isQa ? "qa" : "prod")+ ")= " + PushServiceConfig.getPlatform(isQa));
        pushClient = new RegistrationManager(context, config);
        // Set before registration starts so the manager can call getPRCAttributeValues during the
        // request.
        pushClient.handler = this;

        RegistrationCallback callback = new RegistrationCallback() {
            @Override
            public void onComplete(RegistrationResult regResult) {
                if (regResult == RegistrationResult.SUCCESS) {
                    Log.i(TAG, "Push RegisterRequest success. Token=" + pushClient.getRegistrationId());
                    Bundle bundle = new Bundle();
                    FirebaseAnalytics.getInstance(context).logEvent(
                            "register_push_token", bundle);
                    LogAdapter.verbose(TAG, "FA event: register_push_token");
                } else {
                    FirebaseCrashlytics.getInstance().setCustomKey("pushDeviceRegisterResult", String.valueOf(regResult));
                    FirebaseCrashlytics.getInstance().recordException(new Exception("Push register request failed."));
                    Log.i(TAG, "Push RegisterRequest failed. result=" + regResult);
                }

                if (completion != null) {
                    // Listener receives 0 on success and 2 on any other result.
                    completion.onComplete((regResult == RegistrationResult.SUCCESS ? 0 : 2));
                }
            }
        };
        // Register in the client's coroutine scope.
        RegisterCoroutine registerCoroutine = new RegisterCoroutine(pushClient, callback, null);
        // Registration is asynchronous; initialize returns before the callback runs.
        BuildersKt.launch(pushClient.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, registerCoroutine);
    }

    private void createNotificationChannel(final Context context) {
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final NotificationChannel channel = new NotificationChannel
                ("notification_channel_push",
                        context.getString(R.string.STR_NOTIFICATION_CHANNEL_PUSH),
                        NotificationManager.IMPORTANCE_DEFAULT);

        // Re-creating a channel with the same id is harmless, so calling initialize repeatedly is
        // fine.
        nm.createNotificationChannel(channel);
    }

    /**
     * Builds the attribute values sent to the push server.
     * @return JSON object holding the device id, or null on a JSON error.
     */
    @Override
    public JSONObject getPRCAttributeValues() {
        PackageTools.getVersionName();
        // Built by string concatenation, so a device id containing quotes would make parsing fail
        // and return null.
        String attrJsonVal = "{\"device_id\" : \"" + AppNetworkPreferencesIf.getInstance().getDeviceID() + "\"}";
        LogAdapter.debug(TAG, "attrJsonVal:" + attrJsonVal);
        try {
            return new JSONObject(attrJsonVal);
        } catch (JSONException e) {
            LogAdapter.debug(TAG, "JSONException : " + e.toString());
            return null;
        }
    }

    /**
     * Enable/Disable Debug mode.
     * @return If in debug mode, true. Else false.
     */
    public boolean setDebug() {
        if (PackageTools.isDebuggable()) {
            // Debug Mode.
            final Logger logger = new Logger("Reader:");
            LogFactory.initialize(logger, logger);
            Log.initialize(logger);
            Log.i(TAG, "Debug Mode ON");
            return true;
        } else {
            LogFactory.initialize(null, null);
            Log.initialize(null);
            return false;
        }
    }

    /**
     * If Google API is unsuitable, show Error Dialog.
     * @param activity Activity.
     * @param cancelListener Cancel Listener. (On dialog is cancelled.)
     */
    public void showErrorDialog(final Activity activity, final DialogInterface.OnCancelListener cancelListener) {
        // 0 means no pending error; after showing the dialog the code is set to 0 so it is not
        // shown again.
        if (playServicesErrorCode != 0 && GoogleApiAvailability.getInstance().isUserResolvableError(playServicesErrorCode)) {
            final int requestCode = 1;
            final Dialog dialog = GoogleApiAvailability.getInstance().getErrorDialog(
                    activity, playServicesErrorCode, requestCode, cancelListener);
            dialog.show();
            // Error has been shown on Dialog.
            playServicesErrorCode = 0;

        }
    }

    /**
     * Enable/Disable PushService.
     * @param enable Enable/Disable.
     */
    public void enablePush(final boolean enable) {
        // Does nothing, and saves nothing, before initialize has run.
        if (pushClient == null || preference == null) {
            return;
        }

        String token = pushClient.getRegistrationId();
        Log.v(TAG, "Enable push : " + enable + ", Token=" + token);

        if (enable) {
            // Only registers when there is no token yet, and only unregisters when one exists, so
            // repeated calls send no duplicate requests.
            if (token == null) {
                // register with no token
                RegistrationCallback callback = new RegistrationCallback() {
                    @Override
                    public void onComplete(RegistrationResult regResult) {
                        if (regResult == RegistrationResult.SUCCESS) {
                            Log.i(TAG, "RegisterRequest success. Token=" + pushClient.getRegistrationId());
                        } else {
                            FirebaseCrashlytics.getInstance().setCustomKey("pushDeviceRegisterResult", String.valueOf(regResult));
                            FirebaseCrashlytics.getInstance().recordException(new Exception("Push register request failed."));
                            Log.i(TAG, "RegisterRequest failed. result=" + regResult);
                        }
                    }
                };
                BuildersKt.launch(pushClient.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new RegisterCoroutine(pushClient, callback, null));
            }
        } else {
            if (token != null) {
                // unregister with token
                RegistrationCallback callback = new RegistrationCallback() {
                    @Override
                    public void onComplete(RegistrationResult regResult) {
                        if (regResult == RegistrationResult.SUCCESS) {
                            Log.i(TAG, "UnregisterRequest success. Token=" + pushClient.getRegistrationId());
                        } else {
                            FirebaseCrashlytics.getInstance().setCustomKey("pushDeviceRegisterResult", String.valueOf(regResult));
                            FirebaseCrashlytics.getInstance().recordException(new Exception("Push unregister request failed."));
                            Log.i(TAG, "UnregisterRequest failed. result=" + regResult);
                        }
                    }
                };
                BuildersKt.launch(pushClient.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new UnregisterCoroutine(pushClient, callback, null));
            }
        }

        // Save settings.
        preference.setBooleanValue("push_enabled", enable);
    }

    /**
     * Set Status of Push LED of this application.
     * @param enable Enable/Disable.
     */
    public void enablePushLight(final boolean enable) {
        // Save settings.
        if (preference != null) {
           preference.setBooleanValue("push_light", enable);
        }
    }

    /**
     * Set Status of Push is sound of this application.
     * @param enable Enable/Disable.
     */
    public void enablePushSound(final boolean enable) {
        // Save settings.
        if (preference != null) {
            preference.setBooleanValue("push_sound", enable);
        }
    }

    /**
     * The token argument is only logged; the update coroutine reads its state from pushClient.
     */
    public void updateToken(String token) {
        Log.i(TAG, "updateToken is called. Token=" + token);
        // Ignored before initialize, since there is no client to send through.
        if (pushClient != null) {
            RegistrationCallback callback = new RegistrationCallback() {
                @Override
                public void onComplete(RegistrationResult regResult) {
                    if (regResult == RegistrationResult.SUCCESS) {
                        Log.i(TAG, "UpdateToken success. Token=" + pushClient.getRegistrationId());
                    } else {
                        FirebaseCrashlytics.getInstance().setCustomKey("pushDeviceRegisterResult", String.valueOf(regResult));
                        FirebaseCrashlytics.getInstance().recordException(new Exception("Push token update failed."));
                        Log.i(TAG, "UpdateToken failed. result=" + regResult);
                    }
                }
            };
            BuildersKt.launch(pushClient.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new UpdateTokenCoroutine(pushClient, callback, null));
        }
    }

    /**
     * Returns PushService is initialized or not.
     * @return initialized or not.
     */
    public boolean isInitialized() {
        return (preference != null);
    }

    /**
     * Returns whether push is enabled in the saved settings.
     * @return true if enabled; false if not initialized.
     */
    public boolean isPushEnabled() {
        if (preference != null) {
            // Defaults to enabled when the setting was never saved.
            return preference.getBooleanValueByKeyWithDefValue("push_enabled", true);
        } else {
            return false;
        }
    }

    /**
     * Returns whether the push light is enabled in the saved settings.
     * @return true if enabled; false if not initialized.
     */
    public boolean isPushLightEnabled() {
        if (preference != null) {
            return preference.getBooleanValueByKey("push_light");
        } else {
             return false;
        }
    }

    /**
     * Returns whether the push sound is enabled in the saved settings.
     * @return true if enabled; false if not initialized.
     */
    public boolean isPushSoundEnabled() {
        if (preference != null) {
            return preference.getBooleanValueByKey("push_sound");
        } else {
            return false;
        }
    }

    /**
     * Check pushEnabled via system setting.
     * @return true if pushEnabled.
     */
    public  boolean isPushEnabledOnSystem(final Context context, final String channelId) {
        // Stays true when no channel id is given or the channel does not exist, so only app-level
        // notifications decide.
        boolean ret = true;

        final NotificationManagerCompat nm = NotificationManagerCompat.from(context);
        final boolean notificationsEnabled = nm.areNotificationsEnabled();

        // check push enabled for this application.
        if (!notificationsEnabled) {
            return false;
        }

        // check push enabled for this application's channel.
        if (!TextUtils.isEmpty(channelId)) {
            final NotificationChannelCompat channel = nm.getNotificationChannelCompat(channelId);

            if (channel != null) {
                // A channel the user has set to no importance counts as disabled even if app
                // notifications are on.
                ret = (channel.getImportance() != NotificationManager.IMPORTANCE_NONE);
            }
        }

        return ret;
    }

}

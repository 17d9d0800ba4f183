/*
 * Runs as a WorkManager job that, for a logged-in user, asks the reader store web API for
 * notifications issued after the last fetch date. When no fetch date is stored, it uses a point 31
 * days back. Any non-empty response sets the forceNotificationFetch preference. The response is
 * then parsed, and if push is enabled and its "result" array has entries, one fixed-id
 * notification is posted that opens the router activity and an analytics event is logged. The job
 * reports success whatever the outcome.
 */
package com.draratro.drbd.mobile.reader.librarycode.common;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.graphics.drawable.IconCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.library.NotificationFetcher;
import notification.NotificationBuilder2;
import app.resources.DebugLogger;
import app.resources.DrawableIds;
import app.resources.ResourceIds;



import com.google.firebase.analytics.FirebaseAnalytics;
import com.draratro.drbd.java.net.URIEncoder;
import com.draratro.drbd.java.net.http.HTTPResponse;
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.reader.AppModule.AppPreferencesIf;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.pushservice.persistence.PushPreference;
import com.draratro.drbd.reader.webapi.ReaderStoreWebApiFactory;
import com.draratro.drbd.reader.webif.IReaderStoreWebApi;

import java.util.Date;

import org.json.JSONObject;

public class RSNotifyCheckWorker extends Worker {
    private static final String TAG = "RSNotifyCheckWorker";

    public RSNotifyCheckWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        // When logged out nothing is fetched, yet the job still reports success.
        if (ClientConfigMgr.loggedIn()) {
            fetchRSNotify();
        }
        // Success is returned even when the fetch or notification fails, so failures are never
        // retried by WorkManager.
        return Result.success();
    }

    private void fetchRSNotify() {
        IReaderStoreWebApi webApiTrigger = ReaderStoreWebApiFactory.createInstance();
        // A stored value of 0, the default, means no earlier fetch date is known.
        long lastNotificationFetchDate = AppPreferencesIf.getInstance().getLongValue("lastNotificationFetchDate", 0);
        String httpCommand = "";
        if (lastNotificationFetchDate == 0) {
            // 2678400000 ms is 31 × 86,400,000 ms, i.e. 31 days subtracted from the current time.
            lastNotificationFetchDate = new Date(new Date().getTime() - 2678400000L).getTime();  // 31 days ago
        }
        String lastNotificationFetchDateStr = NotificationFetcher.formatIsoDate(lastNotificationFetchDate);

        // The formatted date is URI-encoded so it can sit inside the "after=" query parameter.
        String query = "after=" + URIEncoder.encode(lastNotificationFetchDateStr);
        DebugLogger.log("query: ", query, TAG);
        String payload = "";
        HTTPResponse resp = webApiTrigger.callWebApi(9, httpCommand, query, 500, 1, "GET", payload);
        String responseContent = "";
        // A null response leaves responseContent empty, which skips the notification step below.
        if (resp != null) {
            try {
                LogAdapter.verbose(TAG, "HTTP Response Status Code: " + resp.getStatusCode());
                responseContent = resp.getContentStr();
                int contentLength = resp.getContentLength();
                LogAdapter.verbose(TAG, "HTTP Response Body : " + responseContent);
                LogAdapter.verbose(TAG, "HTTP Response Body Length: " + contentLength);
            } catch (Exception e) {
                LogAdapter.error(TAG, "processRSNotification", e);
            }
        }
        String responseText = String.valueOf(responseContent);
        if (!TextUtils.isEmpty(responseText)) {
            // This flag is set for any non-empty body, even when it holds no results or push is
            // disabled.
            AppPreferencesIf.getInstance().setBoolValue("forceNotificationFetch", true);
            sendRSNotify(getApplicationContext(), responseText);
        }

    }

    private void sendRSNotify(Context context, String response) {
        // Push notifications are only shown when the user's push_enabled preference is true;
        // otherwise the response is ignored.
        if (new PushPreference(context).getBooleanValueByKey("push_enabled")) {
            try {
                JSONObject json = new JSONObject(response);
                // Only a non-empty "result" array triggers a notification, e.g. {"result":[]}
                // shows nothing. Malformed JSON throws and is logged by the catch below.
                if (json.has("result") && json.getJSONArray("result").length() > 0) {
                    LogAdapter.verbose(TAG, "sendRSNotify: new Reader Store notifications are found.");
                    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (manager != null) {
                        // The intentFrom extra tells the router activity that this worker launched
                        // it.
                        Intent openIntent = new Intent().setClassName(context.getPackageName(), "com.draratro.drbd.mobile.reader.librarycode" + ".activities.RouterActivity").putExtra("intentFrom", "RSNotifyCheckWorker").addFlags(268435456);
                        PendingIntent open = PendingIntent.getActivity(context, 0, openIntent, 201326592);
                        NotificationBuilder2 nb = new NotificationBuilder2(context, "notification_channel_push");
                        nb.contentTitle = NotificationBuilder2.fromHtml(context.getResources().getString(ResourceIds.STR_FSNOTIFY_CHECK_EXIST_TITLE));
                        nb.contentText = NotificationBuilder2.fromHtml(context.getResources().getString(ResourceIds.STR_FSNOTIFY_CHECK_EXIST_MSG));
                        nb.setFlag(16, true);
                        nb.contentIntent = open;
                        nb.notification.icon = DrawableIds.ic_stat_notify_app;
                        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), DrawableIds.ic_reader_app);
                        IconCompat largeIcon;
                        // decodeResource returns null when the drawable cannot be decoded, so the
                        // notification is then built without a large icon.
                        if (bitmap == null) {
                            largeIcon = null;
                        } else {
                            // icon of bitmap type
                            largeIcon = IconCompat.createWithBitmap(bitmap);
                        }
                        nb.largeIcon = largeIcon;
                        // The fixed id 20001 makes each new notification replace the previous one
                        // instead of stacking.
                        manager.notify(20001, nb.build());
                        // The analytics event is logged only after the notification has been
                        // posted.
                        FirebaseAnalytics.getInstance(context).logEvent("show_rschk_notification", new Bundle());
                        LogAdapter.verbose(TAG, "FA event: show_rschk_notification");
                    }
                }

            } catch (Exception e) {
                LogAdapter.error(TAG, "sendRSNotify", e);
            }
        } else {
            LogAdapter.verbose(TAG, "sendRSNotify: skip process because push notification is disabled");
        }
    }

}

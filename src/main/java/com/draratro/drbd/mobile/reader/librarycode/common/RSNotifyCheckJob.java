/*
 * Runs as a scheduled job that asks the reader store web API for notifications newer than a stored
 * fetch time, but only for a logged-in user, and posts one system notification when any are found.
 * onStartJob starts an AsyncTask whose background step builds the query and performs the GET. Its
 * main-thread step marks the job finished, checks the push setting, parses the JSON reply and, if
 * the result array is non-empty, shows the notification and logs an analytics event. The handler
 * built in onCreate answers message 1 by checking the local notification database.
 */
package com.draratro.drbd.mobile.reader.librarycode.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.core.app.NotificationCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.draratro.drbd.java.net.URIEncoder;
import com.draratro.drbd.java.net.http.HTTPResponse;
import com.draratro.drbd.mobile.reader.librarycode.R;
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.db.NotificationDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.util.DateUtil;
import com.draratro.drbd.reader.AppModule.AppPreferencesIf;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.pushservice.persistence.PushPreference;
import com.draratro.drbd.reader.webapi.ReaderStoreWebApiFactory;
import com.draratro.drbd.reader.webif.IReaderStoreWebApi;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class RSNotifyCheckJob extends JobService {

    // Class variables ******************************************************

    // We use the simple class name as logging tag
    private static final String logTag = RSNotifyCheckJob.class.getSimpleName();

    /**
     * Created in onCreate with the no-argument constructor, so it is bound to the looper of the
     * thread that creates the service, and its messages are handled there.
     */
    Handler handler = null;

    @Override
    public void onCreate() {
        super.onCreate();
        //
        // Init the handler
        createHandler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The job scheduler binds to this service rather than starting it, so this only matters if
        // something starts it directly; with START_NOT_STICKY the system then does not recreate it
        // after the process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        LogAdapter.verbose(logTag, "onStartJob()");
        if (ClientConfigMgr.loggedIn()) {
            // start fetch task 
            RSNotifyFetchTask task = new RSNotifyFetchTask();
            // Passing a JobParameters array to the raw varargs execute hands that array over as
            // is, which is why doInBackground can cast params back to JobParameters[].
            task.execute(new JobParameters[]{jobParameters});
            return true;
        }
        // Returning true keeps the job open until jobFinished() is called from the task; when not
        // logged in no task runs, so the job is reported as done right away.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false tells the scheduler not to reschedule the job when it stops it early;
        // the running fetch task is not cancelled here.
        return false;
    }

    // Private **************************************************************
    private void createHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                LogAdapter.verbose(logTag, "handleMessage() msg: " + msg);
                switch (msg.what) {
                    // check for new notifications
                    case 1:
                        // Message 1 only checks the local database and logs the outcome; it posts
                        // nothing.
                        if (NotificationDbOperation.getInstance().hasNewNotifications("")) {
                            LogAdapter.verbose(logTag, "New Notification");
                        }
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    private class RSNotifyFetchTask extends AsyncTask {

        /**
         * When true, the query ignores the stored fetch time and uses the 31-day window instead.
         */
        private boolean fetchAll = false;
        private IReaderStoreWebApi webApi;
        /**
         * Set by fetchNotifications on the background thread and read by handleResult on the main
         * thread; AsyncTask runs onPostExecute after doInBackground returns, so the value is set
         * by then.
         */
        protected JobParameters jobParameters;

        RSNotifyFetchTask() {
        }

        protected Object doInBackground(Object[] params) {
            return fetchNotifications((JobParameters[]) params);
        }

        protected void onPostExecute(Object param) {
            handleResult((String) param);
        }

        protected String fetchNotifications(JobParameters... jobParams) {
            LogAdapter.verbose(logTag, "doInBackground(): check if Reader Store notifications are available");
            String httpResponseContentStr = "";
            // Zero, the default when the preference is missing, means no earlier fetch time is
            // known.
            long lastRSNotifyFetchTime = AppPreferencesIf.getInstance().getLongValue("lastNotificationFetchDate", 0L);

            // retrieve new contents from store
            webApi = ReaderStoreWebApiFactory.createInstance();
            if (lastRSNotifyFetchTime == 0 || fetchAll) {
                // go back 31 days
                lastRSNotifyFetchTime = new Date().getTime() - 2678400000L;
            }
            //
            // build the query
            String query = "";
            // The time is formatted in UTC, so the request does not depend on the device's time
            // zone.
            String timestamp = DateUtil.formatTimestamp(lastRSNotifyFetchTime, "UTC");
            // query is still empty here, so the separator is skipped and the result is only the
            // after parameter.
            if (!query.isEmpty()) {
                query += "&";
            }
            query += "after=" + URIEncoder.encode(timestamp);
            LogAdapter.verbose(logTag, "query: " + query);

            // A null response leaves the content as the empty string, which handleResult treats as
            // no new notifications.
            HTTPResponse response = webApi.callWebApi(9, "", query, 500, 1, "GET", "");
            if (response != null) {
                try {
                    int httpRespStatusCode = response.getStatusCode();
                    LogAdapter.verbose(logTag, "HTTP Response Status Code: " + httpRespStatusCode);
                    // fetch the response
                    httpResponseContentStr = response.getContentStr();
                    int httpRespContentLen = response.getContentLength();
                    LogAdapter.verbose(logTag, "HTTP Response Body : " + httpResponseContentStr);
                    LogAdapter.verbose(logTag, "HTTP Response Body Length: " + httpRespContentLen);

                } catch (Exception e) {
                    // Failures while reading the response are only logged; whatever body was read
                    // before the failure is still returned.
                    LogAdapter.error(logTag, "processRSNotification", e);
                }
            }
            jobParameters = jobParams[0];
            // If getContentStr returned null, String.valueOf would turn it into the text null,
            // which is non-empty, so handleResult would try to parse it and log the JSON error.
            return String.valueOf(httpResponseContentStr);
        }

        protected void handleResult(String result) {
            LogAdapter.verbose(logTag, "onPostExecute()");
            // The job is reported finished before the result is processed, with false so the
            // scheduler does not reschedule it, whatever happens below.
            jobFinished(jobParameters, false);

            if (result != null && !result.isEmpty()) {
                Context context = getApplicationContext();
                // initialize PushPreference
                PushPreference pushPref = new PushPreference(context);
                // When push_enabled is false, the fetched result is dropped and no notification is
                // posted.
                boolean isPushNotificationEnabled = pushPref.getBooleanValueByKey("push_enabled");
                if (isPushNotificationEnabled == false)
                {
                    LogAdapter.verbose(logTag, "onPostExecute: skip process because push notification is disabled");
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result);
                    // Only a top-level result array with at least one element triggers the
                    // notification; its entries are not read, so one notification covers any
                    // number of new items.
                    if (json.has("result")) {
                        JSONArray data_array = json.getJSONArray("result");
                        if (data_array.length() > 0) {
                            LogAdapter.verbose(logTag, "onPostExecute: new Reader Store notifications are found.");

                            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            if (notificationManager != null) {
                                // The activity is addressed by class name inside this app's
                                // package, and the intentFrom extra marks the launch as coming
                                // from this job.
                                Intent intent = new Intent().setClassName(context.getPackageName(), "com.draratro.drbd.mobile.reader.librarycode.activities.RouterActivity");
                                intent.putExtra("intentFrom", "RSNotifyCheckJob");
                                // NEW_TASK is needed because the activity is started from a
                                // service context, not from an activity.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent
                                // and updates its extras on each run.
                                PendingIntent pendingNotificationIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                                // The notification_channel_push channel must already exist for the
                                // notification to show on Android 8 and later.
                                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "notification_channel_push");
                                builder.setContentTitle(context.getResources().getString(R.string.STR_FSNOTIFY_CHECK_EXIST_TITLE));
                                builder.setContentText(context.getResources().getString(R.string.STR_FSNOTIFY_CHECK_EXIST_MSG));
                                builder.setAutoCancel(true);
                                builder.setContentIntent(pendingNotificationIntent);
                                builder.setSmallIcon(R.drawable.ic_stat_notify_app);
                                Notification notification = builder.build();
                                // The fixed id 20001 makes each new notification replace the
                                // previous one instead of adding another.
                                notificationManager.notify(20001, notification);

                                // Send FA event to analytics
                                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
                                final Bundle params = new Bundle();
                                // The analytics event is logged only when the notification was
                                // posted, and it carries no parameters.
                                firebaseAnalytics.logEvent("show_rschk_notification", params);
                                LogAdapter.verbose(logTag, "FA event: show_rschk_notification");
                            }
                        }
                    }
                } catch (Exception e) {
                    // A body that is not valid JSON, or a result value that is not an array, ends
                    // here and no notification is posted.
                    LogAdapter.error(logTag, "onPostExecute", e);
                }
            } else {
                LogAdapter.verbose(logTag, "onPostExecute: no new Reader Store notifications are found.");
            }
        }
    }
}

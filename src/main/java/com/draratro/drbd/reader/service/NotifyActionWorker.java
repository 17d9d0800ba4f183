/*
 * Handles notification actions as WorkManager work. buildRequest packs an action, a URI string and
 * a file path into input Data. doWork reads them back, takes the notification id from the query of
 * a notificationid URI and dispatches on the action: OPEN_BOOK starts the book's VIEW intent;
 * CANCEL_DOWNLOAD asks a running ReaderService to cancel, or else removes the notification;
 * CLOSE_DOWNLOAD_NOTIFICATION removes the notification. An action without a non-empty id does
 * nothing, and every branch returns success.
 */
package com.draratro.drbd.reader.service;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.serviceif.ReaderServiceBinding;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;


public class NotifyActionWorker extends Worker {

    public final Context context;

    public NotifyActionWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    /**
     * The three keys must match those doWork reads. No constraints are set, so the work can run as
     * soon as it is enqueued.
     */
    public static OneTimeWorkRequest buildRequest(String action, String uri, String filepath) {
        Map<String, Object> newWorkKeyValues = new LinkedHashMap<>();

        newWorkKeyValues.put("ParamAction", action);
        newWorkKeyValues.put("ParamUri", uri);
        newWorkKeyValues.put("ParamFilePath", filepath);

        Data workData = new Data.Builder().putAll(newWorkKeyValues).build();

        return new OneTimeWorkRequest.Builder(NotifyActionWorker.class).setInputData(workData).build();
    }

    /** The Router's VIEW intent for a downloaded book's file. */
    static Intent openBookIntent(Context context, String filepath) {
        Intent intentOpenBook = new Intent(Intent.ACTION_VIEW);
        intentOpenBook.setClassName(context.getPackageName(), "com.draratro.drbd.mobile.reader.librarycode.activities.RouterActivity");
        // The path is appended unencoded: /sdcard/b.epub gives file:/sdcard/b.epub, and an empty
        // path gives just file:.
        intentOpenBook.setData(Uri.parse("file:" + filepath));
        intentOpenBook.putExtra("packageName", context.getPackageName());
        // NEW_TASK is needed because the intent can be started from a non-activity context such as
        // this worker's.
        intentOpenBook.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intentOpenBook;
    }

    @Override
    public Result doWork() {
        String action = getInputData().getString("ParamAction");
        String uri = getInputData().getString("ParamUri");
        String filepath = getInputData().getString("ParamFilePath");

        // A missing action ends the work as success, so it is neither run further nor retried.
        if (action == null) {
            return Result.success();
        }
        LogAdapter.verbose("NotifyActionWorker", "action" + "=\"" + action + "\"");

        // Uri.parse throws NullPointerException on a null string, so a request built with a null
        // uri fails here.
        Uri mUri = Uri.parse(uri);

        String notificationId = null;


        if (mUri != null) {
            String mScheme = mUri.getScheme();

            if (mScheme != null && mScheme.equals("notificationid")) {
                notificationId = mUri.getQuery();

                LogAdapter.verbose("NotifyActionWorker", "CUSTOM_PROGRESS_NOTIFICATION" + " scheme: [" + mScheme + "]" +
                        ", notificationid: [" + notificationId + "]");
            }
        }
        if (action.equals("OPEN_BOOK")) {


            Context tContext = this.context;

            if (notificationId != null && notificationId.length() > 0) {

                // A null path becomes empty, which makes the data URI just file:.
                if (filepath == null) filepath = "";

                LogAdapter.debug("NotifyActionWorker", "OPEN_BOOK notificationid: [" + notificationId + "]" + ", filepath=\"" + filepath + "\"");


                tContext.startActivity(openBookIntent(context, filepath));


            }
        } else if (action.equals("CANCEL_DOWNLOAD")) {

            if (notificationId != null && notificationId.length() > 0) {

                LogAdapter.verbose("NotifyActionWorker", "CANCEL_DOWNLOAD - notificationid: [" + notificationId + "]");

                // A non-numeric query makes parseInt throw NumberFormatException, which fails the
                // work.
                int notificationIdInt = Integer.parseInt(notificationId);

                boolean isServiceRunning = false;

                Context tContext = this.context;

                ActivityManager manager2 = (ActivityManager) tContext.getSystemService(Context.ACTIVITY_SERVICE);

                if (manager2 != null) {
                    // Integer.MAX_VALUE asks for every entry the call will return; from Android 8
                    // this list holds only the caller's own services.
                    List<RunningServiceInfo> services = manager2.getRunningServices(Integer.MAX_VALUE);

                    for (RunningServiceInfo serviceInfo : services) {
                        LogAdapter.verbose("NotifyActionWorker", "CANCEL_DOWNLOAD - serviceInfo.service.getClassName(): [" + serviceInfo.service.getClassName() + "]");
                        // Matches by fully qualified class name, and the break stops the scan at
                        // the first match.
                        if (ReaderService.class.getName().equals(serviceInfo.service.getClassName())) {
                            LogAdapter.verbose("NotifyActionWorker", "CANCEL_DOWNLOAD -  ReaderService (" + ReaderService.class.getName() + ") is running");
                            isServiceRunning = true;

                            HashMap<String, String> newdata = new HashMap<>();
                            // The id goes back through int, so a query of 007 is sent as 7.
                            newdata.put("notificationId", String.valueOf(notificationIdInt));

                            // ask the running service to cancel the download
                            ReaderServiceBinding binding = ReaderServiceBinding.getInstance();
                            binding.requestService(23, newdata);

                            break;
                        }
                    }
                }

                // With no ReaderService found, no download can be cancelled through it, so only
                // the notification is removed by id.
                if (!isServiceRunning) {
                    NotificationManager notificationManager = (NotificationManager) tContext.getSystemService(Context.NOTIFICATION_SERVICE);

                    if (notificationManager != null) {
                        notificationManager.cancel(notificationIdInt);
                    }
                    LogAdapter.debug("NotifyActionWorker", "CANCEL_DOWNLOAD - just remove notification");
                }

            }
        } else if (action.equals("CLOSE_DOWNLOAD_NOTIFICATION")) {

            if (notificationId != null && notificationId.length() > 0) {

                LogAdapter.verbose("NotifyActionWorker", "CLOSE_DOWNLOAD_NOTIFICATION notificationid: [" + notificationId + "]");

                int notificationIdInt = Integer.parseInt(notificationId);
                Context tContext = this.context;

                NotificationManager notificationManager = (NotificationManager) tContext.getSystemService(Context.NOTIFICATION_SERVICE);

                if (notificationManager != null) {
                    // Cancelling an id with no posted notification has no effect.
                    notificationManager.cancel(notificationIdInt);
                }
            }
        }

        // Success is also returned for an unknown action, so no path here asks WorkManager to
        // retry.
        return Result.success();
    }
}

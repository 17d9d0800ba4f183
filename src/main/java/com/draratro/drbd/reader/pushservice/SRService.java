/*
 * Receives Firebase Cloud Messaging pushes, checks their data payload, shows a system notification
 * and records each accepted push through a content provider. onMessageReceived first runs
 * bailReceivedData, and only a true result leads on. With no image URL it calls sendNotification
 * directly. Otherwise SendNotificationBuilder downloads up to two images on a worker thread and
 * posts showNotification back to the main looper. Both notification paths take IDs from the static
 * counter and read sound and light defaults from PushPreference. Token refreshes are passed to
 * PushService and logged as an analytics event.
 */
package com.draratro.drbd.reader.pushservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.draratro.drbd.android.content.pm.PackageTools;
import com.draratro.drbd.java.util.StringUtil;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.android.util.ReaderFileSystem;
import com.draratro.drbd.reader.pushservice.db.NotificationDbContentDescriptor;
import com.draratro.drbd.reader.pushservice.persistence.PushPreference;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * push notification service class
 */
public class SRService extends FirebaseMessagingService {
    private static final String TAG = "SRService";

    /**
     * Next notification ID. getNotificationId cycles it through 100–149, so a later push reuses an
     * ID and replaces the older notification that had it. It is shared by both notification paths.
     */
    private static int notificationIdCounter = 100;

    /**
     * One shared instance, used to format the current time and to parse that text back in
     * addNotificationToDb. The pattern has only seconds precision and a numeric zone offset, and
     * it uses the device's default locale.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // A null message is ignored without initialising anything.
        if (message == null) {
            return;
        }

        // Initialize package tools (only when push is received)
        PackageTools.initialize(this);

        PushService.getInstance().setDebug();

        // We can evaluate data payload for foreground, background, killed app
        // data payload (key value pair) will be parsed as PushService message.
        Map<String, String> data = message.getData();
        // A true result means the payload passed every filter. The call also stores the uid for
        // duplicate detection, so it must run exactly once per message.
        boolean bail = bailReceivedData(data);
        if (bail) {
            // A missing inApp key defaults to true. Boolean.valueOf is true only for "true" in any
            // case, so a value such as "yes" gives false.
            String inAppStr = data.get("inApp");
            boolean inApp;
            if (inAppStr != null) {
                inApp = Boolean.valueOf(inAppStr);
            } else {
                inApp = true;
            }
            String img1 = data.get("image_url");
            String img2 = data.get("image_url_2");
            String urlString = data.get("url");
            // With neither image URL set, a plain text notification is posted at once and no
            // network access is needed.
            if(TextUtils.isEmpty(img1) && TextUtils.isEmpty(img2)) {
                // The whole URL string becomes the encoded path of an otherwise empty Uri, so it
                // is carried through without re-encoding.
                sendNotification(data.get("title"), data.get("desc"), new Uri.Builder().encodedPath(urlString).build(), inApp);
            } else {
                new SendNotificationBuilder(getApplicationContext())
                .setTitle(data.get("title"))
                .setMessage(data.get("desc"))
                .setImageUri(img1)
                .setImageUri2(img2)
                .setUri(new Uri.Builder().encodedPath(urlString).build())
                .setInApp(inApp)
                .sendAsync();
            }
            // The database row is written on both paths, before the asynchronous image download
            // has finished.
            addNotificationToDb(data);

            // The analytics event is logged only while the system allows notifications on the push
            // channel. The URL is passed through checkAndOmitFAParamValue before it becomes the
            // event parameter.
            if(PushService.getInstance().isPushEnabledOnSystem(this, "notification_channel_push")){
                // Notification FA event
                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
                Bundle params = new Bundle();
                params.putString("url", StringUtil.checkAndOmitFAParamValue(urlString));
                firebaseAnalytics.logEvent("show_push_notification", params);
                LogAdapter.verbose(TAG, "FA event: show_push_notification (url=" + urlString + ")");
            }
        }

    }

    /**
     * Called when the FCM token is refreshed.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token");

        // If you want to send messages to this application instance or
        // manage this apps subscriptions on the server side, send the
        // FCM registration token to your app server.
        PushService.getInstance().updateToken(token);

        // FCM token update event
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // The token update event carries no parameters.
        firebaseAnalytics.logEvent("update_push_token", new Bundle());
        LogAdapter.verbose(TAG, "FA event: update_push_token");
    }

    /**
     * Returns the current time as text in the shared pattern, or an empty string if formatting
     * throws.
     */
    private String getParsedDate() {
        try {
            String createdTime = dateFormat.format(new Date());
            return createdTime;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Builds one row of type PUSH_NOTIFICATION from the payload and inserts it through the content
     * resolver. Any failure, including a parse error, skips the whole insert and only prints the
     * stack trace.
     */
    private void addNotificationToDb(Map<String, String> dataPayload) {
        try {
            String time = getParsedDate();
            Uri uri = NotificationDbContentDescriptor.getURI();
            ContentValues contentValues = new ContentValues();
            contentValues.put("customerActivityId", dataPayload.get("uid"));
            contentValues.put("tabCd", "general");
            contentValues.put("categoryNm", getResources().getString(R.string.STR_INFORMATION));
            contentValues.put("categoryColor", "#ffffff");
            // Title and description are joined with a newline. A missing key shows up as the text
            // "null".
            contentValues.put("message", dataPayload.get("title") + "\n" + dataPayload.get("desc"));
            contentValues.put("linkTarget", dataPayload.get("url"));
            contentValues.put("aid", "");
            // The formatted time is parsed back to epoch milliseconds, which drops the sub-second
            // part, so a time ending in .750 seconds is stored ending in .000. An empty string
            // from getParsedDate makes parse throw, and the row is then not inserted.
            contentValues.put("customerNewsInsertTm", dateFormat.parse(time).getTime());
            contentValues.put("eventEndTm", 0L);
            contentValues.put("notificationType", "PUSH_NOTIFICATION");

            getContentResolver().insert(uri, contentValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the push should be shown: push is enabled, the uid is new, the
     * version is at most 1, the type is campaign, the title, desc and url are all non-empty, and
     * the debug flag fits the build.
     */
    private boolean bailReceivedData(Map<String, String> data) {
        if (data == null) {
            return false;
        }

        String uid = data.get("uid");
        String version = data.get("version");
        String type = data.get("type");
        String title = data.get("title");
        String desc = data.get("desc");
        String url = data.get("url");
        String inApp = data.get("inApp");
        String debug = data.get("debug");

        // Every known key, missing ones included, goes into a CRLF-separated dump for the log and
        // the optional debug file.
        String dump = "uid=" + uid + "\r\nversion=" + version + "\r\ntype=" + type + "\r\ntitle=" + title +
                "\r\ndesc=" + desc + "\r\nurl=" + url + "\r\ninApp=" + inApp + "\r\ndebug=" + debug +
                "\r\nimage_url=" + data.get("image_url") + "\r\nimage_url_2=" + data.get("image_url_2") + "\r\n";

        Log.d(TAG, "Received Push message, bailing message...");
        Log.d(TAG, "------------------------------");
        Log.d(TAG, dump);
        Log.d(TAG, "------------------------------");

        // The payload is written to a file only while debug logging is enabled.
        if (LogAdapter.debugEnabled) {
            debugDumpPushIntoAFile(dump);
        }

        // Bail message
        try {
            // Check if push is enabled
            PushPreference pushPreference = new PushPreference(this);
            boolean pushEnabled = pushPreference.getBooleanValueByKey("push_enabled");

            if(!pushEnabled) {
                Log.w(TAG, "Push notification is disabled");
                // If the push_enabled preference is off, every push is rejected.
                return false;
            }

            // Prevent for receiving same message twice or more
            if (uid != null) {
                // Only the last accepted uid is remembered, compared without regard to case. For
                // the uid sequence A, B, A the third message is shown again, because the stored
                // value is then B.
                String prev_uid = pushPreference.getStringValueByKey("push_msguid");
                if (prev_uid != null && prev_uid.equalsIgnoreCase(uid)) {
                    Log.w(TAG, "Same message is already received. Hence skip this.");
                    return false;
                } else {
                    // The uid is saved before the later filters run, so a message that fails one
                    // of them still counts as already received. A message without a uid skips the
                    // check.
                    pushPreference.setStringValue("push_msguid", uid);
                }
            }

            // Filter specific version
            if (version != null && Integer.valueOf(version) > 1) {
                // Reached for a version above 1, such as "2". A non-numeric version makes
                // Integer.valueOf throw, and the catch below turns that into a rejection.
                Log.w(TAG, "Unknown version message");
                return false;
            }

            // Filter specific type
            if (type != null && !type.equals("campaign")) {
                // When a type is present it must equal "campaign" exactly, with the same case.
                Log.w(TAG, "Unknown type");
                return false;
            }

            // Prevent title, desc, urls are empty
            if (TextUtils.isEmpty(title) || TextUtils.isEmpty(desc) || TextUtils.isEmpty(url)) {
                Log.w(TAG, "message is empty, title: "+title+", desc: "+desc+", "+url);
                // The title, desc and url are all required; a null or empty value in any of them
                // rejects the push.
                return false;
            }

            // If debug flag is true, still accept if app is built on Debug signature
            if (debug != null) {
                // A push with debug set to "true" is shown only on a debuggable build. A value of
                // "false", or any other text, passes.
                if (Boolean.valueOf(debug) && !PackageTools.isDebuggable()) {
                    Log.v(TAG, "Ignored");
                    return false;
                }
            }
        } catch (Exception e) {
            // Any exception thrown while filtering rejects the message.
            return false;
        }
        return true;
    }

    private void debugDumpPushIntoAFile(String str) {
        LogAdapter.debug(TAG, "debugDumpPushIntoAFile()");

        FileOutputStream fos;

        try {
            String dumpFile = ReaderFileSystem.getSdCardPath(this) + "/push_notification.xml";
            // The thread ID and the epoch milliseconds are appended to the file name so that each
            // dump gets its own file on the SD card path.
            dumpFile += "." + Thread.currentThread().getId() + "." + new Date().getTime();
            File file = new File(dumpFile);

            fos = new FileOutputStream(file);
            // The string is encoded with the platform default charset.
            byte bytes[] = str.getBytes();
            fos.write(bytes);
            fos.close();
        } catch (Exception e) {
            LogAdapter.error(TAG, "exception : ", e);
        }
    }

    /**
     * Returns the current value and then advances it. Example: with the counter at 148 it returns
     * 148 and moves to 149. The next call returns 149 and wraps the counter to 100.
     */
    private int getNotificationId() {
        int ret = notificationIdCounter;
        if (notificationIdCounter < 149) {
            ++notificationIdCounter;
        } else {
            notificationIdCounter = 100;
        }
        return ret;
    }

    /**
     * Builds the NotificationCompat defaults bitmask from the push_sound and push_light
     * preferences. With both off the result is 0, so the notification gets no default sound or
     * lights.
     */
    private int getDefaultSetting() {
        int ret = 0;
        PushPreference pushPreference = new PushPreference(this);
        if (pushPreference.getBooleanValueByKey("push_sound")) {
            ret |= Notification.DEFAULT_SOUND;
        }
        if (pushPreference.getBooleanValueByKey("push_light")) {
            ret |= Notification.DEFAULT_LIGHTS;
        }
        return ret;
    }

    private void sendNotification(String messageTitle, String messageBody, Uri targetUri, boolean inApp) {
        // The logged counter value is the ID that getNotificationId will hand out for this
        // notification.
        Log.d(TAG, "sendNotification mId :" + notificationIdCounter);

        int defaults = getDefaultSetting();

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // An explicit intent to RouterActivity in this package. The push URL travels as the intent
        // data, and the inApp flag as an extra.
        Intent browerIntent = new Intent("com.draratro.drbd.reader.BROWSER", targetUri);
        browerIntent.setClassName(getPackageName(), "com.draratro.drbd.mobile.reader.librarycode.activities.RouterActivity");
        browerIntent.putExtra("com.draratro.drbd.reader.INAPP", inApp);
        // Every push uses request code 0, so a PendingIntent whose intent matches in action, data
        // and component is reused. FLAG_UPDATE_CURRENT then replaces its extras with the new inApp
        // value.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, browerIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "notification_channel_push")
                .setSmallIcon(R.drawable.ic_stat_notify_app)
                .setContentTitle(messageTitle)
                .setTicker(messageTitle)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setDefaults(defaults);

        notificationBuilder.setContentIntent(contentIntent);
        notificationManager.notify(getNotificationId(), notificationBuilder.build());
    }

    /**
     * Builds a notification with downloaded images and shows it.
     */
    private class SendNotificationBuilder {
        /**
         * The fields are filled by the setters on the calling thread. image and image2 are written
         * by the worker thread and read on the main thread in showNotification.
         */
        private Context context;
        private String title;
        private String imageUrl;
        private String imageUrl2;
        private Uri uri;
        private boolean inApp;
        private String message;
        private Bitmap image = null;
        private Bitmap image2 = null;

        public SendNotificationBuilder(Context context) {
            this.context = context;
        }

        public SendNotificationBuilder setImageUri(String imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public SendNotificationBuilder setImageUri2(String imageUrl2) {
            this.imageUrl2 = imageUrl2;
            return this;
        }

        public SendNotificationBuilder setInApp(boolean inApp) {
            this.inApp = inApp;
            return this;
        }

        public SendNotificationBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public SendNotificationBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public SendNotificationBuilder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        /**
         * Each call creates its own single-thread executor and submits one download task to it.
         */
        void sendAsync() {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(new SendNotificationTaskRunnable());
        }

        private class SendNotificationTaskRunnable implements Runnable {
            /**
             * The handler is bound to the main looper, so the posted runnable runs
             * showNotification on the UI thread.
             */
            Handler handler = new Handler(Looper.getMainLooper());

            @Override
            public void run() {
                // If the download throws IOException the image stays null and the notification is
                // still shown without it. decodeStream also returns null for data it cannot
                // decode.
                if (!TextUtils.isEmpty(imageUrl)) {
                    try {
                        URL myFileUrl = new URL(imageUrl);
                        HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
                        conn.setDoInput(true);
                        conn.connect();

                        InputStream is = conn.getInputStream();

                        image = BitmapFactory.decodeStream(is);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (!TextUtils.isEmpty(imageUrl2)) {
                    try {
                        URL myFileUrl = new URL(imageUrl2);
                        HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
                        conn.setDoInput(true);
                        conn.connect();

                        InputStream is = conn.getInputStream();

                        image2 = BitmapFactory.decodeStream(is);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // The post happens even when both downloads fail, so a text-only notification
                // still appears.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showNotification();
                    }
                });
            }

        }

        /**
         * Matches sendNotification except for the optional images and the PendingIntent flag.
         */
        void showNotification() {
            int defaults = getDefaultSetting();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent browerIntent = new Intent("com.draratro.drbd.reader.BROWSER");
            browerIntent.setData(uri);
            browerIntent.setClassName(getPackageName(), "com.draratro.drbd.mobile.reader.librarycode.activities.RouterActivity");
            browerIntent.putExtra("com.draratro.drbd.reader.INAPP", inApp);

            // PendingIntent must be immutable.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, browerIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
            // Because of FLAG_CANCEL_CURRENT on the line above, an earlier matching PendingIntent
            // is cancelled rather than updated. An older notification with the same URL then no
            // longer opens anything when tapped.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "notification_channel_push")
                    .setSmallIcon(R.drawable.ic_stat_notify_app)
                    .setContentTitle(title)
                    .setTicker(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setDefaults(defaults);

            // support image
            if (image != null) {
                // The first image becomes the collapsed large icon.
                notificationBuilder.setLargeIcon(image);
            }

            // Fall back to the first image for the big picture
            if (image2 == null) {
                // Example: with only image_url loaded, that image serves as both the large icon
                // and the big picture. With only image_url_2 loaded, it becomes the big picture
                // and there is no large icon.
                image2 = image;
            }
            if (image2 != null) {
                // Passing null to bigLargeIcon hides the large icon while the notification is
                // expanded, leaving only the big picture.
                NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle()
                        .bigPicture(image2)
                        .bigLargeIcon((Bitmap) null);
                notificationBuilder.setStyle(style);
            }

            notificationBuilder.setContentIntent(contentIntent);
            // Shares the ID counter with sendNotification, so image and plain notifications wrap
            // through the same 100–149 range.
            notificationManager.notify(getNotificationId(), notificationBuilder.build());
        }

    }
}

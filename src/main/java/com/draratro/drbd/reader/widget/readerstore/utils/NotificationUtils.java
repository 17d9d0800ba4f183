package com.draratro.drbd.reader.widget.readerstore.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.draratro.drbd.java.util.logging.Log;
import com.draratro.drbd.reader.widget.readerstore.R;

/**
 * NotificationUtil for showing notifications with widget ids for easier distinction.
 */
public class NotificationUtils {


    /**
     * Marks that the channel was created. It is only read and written under the class lock in
     * initialize.
     */
    public static boolean channelCreated;

    private static void createNotificationChannel(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel channel = new NotificationChannel(
                "notification_channel_app", context.getString(R.string.STR_NOTIFICATION_CHANNEL_APP), NotificationManager.IMPORTANCE_DEFAULT);

        nm.createNotificationChannel(channel);
    }

    /**
     * Creates the notification channel once per process. Notifications posted on
     * "notification_channel_app" need this channel to exist.
     */
    public static void initialize(Context context) {
        synchronized (NotificationUtils.class) {
            if (!channelCreated) {
                Log.d("NotificationUtils", "initialize()");
                createNotificationChannel(context);
                channelCreated = true;
            }

        }
    }

    /**
     * Every notification takes the next id, starting at 1001, so earlier notifications stay
     * instead of being replaced. This counter is not guarded by a lock.
     */
    public static int nextNotificationId = 1001;

    /**
     * Convenience method for testing, to show a message in a notification.
     * Clicking the notification opens NotificationClickActivity.
     *
     * @param context
     *        context to use for the notification.
     * @param nTitle
     *        Title of the notification for the user
     * @param curr
     *        Current state of the phone at the time when the notification was created
     * @param next
     *        State that is next for the banner
     * @param nextAlarm
     *        time for the next alarm
     */
    public static void showNotification(Context context, String nTitle, String text, String curr, String next, String nextAlarm) {

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(context, NotificationClickActivity.class);
        // These extra keys differ from the ones NotificationClickActivity reads, so the activity
        // shows its defaults for this notification.
        resultIntent.putExtra("Notification_Title", nTitle);
        resultIntent.putExtra("Current_State", curr);
        resultIntent.putExtra("Next_State", next);
        resultIntent.putExtra("Next_Update_Time", nextAlarm);


        // setData with each intent to make it unique, else other notifications will just change the 'extras'
        // the data attached to the intent needs to be unique for each notification clicked, or the other
        // extras would be replaced by the bundle data from the last attached intent data.
        resultIntent.setData(Uri.parse(resultIntent.toUri(Intent.URI_INTENT_SCHEME)));

        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 is shared by all notifications. They stay apart only through the unique
        // data URI set above.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_IMMUTABLE);


        Notification.Builder builder = new Notification.Builder(context, "notification_channel_app")
        .setSmallIcon(R.drawable.ic_stat_notify_widget)
        .setContentTitle(nTitle)
        .setTicker(nTitle)
        .setContentText(text)
        .setAutoCancel(true);

        builder.setContentIntent(pendingIntent);

        nm.notify(nextNotificationId++, builder.build());
    }

    /**
     * Convenience method for testing, to show a message in a notification.
     * Clicking the notification opens NotificationClickActivity.
     *
     * @param context
     *        context to use for the notification.
     */
    public static void showNotification(Context context, int appWidgetId, String entryState, String entryTime, String updateType, String exitState, String exitTime) {

        // The title takes the form "Widget <id>:<entry state>(<update type>)" and the text
        // "NxtState:<exit state>@<exit time>". The extras below also combine each state with its
        // time.
        String nTitle = "Widget " + appWidgetId + ":" + entryState + "(" + updateType + ")";
        String text = "NxtState:" + exitState + "@" + exitTime;

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(context, NotificationClickActivity.class);

        String convEntryStr = entryState + "@" + entryTime;
        String currEntryStr = exitState + "@" + exitTime;

        resultIntent.putExtra("Widget_ID", appWidgetId);
        resultIntent.putExtra("Entry_State", convEntryStr);
        resultIntent.putExtra("Banner_Update_Type", updateType);
        resultIntent.putExtra("Exit_State", currEntryStr);

        // setData with each intent to make it unique, else other notifications will just change the 'extras'
        // the data attached to the intent needs to be unique for each notification clicked, or the other
        // extras would be replaced by the bundle data from the last attached intent data.
        resultIntent.setData(Uri.parse(resultIntent.toUri(Intent.URI_INTENT_SCHEME)));

        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_IMMUTABLE);


        Notification.Builder builder = new Notification.Builder(context, "notification_channel_app")
        .setSmallIcon(R.drawable.ic_stat_notify_widget)
        .setContentTitle(nTitle)
        .setTicker(nTitle)
        .setContentText(text)
        .setAutoCancel(true);

        builder.setContentIntent(pendingIntent);

        nm.notify(nextNotificationId++, builder.build());
    }
}

package com.draratro.drbd.android.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

/**
 * Builds the app's plain notifications on its "notification_channel_app" channel.
 */
public class NotificationBuilder {

    /**
     * A notification that shows the text as ticker and body under the title, opens the intent
     * when tapped and goes away then.
     */
    public static Notification createStandardNotification(Context context, int icon, String text, String title,
            PendingIntent contentIntent) {
        // On Android 8.0 and later the system shows this only if a channel with this id has been
        // created. setWhen stamps the time of building, not the time of the event.
        return new NotificationCompat.Builder(context, "notification_channel_app")
                .setSmallIcon(icon)
                .setTicker(text)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .build();
    }
}

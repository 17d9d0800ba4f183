package com.draratro.drbd.epubreader2.media2;

import android.support.v4.media.session.MediaSessionCompat;

import androidx.core.app.NotificationCompat;

/**
 * Gives the sound service the notification it shows while it plays in the foreground.
 */
public interface INotificationHelper {
    /**
     * A notification and the id the service shows it under.
     */
    interface IServiceNotification {
        NotificationCompat.Builder builder();

        /**
         * The id the notification is shown under while the service is in the foreground. Android
         * does not accept 0 for a foreground notification.
         */
        int serviceId();
    }

    IServiceNotification getNotification(String channelId, MediaSessionCompat session, boolean showPlayerControls);
}

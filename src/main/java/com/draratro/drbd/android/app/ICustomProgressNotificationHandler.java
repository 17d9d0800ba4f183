package com.draratro.drbd.android.app;

import android.app.Notification;

/**
 * Makes and updates the notification ProgressNotificationManager shows for one task.
 */
public interface ICustomProgressNotificationHandler {

    /**
     * Called when a task's notification is first shown; notificationId is also its system
     * notification id.
     */
    Notification createCustomProgressNotification(int notificationId, String title, String msg, int progress);

    void updateCustomProgressNotification(Notification notification, int notificationId, String title, String msg, int progress);

    void finishCustomProgressNotification(Notification notification, int notificationId, String title, String msg, String filepath);
}

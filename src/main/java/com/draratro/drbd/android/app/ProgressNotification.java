package com.draratro.drbd.android.app;

import android.app.Notification;

/**
 * One progress notification: its id, the task it stands for (payload) and, once shown, the
 * notification itself.
 */
public class ProgressNotification {

    public final int id;
    public final Object payload;
    /**
     * Null until the task is first shown, updated or finished through ProgressNotificationManager.
     */
    public Notification notification;

    public ProgressNotification(int id, Object payload) {
        this.id = id;
        this.payload = payload;
    }

    @Override
    public String toString() {
        return "ProgressNotification[" + id + ", " + payload + "]";
    }
}

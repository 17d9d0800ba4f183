package com.draratro.drbd.android.app;

import android.app.Notification;
import android.app.NotificationManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the progress notifications of running tasks (downloads) by id: the handler builds and
 * updates each one, the system NotificationManager shows it.
 */
public class ProgressNotificationManager {

    private final ICustomProgressNotificationHandler handler;
    private final NotificationManager notificationManager;
    private final Map<Integer, ProgressNotification> notifications = new HashMap<Integer, ProgressNotification>();
    /**
     * Ids start at 1 and only grow. Each id is also the system notification id, so each task gets
     * a notification of its own.
     */
    private int nextId = 1;

    public ProgressNotificationManager(ICustomProgressNotificationHandler handler, NotificationManager notificationManager) {
        this.handler = handler;
        this.notificationManager = notificationManager;
    }

    /** Registers a notification for the task and returns its id; nothing is shown yet. */
    public synchronized int createProgressNotification(Object payload) {
        int id = nextId++;
        notifications.put(id, new ProgressNotification(id, payload));
        return id;
    }

    public synchronized ProgressNotification getProgressNotification(int id) {
        return notifications.get(id);
    }

    public synchronized void showProgressNotification(int id, String title, String msg, int progress) {
        ProgressNotification pn = notifications.get(id);
        // Unknown or already finished ids are ignored.
        if (pn == null) {
            return;
        }
        // Each call builds a fresh notification and replaces any earlier one for this id.
        pn.notification = handler.createCustomProgressNotification(id, title, msg, progress);
        notify(pn);
    }

    public synchronized void updateProgressNotification(int id, String title, String msg, int progress) {
        ProgressNotification pn = notifications.get(id);
        if (pn == null) {
            return;
        }
        // An update before any show builds the notification instead, so callers may skip show.
        if (pn.notification == null) {
            pn.notification = handler.createCustomProgressNotification(id, title, msg, progress);
        } else {
            handler.updateCustomProgressNotification(pn.notification, id, title, msg, progress);
        }
        notify(pn);
    }

    /** Shows the task's last state; the entry is dropped, the notification stays until dismissed. */
    public synchronized void finishProgressNotification(int id, String title, String msg, String filepath) {
        // Removed first, so later updates or finishes for this id do nothing.
        ProgressNotification pn = notifications.remove(id);
        if (pn == null) {
            return;
        }
        if (pn.notification == null) {
            // Never shown before, so it is built at 100 to give the finish handler a notification
            // to change.
            pn.notification = handler.createCustomProgressNotification(id, title, msg, 100);
        }
        handler.finishCustomProgressNotification(pn.notification, id, title, msg, filepath);
        notify(pn);
    }

    public synchronized void removeProgressNotification(int id) {
        notifications.remove(id);
        if (notificationManager != null) {
            // Cancelled even when the id is unknown or finished, so this also clears a finished
            // task's notification.
            notificationManager.cancel(id);
        }
    }

    public synchronized void cleanupProgressNotifications() {
        // Only tasks still registered are cancelled; finished ones stay shown.
        for (Integer id : notifications.keySet()) {
            if (notificationManager != null) {
                notificationManager.cancel(id);
            }
        }
        notifications.clear();
    }

    private void notify(ProgressNotification pn) {
        Notification n = pn.notification;
        // With no NotificationManager the entries are still kept, but nothing is shown.
        if (notificationManager != null && n != null) {
            notificationManager.notify(pn.id, n);
        }
    }
}

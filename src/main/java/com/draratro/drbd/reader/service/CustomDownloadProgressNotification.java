package com.draratro.drbd.reader.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.draratro.drbd.android.app.ICustomProgressNotificationHandler;
import com.draratro.drbd.reader.android.util.LogAdapter;

import notification.NotificationBuilder2;
import notification.NotificationStyle;

import app.resources.DrawableIds;
import app.resources.ViewIds;
import app.resources.LayoutIds;

/**
 * Builds and updates a progress notification whose cancel button is routed to
 * NotifyActionReceiver, with the notification id carried in the data URI query; a tap on a
 * finished download opens its book.
 */
public class CustomDownloadProgressNotification<T extends Context> implements ICustomProgressNotificationHandler {

    /**
     * Class the create-time content intent targets; its simple name is the host of every
     * notificationid URI built here.
     */
    public final Class serviceClass;
    public final Context context;

    /**
     * Binding both parameters to T makes the context an instance of the same type as serviceClass.
     */
    public CustomDownloadProgressNotification(Class<T> serviceClass, T context) {

        this.serviceClass = serviceClass;
        this.context = context;
    }

    @Override
    public Notification createCustomProgressNotification(int notificationId, String title, String msg, int progress) {
        String logMsg = "createCustomProgressNotification()\n" +
                " notf_id : " + notificationId + "\n" +
                " title : " + title + "\n" +
                " text : " + msg + "\n" +
                " progress: " + progress;
        LogAdapter.verbose("CustomDownloadProgressNotification", logMsg);

        NotificationBuilder2 builder = new NotificationBuilder2(context, "notification_channel_app");

        RemoteViews contentView = new RemoteViews(context.getPackageName(), LayoutIds.custom_progress_notification);

        // A null or empty title becomes one space, so neither the title view nor contentTitle gets
        // null or empty text.
        if (title == null || title.length() < 1) title = " ";

        int title_id = ViewIds.title;
        contentView.setTextViewText(title_id, title);

        int msg_id = ViewIds.text;
        contentView.setTextViewText(msg_id, msg);

        int progress_id = ViewIds.progress;
        // Max is fixed at 100, so progress is a percentage; a value of 42 shows the bar 42% full,
        // and false keeps it determinate.
        contentView.setProgressBar(progress_id, 100, progress, false);

        Intent notificationIntent = new Intent("CANCEL_DOWNLOAD");

        Context tContext = context.getApplicationContext();
        notificationIntent.setClass(tContext, serviceClass);
        notificationIntent.setData(Uri.parse("notificationid" + "://" + serviceClass.getSimpleName() + ""
                + "?" + notificationId));

        // for closing notification
        Intent intentCancel = new Intent(context, NotifyActionReceiver.class);
        intentCancel.setAction("CANCEL_DOWNLOAD");
        intentCancel.setData(Uri.parse("notificationid" + "://" + serviceClass.getSimpleName() + ""
                + "?" + notificationId));

        // FLAG_IMMUTABLE keeps the receiver from altering the intent and is required when
        // targeting Android 12 or later.
        PendingIntent pIntentCancel = PendingIntent.getBroadcast(context, 0,
                intentCancel, PendingIntent.FLAG_IMMUTABLE);
        int cancel_id = ViewIds.cancel;
        contentView.setOnClickPendingIntent(cancel_id, pIntentCancel);

        int priority = Notification.PRIORITY_HIGH;

        builder.notification.icon = DrawableIds.ic_stat_notify_app;
        builder.setStyle(new NotificationStyle());
        builder.contentView = contentView;
        builder.priority = priority;
        builder.setFlag(8, true);
        builder.setFlag(2, true);


        // add intent
        PendingIntent pIntent = PendingIntent.getActivity(context,
                0 /* no requestCode */,
                notificationIntent,
                PendingIntent.FLAG_IMMUTABLE);

        builder.contentIntent = pIntent;
        builder.contentTitle = NotificationBuilder2.limitCharSequenceLength(title);

        // Swiping the notification away sends the same CANCEL_DOWNLOAD broadcast as the cancel
        // button.
        builder.notification.deleteIntent = pIntentCancel;

        Notification notification = builder.build();

        return notification;
    }

    @Override
    public void updateCustomProgressNotification(Notification notification, int notificationId, String title, String msg, int progress) {
        String logMsg = "updateCustomProgressNotification()\n" +
                " notf_id : " + notificationId + "\n" +
                " title : " + title + "\n" +
                " text : " + msg + "\n" +
                " progress: " + progress;
        LogAdapter.verbose("CustomDownloadProgressNotification", logMsg);

        // Changes the RemoteViews already held by the notification; the title is only logged, and
        // a null msg becomes empty text.
        RemoteViews contentView = notification.contentView;

        int msg_id = ViewIds.text;
        if (msg == null) msg = "";
        contentView.setTextViewText(msg_id, msg);

        int progress_id = ViewIds.progress;
        contentView.setProgressBar(progress_id, 100, progress, false);
    }

    @Override
    public void finishCustomProgressNotification(Notification notification, int notificationId, String title, String msg, String filepath) {

        String logMsg = "finishCustomProgressNotification()\n" +
                " notf_id : " + notificationId + "\n" +
                " title : " + title + "\n" +
                " text : " + msg + "\n" +
                " filepath: " + filepath;
        LogAdapter.verbose("CustomDownloadProgressNotification", logMsg);

        Intent notificationIntent = new Intent("CLOSE_DOWNLOAD_NOTIFICATION");

        Context tContext = context.getApplicationContext();
        notificationIntent.setClass(tContext, serviceClass);
        notificationIntent.setData(Uri.parse("notificationid" + "://" + serviceClass.getSimpleName() + ""
                + "?" + notificationId));


        // The create-time content intent is replaced on both branches, so tapping a finished
        // notification no longer targets serviceClass.
        if (TextUtils.isEmpty(filepath)) {
            // just use dummy pending intent
            PendingIntent pIntentBlank = PendingIntent.getActivity(context,
                    0,
                    new Intent(),
                    PendingIntent.FLAG_IMMUTABLE);
            notification.contentIntent = pIntentBlank;
        } else {
            // if filepath is not blank
            // open the book from the tap itself: since Android 12 an activity started by a
            // broadcast receiver or worker that a notification tap reached is blocked
            Intent intent = NotifyActionWorker.openBookIntent(context, filepath);

            // FLAG_UPDATE_CURRENT makes a reused PendingIntent pick up this file's data.
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE |
                            PendingIntent.FLAG_UPDATE_CURRENT);

            notification.contentIntent = pIntent;
        }


        RemoteViews contentView = notification.contentView;

        int msg_id = ViewIds.text;
        if (msg == null) msg = "";
        contentView.setTextViewText(msg_id, msg);

        int progress_id = ViewIds.progress;
        // Forces the bar full, 100 of 100, whatever progress was last reported.
        contentView.setProgressBar(progress_id, 100, 100, false);

        // for closing notification
        Intent intentCancel = new Intent(context, NotifyActionReceiver.class);
        // The button now sends CLOSE_DOWNLOAD_NOTIFICATION, which NotifyActionWorker handles by
        // only removing the notification. deleteIntent is left as set in create.
        intentCancel.setAction("CLOSE_DOWNLOAD_NOTIFICATION");
        intentCancel.setData(Uri.parse("notificationid" + "://" + serviceClass.getSimpleName() + ""
                + "?" + notificationId));

        // It has the same request code and data as the create-time cancel intent but a different
        // action, so the two are matched as distinct PendingIntents.
        PendingIntent pIntentCancel = PendingIntent.getBroadcast(context, 0,
                intentCancel, PendingIntent.FLAG_IMMUTABLE);
        int cancel_id = ViewIds.cancel;
        contentView.setOnClickPendingIntent(cancel_id, pIntentCancel);



        // Clears only FLAG_ONGOING_EVENT, so the user can swipe the finished notification away;
        // the mask keeps every other flag.
        notification.flags = notification.flags & ~Notification.FLAG_ONGOING_EVENT;


    }
}

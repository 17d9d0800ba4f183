/*
 * Posts an "update installed" notification when the app's own package has been replaced. onReceive
 * accepts only the MY_PACKAGE_REPLACED action, getUpgradeNotification_forOthers builds the
 * notification, and notify makes sure its channel exists before posting it. Tapping the
 * notification opens RouterActivity, and dismissing it sends a delete_update_notification
 * broadcast to NotificationReceiver. An analytics event is logged each time a notification is
 * built.
 */
package com.draratro.drbd.mobile.reader.librarycode.broadcast;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.draratro.drbd.reader.android.util.LogAdapter;

import notification.NotificationBuilder2;

import app.resources.DrawableIds;
import app.resources.ResourceIds;

public class UpgradeBroadcastReceiver extends BroadcastReceiver {
    /**
     * Targets RouterActivity by class name inside this package and tags the intent with
     * intentFrom=UpgradeBroadcastReceiver. Request code 0 and the given flag values go straight to
     * PendingIntent.getActivity.
     */
    private PendingIntent getLaunchReaderAppPendingIntent(Context context) {
        Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), "com.draratro.drbd.mobile.reader.librarycode.activities.RouterActivity");
        intent.putExtra("intentFrom", "UpgradeBroadcastReceiver");
        intent.addFlags(268435456);
        return PendingIntent.getActivity(context, 0, intent, 201326592);
    }

    /**
     * Builds an explicit broadcast to NotificationReceiver whose action is the given string. Here
     * it serves as the notification's deleteIntent, so dismissing the notification fires that
     * broadcast.
     */
    private PendingIntent getPendingIntentWithBroadcast(Context context, String str) {
        Intent intent = new Intent(context, NotificationReceiver.class);
        intent.setAction(str);
        return PendingIntent.getBroadcast(context, 0, intent, 67108864);
    }

    private String getString(Context context, int i) {
        return context.getResources().getString(i);
    }

    /**
     * Returns null, after logging, when no PendingIntent is available or the description resource
     * resolves to an empty string. Only when both checks pass does it log the
     * show_update_installed_notify event and build the notification, with title and description
     * passed through limitCharSequenceLength.
     */
    private Notification getUpgradeNotification_forOthers(Context context) {
        PendingIntent launchReaderAppPendingIntent = getLaunchReaderAppPendingIntent(context);
        if (launchReaderAppPendingIntent == null) {
            LogAdapter.error("UpgradeBroadcastReceiver", "failed to get PendingIntent!");
            return null;
        } else if (getString(context, ResourceIds.STR_UPDATE_NOTIFY_DESC).isEmpty()) {
            LogAdapter.error("UpgradeBroadcastReceiver", "Description of update notification is empty!");
            return null;
        } else {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            firebaseAnalytics.logEvent("show_update_installed_notify", new Bundle());
            LogAdapter.verbose("UpgradeBroadcastReceiver", "FA event: show_update_installed_notify");
            // This channel id must match the id of the channel that notify creates, so the posted
            // notification finds its channel.
            NotificationBuilder2 notificationBuilder2 = new NotificationBuilder2(context, "notification_channel_app");
            notificationBuilder2.contentTitle = NotificationBuilder2.limitCharSequenceLength(getString(context, ResourceIds.STR_UPDATE_NOTIFY_TITLE));
            notificationBuilder2.contentText = NotificationBuilder2.limitCharSequenceLength(getString(context, ResourceIds.STR_UPDATE_NOTIFY_DESC));
            notificationBuilder2.setFlag(16, true);
            notificationBuilder2.notification.icon = DrawableIds.ic_stat_notify_app;
            notificationBuilder2.contentIntent = launchReaderAppPendingIntent;
            notificationBuilder2.notification.deleteIntent = getPendingIntentWithBroadcast(context, "delete_update_notification");
            return notificationBuilder2.build();
        }
    }

    /**
     * Registers the notification_channel_app channel under its localized name before every post,
     * so the channel exists even the first time. Registering an existing channel again is allowed
     * by the platform. A missing NotificationManager aborts with only a log line.
     */
    private void notify(Context context, int notificationId, Notification notification) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService("notification");
        if (notificationManager == null) {
            LogAdapter.error("UpgradeBroadcastReceiver", "failed to get Notificationmanager!");
            return;
        }
        notificationManager.createNotificationChannel(new NotificationChannel("notification_channel_app", context.getString(ResourceIds.STR_NOTIFICATION_CHANNEL_APP), 2));
        notificationManager.notify(notificationId, notification);
    }

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        LogAdapter.verbose("UpgradeBroadcastReceiver", "onReceive()\n intent : " + intent);
        // Any other action is logged and ignored.
        if (!"android.intent.action.MY_PACKAGE_REPLACED".equals(intent.getAction())) {
            LogAdapter.error("UpgradeBroadcastReceiver", "received unexpected action : " + intent.getAction());
            return;
        }
        Notification notification = getUpgradeNotification_forOthers(context);
        if (notification == null) {
            LogAdapter.error("UpgradeBroadcastReceiver", "failed to get notification!");
        } else {
            // Because the id is fixed at 200, a later upgrade notification replaces one still
            // showing instead of adding a second.
            notify(context, 200, notification);
        }
    }
}

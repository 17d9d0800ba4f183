package com.draratro.drbd.reader.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import testsupport.LibrarySetUp;

/**
 * The finished-download notification's close button: its broadcast reaches NotifyActionReceiver,
 * which hands the work to WorkManager, and NotifyActionWorker removes the notification.
 */
@RunWith(RobolectricTestRunner.class)
public class NotifyActionWorkTest {

    @Test
    public void closeButtonRemovesTheNotificationThroughTheWorker() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // WorkManager must be running before the broadcast, or the receiver has nowhere to hand
        // its work.
        LibrarySetUp.startWorkManager(app);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 7 is the one the close intent names after "?" in its data URI.
        manager.notify(7, new Notification.Builder(app, "downloads").setSmallIcon(android.R.drawable.stat_sys_download_done).build());
        ShadowNotificationManager notifications = shadowOf(manager);
        assertEquals(1, notifications.size());

        // as CustomDownloadProgressNotification builds it for a finished download
        Intent close = new Intent(app, NotifyActionReceiver.class)
                .setAction("CLOSE_DOWNLOAD_NOTIFICATION")
                .setData(Uri.parse("notificationid://ReaderService?7"));
        app.sendBroadcast(close);

        // The worker runs off the main thread, so the loop sleeps in real time, up to 100 × 50 ms,
        // about 5 s, and idles the main looper each round.
        for (int i = 0; i < 100 && notifications.size() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(0, notifications.size());
    }
}

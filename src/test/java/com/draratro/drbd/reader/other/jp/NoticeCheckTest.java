package com.draratro.drbd.reader.other.jp;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.StartStopToken;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkGenerationalId;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The periodic check of the store's notices, from the program's start (a class of its own: WorkManager keeps its first app in a static). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NoticeCheckTest {

  @Test
  public void theNoticeChecksNotificationIsPostedOnAChannelThatExists() throws Exception {
    AppStart.host();
    Application app = RuntimeEnvironment.getApplication();
    new AppStart().run(AppStart.launcherIntent(), 30);
    // signed in (a token the store handed out) with push on, and the store holds a new notice
    AppStart.signIn("token-notices");
    app.getSharedPreferences("com.draratro.drbd.reader.pushservice.PREFS", 0).edit().putBoolean("push_enabled", true).commit();
    // This is the notice the check has to find and post.
    AppStart.store.addListItem("notifications", "{\"customerActivityId\":\"N-1\",\"tabCd\":\"general\",\"message\":\"Store closed on Sunday\"}");

    new AppStart().run(AppStart.launcherIntent(), 12); // the next start schedules the periodic notice check
    // its time comes: the system's job scheduler has WorkManager run it
    WorkInfo check = WorkManager.getInstance(app).getWorkInfosForUniqueWork("RSNotifyCheckWork").get().get(0);
    // Starts the scheduled work by its id and generation, without waiting for its period.
    WorkManagerImpl.getInstance(app).startWork(new StartStopToken(new WorkGenerationalId(check.getId().toString(), check.getGeneration())));
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    // At most six rounds, stopping as soon as notification 20001 is posted.
    for (int i = 0; i < 6 && shadowOf(manager).getNotification(20001) == null; i++) {
      AppStart.settle();
    }
    Notification notice = shadowOf(manager).getNotification(20001);
    assertNotNull("the notice check posted its notification", notice);
    // An unknown channel id gives null here, and a notification on a channel that doesn't exist is
    // not shown.
    assertNotNull("on a channel that exists", manager.getNotificationChannel(notice.getChannelId()));
  }
}

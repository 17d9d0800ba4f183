package com.draratro.drbd.reader.other.jp;

import static org.junit.Assert.assertEquals;

import com.draratro.drbd.mobile.reader.librarycode.activities.HomeActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A new user's first start, as the start command runs it: launcher, EULA, permissions, sign-in choice, Home. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {
  @Test
  public void firstStartEndsOnTheHomeScreen() throws Exception {
    AppStart.host();
    AppStart user = new AppStart();
    assertEquals(HomeActivity.class, user.run(AppStart.launcherIntent(), 30).getClass());
  }
}

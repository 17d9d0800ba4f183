package com.draratro.drbd.reader.other.jp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.draratro.drbd.mobile.reader.librarycode.configdb.Persistance;
import com.draratro.drbd.reader.AppModule.AppPreferencesIf;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The first start runs the Router's first-launch step, so a reading font size the user sets is kept on the next start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FirstLaunchTest {
  @Test
  public void aFontSizeSetOnceIsKeptOnTheNextStart() throws Exception {
    AppStart.host();
    new AppStart().run(AppStart.launcherIntent(), 30);
    // The first start must have cleared the first-run flag, or the next start would run the
    // first-launch step again.
    assertFalse("the first-launch step marked the first run done", Persistance.isFirstRun(RuntimeEnvironment.getApplication()));

    // If the second start ran the first-launch step again, it would overwrite this value, and 140
    // would not be read back.
    AppPreferencesIf.getInstance().setIntValue("fontsize", 140);
    new AppStart().run(AppStart.launcherIntent(), 12);
    assertEquals(140, AppPreferencesIf.getInstance().getIntValue("fontsize", 0));
  }
}

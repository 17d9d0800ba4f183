package app.library;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.draratro.drbd.reader.AppModule.AppPreferencesIf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DebugSettingsChoiceTest {

  private Context context;

  @Before
  public void setUp() {
    context = RuntimeEnvironment.getApplication();
    // Clearing the singleton makes init read the stored file afresh instead of reusing another
    // test's object.
    AppPreferencesIf.instance = null;
    AppPreferencesIf.getInstance().init(context);
  }

  @Test
  public void viewerChoiceIsKeptInTheAppSettingsAcrossStarts() {
    CharSequence[] viewers = {"Default", "Other"};
    AlertDialog dialog = new AlertDialog.Builder(context).create();

    // Index 1 is "Other". The check below expects that index under EpubViewerSelect.
    new EpubViewerSelectListener(context, viewers).onClick(dialog, 1);

    // a new process starts with a new settings object over the same stored file
    AppPreferencesIf.instance = null;
    AppPreferencesIf prefs = AppPreferencesIf.getInstance();
    prefs.init(context);
    // The fallback 0 differs from the chosen 1, so a choice that was never stored fails here.
    assertEquals(1, prefs.getIntValue("EpubViewerSelect", 0));
  }
}

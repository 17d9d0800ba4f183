package com.draratro.drbd.epubreader2.griffin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.draratro.drbd.epubreader2.EpubSetting;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Applying a setting: the book's setting goes to the viewer with a request id, and the viewer's
 * report that it is applied comes back through the parser under that id.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingRequestTest {

  @Test
  public void settingGoesOutWithItsRequestIdAndTheCompletionComesBackUnderIt() throws Exception {
    EpubSetting setting = EpubSetting.newInstance(null, "/books/a.epub");
    setting.setFontRatio(150);
    setting.setBackground(2);

    JSONObject sent = setting.getSettingObject(7);
    assertEquals(7, sent.getInt("requestId"));
    // A font ratio of 150 goes out as 1.5.
    assertEquals(1.5, sent.getDouble("fontSize"), 1e-6);
    assertEquals(2, sent.getInt("background"));
    String script = GriffinScript.setSettings(sent);
    assertTrue(script, script.contains("\"requestId\":7"));

    // A one-element array lets the lambda write the id. -1 stands for "no completion seen".
    final int[] completed = {-1};
    IGriffinParser parser = GriffinParser.newInstance();
    parser.add(GriffinOnCompleteSetting.newInstance(requestId -> completed[0] = requestId));

    // The result is the URI-encoded JSON that was sent. The parser decodes it and hands its
    // requestId to the registered handler.
    assertTrue(parser.parse(RuntimeEnvironment.getApplication(),
        "griffin-notification://onCompleteSetting?result=" + Uri.encode(sent.toString())));
    assertEquals(7, completed[0]);

    // parse returns false when no handler is registered for the authority.
    assertFalse("an authority nobody registered is not handled",
        parser.parse(RuntimeEnvironment.getApplication(), "griffin-notification://somethingElse?result={}"));
  }
}

package com.draratro.drbd.reader.other.jp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import androidx.appcompat.widget.Toolbar;
import java.net.URLEncoder;
import java.util.List;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import testsupport.EpubZip;

/** A book handed in by another app opens on the reading screen; its Settings item shows the panel's controls on screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReadingScreenTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void settingsPanelShowsItsControlsOverThePage() throws Exception {
    AppStart.host();
    Activity reader = new AppStart().run(AppStart.viewIntent(EpubZip.writeBook(tmp.newFile("a.epub"), "A Plain Book", false)), 30);
    // no video plays: the player view stays out of the way of the page and the volume keys
    assertFalse(reader.findViewById(ViewIds.video_view).isShown());
    assertTrue(reader.findViewById(ViewIds.reading_view).isShown());

    // what the engine's page script reports once the book is laid out (Robolectric runs no JavaScript)
    pageScript(reader, "bookInfo", new JSONObject().put("title", "A Plain Book"));
    pageScript(reader, "finishPageNumCalc", new JSONObject().put("totalPageCounts", 2));
    pageScript(reader, "pageChanged", new JSONObject().put("isThisInitialInfo", true).put("viewType", 1)
        .put("isFirstPage", true).put("isLastPage", false).put("lowerPageNumber", 1).put("higherPageNumber", 1)
        .put("lowerPageCfi", "epubcfi(/6/2!/4/2/1:0)").put("higherPageCfi", "epubcfi(/6/2!/4/2/1:0)")
        .put("currentViewRange", new JSONObject().put("startIndex", 1).put("endIndex", 1)).put("errorCode", 0));

    ((Toolbar) reader.findViewById(ViewIds.toolBar)).getMenu().performIdentifierAction(ResourceIds.STR_SETTINGS, 0);
    AppStart.settle();
    List<String> seen = ShelfSetUp.seen(reader);
    assertTrue("the panel's controls are on screen: " + seen, seen.containsAll(List.of(
        "Smaller", "Larger", "Page background", "Page turn by volume keys", "Use system brightness")));
  }

  static void pageScript(Activity reader, String authority, JSONObject result) throws Exception {
    WebView page = AppStartTest.webView(reader.getWindow().getDecorView());
    Object bridge = shadowOf(page).getJavascriptInterface("xWalkEventAcceptor");
    bridge.getClass().getMethod("setResult", String.class).invoke(bridge,
        "griffin-notification://" + authority + "?result=" + URLEncoder.encode(result.toString(), "UTF-8"));
    AppStart.settle();
  }
}

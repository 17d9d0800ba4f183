package com.draratro.drbd.reader.other.jp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import com.draratro.drbd.epubreader2.IReaderApplication;
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.SettingsFragment;
import com.draratro.drbd.mobile.reader.librarycode.activities.ReaderKitActivity;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import testsupport.EpubZip;

/** The reading screen of a book handed in by another app: its settings panel and the local server of its content. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ReadingScreenTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  Activity openBook() throws Exception {
    AppStart.host();
    BookOpenRoutesTest.newProcess();
    Activity shown = new AppStart().run(AppStart.viewIntent(EpubZip.writeBook(tmp.newFile("plain.epub"), "A Plain Book", false)), 30);
    assertEquals(ReaderKitActivity.class, shown.getClass());
    return shown;
  }

  @Test
  public void settingsPanelShowsItsControlsOverThePageAndBackClosesIt() throws Exception {
    Activity reader = openBook();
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
    FragmentManager fragments = ((FragmentActivity) reader).getSupportFragmentManager();
    assertTrue(fragments.findFragmentById(ViewIds.settingsFragment) instanceof SettingsFragment);

    reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    AppStart.settle();
    assertFalse(fragments.findFragmentById(ViewIds.settingsFragment) instanceof SettingsFragment);
    assertFalse(reader.isFinishing());
  }

  @Test
  public void theLocalServerServesTheOpenBook() throws Exception {
    Activity reader = openBook();
    IReaderApplication app = (IReaderApplication) reader.getApplication();
    assertTrue(app.getResourceProvider().isStarted());
    Uri viewer = Uri.parse(shadowOf(AppStartTest.webView(reader.getWindow().getDecorView())).getLastLoadedUrl());
    HttpURLConnection chapter = (HttpURLConnection) new URL(app.getResourceProvider().getLocalHostPrefix()
        + viewer.getQueryParameter("epub") + "/OEBPS/c1.xhtml").openConnection();
    chapter.setConnectTimeout(5000);
    chapter.setReadTimeout(5000);
    assertEquals(200, chapter.getResponseCode());
    try (InputStream in = chapter.getInputStream()) {
      assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Hello, reader."));
    }
  }

  static void pageScript(Activity reader, String authority, JSONObject result) throws Exception {
    WebView page = AppStartTest.webView(reader.getWindow().getDecorView());
    Object bridge = shadowOf(page).getJavascriptInterface("xWalkEventAcceptor");
    bridge.getClass().getMethod("setResult", String.class).invoke(bridge,
        "griffin-notification://" + authority + "?result=" + URLEncoder.encode(result.toString(), "UTF-8"));
    AppStart.settle();
  }
}

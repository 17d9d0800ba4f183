/*
 * Drives the reader screen that opens for a book file sent by a view intent, under Robolectric
 * with no JavaScript engine. Each test writes a small EPUB into a temporary folder, starts the app
 * on it and checks that the reader activity comes up. tapSettings feeds page-script events through
 * pageScript, which calls the web view's registered bridge object, so the toolbar appears and its
 * Settings button can be tapped. Other tests close the screen through the instrumentation's pause,
 * stop and destroy calls, then inspect what outlives it: the saved font size, the library's
 * observers, or the local content server.
 */
package com.draratro.drbd.reader.other.jp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.test.platform.app.InstrumentationRegistry;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import com.draratro.drbd.epubreader2.IReaderApplication;
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.SettingsFragment;
import com.draratro.drbd.mobile.reader.librarycode.activities.ReaderKitActivity;
import com.draratro.drbd.mobile.reader.librarycode.dblistener.DbListener;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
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
  /**
   * JUnit creates a fresh folder before each test and deletes it afterwards, so each test's
   * plain.epub is a new file.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * AppStart.host() runs before the book is written and opened; the title written here is the one
   * the page-script events in tapSettings report.
   */
  Activity openBook() throws Exception {
    AppStart.host();
    return open(EpubZip.writeBook(tmp.newFile("plain.epub"), "A Plain Book", false));
  }

  /**
   * Fails the test unless the first activity shown for the view intent is the reader activity
   * itself; tests that reopen the same file call this directly.
   */
  static Activity open(File book) throws Exception {
    BookOpenRoutesTest.newProcess();
    Activity shown = new AppStart().run(AppStart.viewIntent(book), 30);
    assertEquals(ReaderKitActivity.class, shown.getClass());
    return shown;
  }

  /** The book laid out, a tap on the page shows the toolbar; then a finger's tap (down, up) on its Settings button. */
  static void tapSettings(Activity reader) throws Exception {
    // what the engine's page script reports once the book is laid out (Robolectric runs no JavaScript)
    pageScript(reader, "bookInfo", new JSONObject().put("title", "A Plain Book"));
    pageScript(reader, "finishPageNumCalc", new JSONObject().put("totalPageCounts", 2));
    pageScript(reader, "pageChanged", new JSONObject().put("isThisInitialInfo", true).put("viewType", 1)
        .put("isFirstPage", true).put("isLastPage", false).put("lowerPageNumber", 1).put("higherPageNumber", 1)
        .put("currentViewRange", new JSONObject().put("startIndex", 1).put("endIndex", 1)).put("errorCode", 0));
    // This tap, sent after the layout events above, is what brings up the toolbar that the loop
    // below searches.
    pageScript(reader, "overlayAreaTapped", new JSONObject());
    ViewGroup toolbar = reader.findViewById(ViewIds.toolBar);
    Rect button = new Rect();
    // Looks in the toolbar's action menu for the item view whose id is the Settings string id; if
    // several match the last one wins, and if none does the rect stays empty and the tap lands at
    // (0, 0).
    for (int i = 0; i < toolbar.getChildCount(); i++) {
      if (toolbar.getChildAt(i) instanceof ActionMenuView) {
        ActionMenuView menu = (ActionMenuView) toolbar.getChildAt(i);
        for (int j = 0; j < menu.getChildCount(); j++) {
          if (menu.getChildAt(j) instanceof ActionMenuItemView
              && ((ActionMenuItemView) menu.getChildAt(j)).getItemData().getItemId() == ResourceIds.STR_SETTINGS) {
            menu.getChildAt(j).getGlobalVisibleRect(button);
          }
        }
      }
    }
    // A down at t and an up 60 ms later at the same global point make one tap at the button's
    // centre; settle then runs what the click posted.
    long t = SystemClock.uptimeMillis();
    reader.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, button.exactCenterX(), button.exactCenterY(), 0));
    reader.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, button.exactCenterX(), button.exactCenterY(), 0));
    AppStart.settle();
  }

  @Test
  public void settingsPanelShowsItsControlsOverThePageAndBackClosesIt() throws Exception {
    Activity reader = openBook();
    // no video plays: the player view stays out of the way of the page and the volume keys
    assertFalse(reader.findViewById(ViewIds.video_view).isShown());
    assertTrue(reader.findViewById(ViewIds.reading_view).isShown());

    tapSettings(reader);
    // All five labels must be on screen; the failure message lists what was seen.
    List<String> seen = ShelfSetUp.seen(reader);
    assertTrue("the panel's controls are on screen: " + seen, seen.containsAll(List.of(
        "Smaller", "Larger", "Page background", "Page turn by volume keys", "Use system brightness")));
    FragmentManager fragments = ((FragmentActivity) reader).getSupportFragmentManager();
    assertTrue(fragments.findFragmentById(ViewIds.settingsFragment) instanceof SettingsFragment);

    // Both halves of the Back key are sent, as a device sends them, before settling.
    reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    AppStart.settle();
    // The settings container no longer holds the panel and the activity is not finishing, so Back
    // closed only the panel and not the book.
    assertFalse(fragments.findFragmentById(ViewIds.settingsFragment) instanceof SettingsFragment);
    assertFalse(reader.isFinishing());
  }

  @Test
  public void theLargestFontSizeSetInThePanelIsTheSizeTheBookReopensAt() throws Exception {
    AppStart.host();
    File book = EpubZip.writeBook(tmp.newFile("plain.epub"), "A Plain Book", false);
    Activity reader = open(book);
    tapSettings(reader);
    for (int i = 0; i < 8; i++) reader.findViewById(ViewIds.increase_font_size).performClick(); // Larger up to 219
    // Eight taps on Larger must end at 2.19, the fontSize the reopened viewer's settings are
    // expected to carry.
    AppStart.settle();
    // the user leaves the book; the system pauses, stops and destroys the screen
    reader.finish();
    // The closing callbacks are driven by hand in the system's order, so the activity has passed
    // through each of them before the book is reopened.
    Instrumentation system = InstrumentationRegistry.getInstrumentation();
    system.callActivityOnPause(reader);
    system.callActivityOnStop(reader);
    system.callActivityOnDestroy(reader);
    AppStart.settle();

    // open(book) starts afresh; the font size is read from the JSON in the settings query
    // parameter of the last URL the new screen's web view loaded, and must match within 0.001.
    Uri viewer = Uri.parse(shadowOf(AppStartTest.webView(open(book).getWindow().getDecorView())).getLastLoadedUrl());
    assertEquals(2.19, new JSONObject(viewer.getQueryParameter("settings")).getDouble("fontSize"), 0.001);
  }

  @Test
  public void aClosedReadingScreenIsNoLongerToldOfLibraryChanges() throws Exception {
    Activity reader = openBook();
    // the user leaves the book; the system pauses, stops and destroys the screen
    reader.finish();
    Instrumentation system = InstrumentationRegistry.getInstrumentation();
    system.callActivityOnPause(reader);
    system.callActivityOnStop(reader);
    system.callActivityOnDestroy(reader);
    AppStart.settle();

    // the library's change notices go to every registered observer: the closed screen is not among them
    Observable notices = DbListener.getInstance().notifier;
    // deleteObserver does nothing for an object that is not registered, so the count stays equal
    // only if the closed reader was not among the observers; had it been, the count would drop by
    // one.
    int registered = notices.countObservers();
    // The cast needs the reader activity to implement Observer, or it throws ClassCastException.
    notices.deleteObserver((Observer) reader);
    assertEquals(registered, notices.countObservers());
  }

  @Test
  public void theLocalServerServesTheOpenBook() throws Exception {
    Activity reader = openBook();
    IReaderApplication app = (IReaderApplication) reader.getApplication();
    // The resource provider has already started by the time the reader is shown.
    assertTrue(app.getResourceProvider().isStarted());
    Uri viewer = Uri.parse(shadowOf(AppStartTest.webView(reader.getWindow().getDecorView())).getLastLoadedUrl());
    // The chapter URL is the provider's localhost prefix, then the epub query parameter of the
    // viewer URL, then the chapter's path inside the book.
    HttpURLConnection chapter = (HttpURLConnection) new URL(app.getResourceProvider().getLocalHostPrefix()
        + viewer.getQueryParameter("epub") + "/OEBPS/c1.xhtml").openConnection();
    // Five-second connect and read timeouts make an unreachable server fail the test instead of
    // hanging it.
    chapter.setConnectTimeout(5000);
    chapter.setReadTimeout(5000);
    assertEquals(200, chapter.getResponseCode());
    // The body is decoded as UTF-8 and must contain the chapter's text.
    try (InputStream in = chapter.getInputStream()) {
      assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Hello, reader."));
    }
  }

  static void pageScript(Activity reader, String authority, JSONObject result) throws Exception {
    WebView page = AppStartTest.webView(reader.getWindow().getDecorView());
    // The web view's shadow returns the object the app registered under this interface name; its
    // class is not known here, so setResult(String) is called by reflection.
    Object bridge = shadowOf(page).getJavascriptInterface("xWalkEventAcceptor");
    // The result JSON is URL-encoded with UTF-8 into the result query parameter, and the event
    // name becomes the URL's authority.
    bridge.getClass().getMethod("setResult", String.class).invoke(bridge,
        "griffin-notification://" + authority + "?result=" + URLEncoder.encode(result.toString(), "UTF-8"));
    // Settling lets the app run whatever the event posted before the next event or assertion.
    AppStart.settle();
  }
}

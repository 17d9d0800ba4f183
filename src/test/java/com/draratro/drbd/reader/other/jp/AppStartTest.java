package com.draratro.drbd.reader.other.jp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import app.resources.ViewIds;
import com.draratro.drbd.epubreader2.EpubReaderFragment;
import com.draratro.drbd.epubreader2.IReaderApplication;
import com.draratro.drbd.mobile.reader.librarycode.activities.HomeActivity;
import com.draratro.drbd.mobile.reader.librarycode.activities.ReaderKitActivity;
import java.io.File;
import java.nio.charset.StandardCharsets;
import org.junit.Rule;
import org.junit.Test;
import testsupport.EpubZip;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The program's start as the start command runs it: a new user's first start (launcher, EULA, permissions,
 * sign-in choice, Home), and a book file handed in by another app as a VIEW intent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void firstStartEndsOnTheHomeScreen() throws Exception {
    AppStart.host();
    AppStart user = new AppStart();
    // Thirty steps bound the run, and the first start must end on Home within them.
    assertEquals(HomeActivity.class, user.run(AppStart.launcherIntent(), 30).getClass());
  }

  @Test
  public void aPlainEpubFromAnotherAppOpensInTheReader() throws Exception {
    AppStart.host();
    // An unprotected book; its title "A Plain Book" is what the toolbar is expected to show.
    Activity shown = new AppStart().run(AppStart.viewIntent(epub("plain.epub", false)), 30);
    assertEquals(ReaderKitActivity.class, shown.getClass());
    assertEquals("A Plain Book", ((Toolbar) shown.findViewById(ViewIds.toolBar)).getTitle().toString());
    assertTrue(((FragmentActivity) shown).getSupportFragmentManager().findFragmentById(ViewIds.reading_view)
        instanceof EpubReaderFragment);
    // the engine's web view loads the book's viewer page; its chapter is served to that page
    Uri viewer = Uri.parse(shadowOf(webView(shown.getWindow().getDecorView())).getLastLoadedUrl());
    assertEquals("/simpleviewer.html", viewer.getPath());
    WebResourceResponse chapter = ((IReaderApplication) shown.getApplication()).getResourceProvider()
        .getDirectResponse("http://" + viewer.getAuthority() + viewer.getQueryParameter("epub") + "/OEBPS/c1.xhtml");
    assertTrue(new String(chapter.getData().readAllBytes(), StandardCharsets.UTF_8).contains("Hello, reader."));
  }

  @Test
  public void aProtectedEpubDoesNotOpen() throws Exception {
    AppStart.host();
    Activity shown = new AppStart().run(AppStart.viewIntent(epub("protected.epub", true)), 30);
    // The test only checks that the reader is not reached; the screen the run ends on is left
    // open.
    assertNotEquals(ReaderKitActivity.class, shown.getClass());
  }

  /**
   * Searches depth-first and returns the first web view under the given view, or null if there is
   * none.
   */
  static WebView webView(View view) {
    if (view instanceof WebView) return (WebView) view;
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      WebView found = webView(((ViewGroup) view).getChildAt(i));
      if (found != null) return found;
    }
    return null;
  }

  File epub(String name, boolean protectedBook) throws Exception {
    // Both books carry the title "A Plain Book"; only the protection flag differs.
    return EpubZip.writeBook(tmp.newFile(name), "A Plain Book", protectedBook);
  }
}

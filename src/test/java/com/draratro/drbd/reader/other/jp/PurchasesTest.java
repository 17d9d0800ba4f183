package com.draratro.drbd.reader.other.jp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import app.resources.ViewIds;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * A signed-in user with two purchases in the store: from the program's start, Refresh lists them on the Books shelf, and a
 * tap on one asks the licence server for the download, which it refuses for the unactivated device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PurchasesTest {
  /**
   * JUnit makes a new instance for each test, so every test has its own AppStart.
   */
  final AppStart user = new AppStart();

  @Test
  public void refreshListsBothPurchasesUnderBooks() throws Exception {
    List<String> shown = new ArrayList<>();
    AppStart.collectTexts(booksAfterRefresh().findViewById(R.id.pager), shown);
    assertTrue("Books lists both purchases: " + shown, shown.contains("Purchased Book One") && shown.contains("Purchased Book Two"));
    // The listing must stop at the empty page rather than keep asking; fewer than 10 requests
    // allows for paging.
    assertTrue("the listing ends at its empty page", listingRequests() < 10);
  }

  @Test
  public void aRefusedDownloadEndsInTheDownloadFailureMessage() throws Exception {
    Activity books = booksAfterRefresh();
    View cell = cellWithText(books.getWindow().getDecorView(), "Purchased Book One");
    assertNotNull(cell);
    long t = SystemClock.uptimeMillis();
    // Down and up at the centre of the cell, 80 ms apart, make a tap.
    cell.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cell.getWidth() / 2f, cell.getHeight() / 2f, 0));
    cell.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, cell.getWidth() / 2f, cell.getHeight() / 2f, 0));
    // At most four rounds, ending early once the toast appears.
    for (int i = 0; i < 4 && !ShadowToast.showedToast("Download failed"); i++) AppStart.settle();
    // The tap must have asked the store for book one's download before the failure.
    assertTrue(AppStart.store.requests.toString().contains("GET /webapi/mbbs/download/BK0000000000000000001"));
    assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
  }

  @After
  public void emptyTheStore() {
    // The store is static and outlives the test, so the purchases must not carry over into the
    // next test.
    AppStart.store.entitlements.clear();
  }

  /** Signed in with a token the store handed out, two purchases in the store; Home's Refresh, then Books. */
  Activity booksAfterRefresh() throws Exception {
    AppStart.host();
    AppStart.signIn("token-purchases");
    AppStart.store.addEntitlement("ent-1", entry("ent-1", "BK0000000000000000001", "Purchased Book One"));
    AppStart.store.addEntitlement("ent-2", entry("ent-2", "BK0000000000000000002", "Purchased Book Two"));
    Activity home = user.run(AppStart.launcherIntent(), 30);
    // The options menu is rebuilt so the shadow holds it before Refresh is looked up.
    home.invalidateOptionsMenu();
    AppStart.settle();
    Menu menu = org.robolectric.Shadows.shadowOf(home).getOptionsMenu();
    home.onOptionsItemSelected(menu.findItem(ViewIds.actionbar_refresh));
    // Three rounds give the refresh time to list the purchases before Books opens.
    for (int i = 0; i < 3; i++) AppStart.settle();

    GridView tiles = home.findViewById(R.id.expandable_gridview);
    for (int i = 0; i < tiles.getChildCount(); i++) {
      if (AppStart.text(tiles.getChildAt(i).findViewById(R.id.grid_title)).equals("Books")) {
        tiles.performItemClick(tiles.getChildAt(i), i, i);
      }
    }
    AppStart.settle();
    return user.run(user.nextStarted(), 4);
  }

  static int listingRequests() {
    int n = 0;
    // The request list is locked while it is counted, so a request recorded meanwhile can't break
    // the loop.
    synchronized (AppStart.store.requests) {
      for (String r : AppStart.store.requests) if (r.startsWith("GET /webapi/entitlements/ebook")) n++;
    }
    return n;
  }

  static View cellWithText(View view, String text) {
    // A cell is a direct child of an adapter view that holds the text; the search is depth first
    // and returns the first match.
    if (view.getParent() instanceof AdapterView) {
      List<String> texts = new ArrayList<>();
      AppStart.collectTexts(view, texts);
      if (texts.contains(text)) return view;
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      View found = cellWithText(((ViewGroup) view).getChildAt(i), text);
      if (found != null) return found;
    }
    return null;
  }

  /** A purchase as the store lists it: the book's ids, title, author and its download link. */
  static String entry(String entitlementId, String bookId, String title) {
    // The download link points at the test store itself, so the tap's request reaches it under
    // mbbs/download/ with the book id.
    return "<entry xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><id>" + entitlementId + "</id><title>" + title + "</title>"
        + "<dc:identifier cat:type=\"sonyBookId\">" + bookId + "</dc:identifier>"
        + "<dc:title cat:sortable=\"" + title + "\">" + title + "</dc:title>"
        + "<dc:creator cat:sortable=\"An Author\">An Author</dc:creator>"
        + "<dc:format cat:scheme=\"productType\">book</dc:format><usr:purchaseDate>2026-12-01T10:00:00.000Z</usr:purchaseDate>"
        + "<link rel=\"content-download\" href=\"" + AppStart.store.baseUrl() + "mbbs/download/" + bookId + "\"/></entry>";
  }
}

/*
 * These end-to-end tests run Home through AppStart, which hosts the app, runs intents and lets
 * pending work settle. The collection test writes an EPUB to primary storage, starts Home,
 * refreshes the library and puts the book in a new collection. It then starts Home again, taps the
 * collection's tile and follows the started activity to SonyViewPagerActivity. The push test turns
 * push on, delivers a message to SRService and reads the rows of NotificationActivity. The last
 * test reuses a destroyed TileView.
 */
package com.draratro.drbd.reader.other.jp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import app.resources.ViewIds;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.activities.NotificationActivity;
import com.draratro.drbd.mobile.reader.librarycode.activities.SonyViewPagerActivity;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.CollectionDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.models.HomeViewSection;
import com.draratro.drbd.mobile.reader.librarycode.views.homeitemlist.TileView;
import com.draratro.drbd.mobile.reader.librarycode.util.StorageUtil;
import com.draratro.drbd.reader.pushservice.SRService;
import com.google.firebase.messaging.RemoteMessage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import testsupport.EpubZip;

/** What Home lists on a phone (no memory card): the user's collections, and the notices that came by push. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeListsTest {

  /**
   * The screen's texts are used only in failure messages, to show what Home did list.
   */
  static List<String> texts(Activity activity) {
    List<String> texts = new ArrayList<>();
    AppStart.collectTexts(activity.getWindow().getDecorView(), texts);
    return texts;
  }

  /** The message of each row the screen's lists hold. */
  static void rows(View view, List<String> out) {
    // Each row is built fresh through getView with no recycled view. Every row is expected to hold
    // a notification_message TextView, or the cast and lookup fail.
    if (view instanceof ListView && ((ListView) view).getAdapter() != null) {
      ListView list = (ListView) view;
      for (int i = 0; i < list.getAdapter().getCount(); i++) {
        out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(ViewIds.notification_message)).getText().toString());
      }
    }
    // The walk goes depth first through every child, so lists nested at any depth are found.
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      rows(((ViewGroup) view).getChildAt(i), out);
    }
  }

  @Test
  public void aCollectionShowsOnHomeAndOpens() throws Exception {
    AppStart.host();
    Application app = RuntimeEnvironment.getApplication();
    // The book goes onto storage index 0, the phone's own storage, since there is no memory card.
    File file = new File(StorageUtil.getStoragePath(0, app), "Books/kept.epub");
    file.getParentFile().mkdirs();
    EpubZip.writeBook(file, "A Kept Book", false);
    // The first Home run, the library refresh and four settle rounds give the scan time to put the
    // book into books.db before it is looked up by path.
    new AppStart().run(AppStart.launcherIntent(), 30);
    ReaderApp.getInstance().refreshLibrary();
    for (int i = 0; i < 4; i++) AppStart.settle();
    Book book = BookDbOperation.getInstance().getBookByAbsolutePath(file.getAbsolutePath());
    assertNotNull(book);
    CollectionDbOperation.getInstance().createCollection("Holiday");
    assertTrue(CollectionDbOperation.getInstance().addBookToCollection(book, "Holiday", false));

    // the next start of Home lists the collection; tapping it opens its books
    AppStart user = new AppStart();
    // Home is started a second time so it reads the collection created above.
    Activity home = user.run(AppStart.launcherIntent(), 30);
    GridView tiles = home.findViewById(R.id.expandable_gridview);
    int tapped = -1;
    // Only the grid's current children are searched, so a tile not laid out is not found. Every
    // tile titled Holiday is clicked, and tapped keeps the last index.
    for (int i = 0; i < tiles.getChildCount(); i++) {
      if (AppStart.text(tiles.getChildAt(i).findViewById(R.id.grid_title)).equals("Holiday")) {
        tiles.performItemClick(tiles.getChildAt(i), i, i);
        tapped = i;
      }
    }
    assertTrue("Home lists the collection: " + texts(home), tapped >= 0);
    AppStart.settle();
    // The click is expected to start another activity, which is taken from the started-activity
    // queue.
    Intent next = user.nextStarted();
    assertNotNull("the collection tile opens the library", next);
    Activity books = user.run(next, 4);
    assertEquals(SonyViewPagerActivity.class, books.getClass());
    List<String> shown = new ArrayList<>();
    // Titles are gathered from the pager only, so only the collection's book list is searched.
    AppStart.collectTexts(books.findViewById(R.id.pager), shown);
    assertTrue("the collection lists its book: " + shown, shown.contains("A Kept Book"));
  }

  @Test
  public void aPushNoticeShowsInTheNotificationList() throws Exception {
    AppStart.host();
    Application app = RuntimeEnvironment.getApplication();
    new AppStart().run(AppStart.launcherIntent(), 30);
    // push is on: the state a successful push registration leaves
    app.getSharedPreferences("com.draratro.drbd.reader.pushservice.PREFS", 0).edit().putBoolean("push_enabled", true).commit();

    // The message is delivered straight to the push service as if it came from the messaging
    // backend, and the service should store it as a notice.
    Robolectric.setupService(SRService.class).onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
        .addData("uid", "U-1").addData("version", "1").addData("type", "campaign").addData("title", "New volume")
        .addData("desc", "Volume 2 is out").addData("url", "https://127.0.0.1:18080/store/vol2").build());
    AppStart.settle();

    Activity list = new AppStart().run(new Intent(app, NotificationActivity.class), 2);
    assertEquals(NotificationActivity.class, list.getClass());
    List<String> rows = new ArrayList<>();
    rows(list.getWindow().getDecorView(), rows);
    // A row shows the title and the description separated by a newline.
    assertTrue("the list shows the notice: " + rows, rows.contains("New volume\nVolume 2 is out"));
  }

  @Test
  public void aTileReusedAfterCleanupShowsOneLayout() {
    Application app = RuntimeEnvironment.getApplication();
    TileView tile = new TileView(app);
    // The child count before destroy is the baseline for one inflated layout.
    int children = tile.getChildCount();
    // the Home grid's cleanup destroys its tiles; the grid then hands one back for a section
    tile.destroy();
    // setTile on a destroyed tile must rebuild its layout once, leaving the same number of
    // children as a fresh tile.
    tile.setTile(app, new HomeViewSection("Holiday", -1, true));
    assertEquals("one copy of the tile's layout", children, tile.getChildCount());
  }
}

/*
 * Checks the library side of the app: a book file written into the app's storage is picked up by a
 * library refresh and shown on the Books screen reached from Home's tile. booksScreen builds that
 * Books screen through an ActivityController so that tests can recreate it as a rotation would,
 * and two tests check that an open dialog is not brought back after recreation. Two more tests
 * build the thumbnail view directly, once from an attribute set and once across destroy.
 */
package com.draratro.drbd.reader.other.jp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.GridView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.activities.SonyViewPagerActivity;
import com.draratro.drbd.mobile.reader.librarycode.common.RotateAnimationView;
import com.draratro.drbd.mobile.reader.librarycode.fragments.DeleteExpiredContentDialogFragment;
import com.draratro.drbd.mobile.reader.librarycode.util.StorageUtil;
import org.junit.Test;
import testsupport.EpubZip;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** A book put on the device is found by the library refresh and listed when the user opens Books from Home. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShelfTest {
  @Test
  public void scannedBookIsListedUnderBooks() throws Exception {
    AppStart.host();
    // Storage index 0 under the app's storage root; the Books folder must exist before the EPUB is
    // written into it.
    File book = new File(StorageUtil.getStoragePath(0, RuntimeEnvironment.getApplication()), "Books/shelf.epub");
    book.getParentFile().mkdirs();
    EpubZip.writeBook(book, "A Shelf Book", false);
    AppStart user = new AppStart();
    user.run(AppStart.launcherIntent(), 30);
    ReaderApp.getInstance().refreshLibrary();
    // Several settle passes let work posted by the refresh, and the work that it posts in turn,
    // run before Home is read.
    for (int i = 0; i < 4; i++) AppStart.settle();

    Activity home = user.previousAlive();
    GridView tiles = home.findViewById(R.id.expandable_gridview);
    // Clicks the tile titled Books, passing its child index as both position and id; with no such
    // tile nothing starts and the assertNotNull below fails.
    for (int i = 0; i < tiles.getChildCount(); i++) {
      if (AppStart.text(tiles.getChildAt(i).findViewById(R.id.grid_title)).equals("Books")) {
        tiles.performItemClick(tiles.getChildAt(i), i, i);
      }
    }
    AppStart.settle();
    Intent next = user.nextStarted();
    assertNotNull("Books opens the library", next);
    // The intent Home started is run by hand, and the screen it yields must be the library pager
    // activity.
    Activity books = user.run(next, 4);
    assertEquals(SonyViewPagerActivity.class, books.getClass());

    List<String> shown = new ArrayList<>();
    // Gathers the text of every view under the pager; the title written into the EPUB must be
    // among it.
    AppStart.collectTexts(books.findViewById(R.id.pager), shown);
    assertTrue("Books lists the scanned book: " + shown, shown.contains("A Shelf Book"));
  }

  @Test
  public void aBookThumbnailTakesTheBorderItsLayoutNames() {
    // The attribute set names a drawable for the border attribute, as an XML layout would.
    AttributeSet layout = Robolectric.buildAttributeSet()
        .addAttribute(R.attr.image_border_background, "@drawable/rounded_rect_red").build();
    RotateAnimationView thumbnail = new RotateAnimationView(RuntimeEnvironment.getApplication(), layout);
    assertNotNull("the border has the layout's background", thumbnail.layoutImageBorder.getBackground());
  }

  @Test
  public void aBookThumbnailRebuiltAfterDestroyShowsOneLayout() {
    RotateAnimationView thumbnail = new RotateAnimationView(RuntimeEnvironment.getApplication());
    // The child count of a fresh thumbnail is the reference for a single inflated layout.
    int children = thumbnail.getChildCount();
    // the shelf's cleanup destroys its thumbnails; a row shown again sets the cover
    thumbnail.destroy();
    // Setting a cover after destroy must not add a second copy of the layout, so the count stays
    // as it was.
    thumbnail.setImageDrawable(new ColorDrawable(Color.RED));
    assertEquals("one copy of the thumbnail's layout", children, thumbnail.getChildCount());
  }

  /** Books opened from Home's tile, on a screen the test can turn as the device does. */
  static ActivityController<SonyViewPagerActivity> booksScreen() throws Exception {
    // ShelfSetUp starts the app with this book and keeps the Home activity and the AppStart
    // instance used below.
    ShelfSetUp setUp = new ShelfSetUp();
    setUp.startWith("A Shelf Book");
    GridView tiles = setUp.home.findViewById(R.id.expandable_gridview);
    for (int i = 0; i < tiles.getChildCount(); i++) {
      if (AppStart.text(tiles.getChildAt(i).findViewById(R.id.grid_title)).equals("Books")) {
        tiles.performItemClick(tiles.getChildAt(i), i, i);
      }
    }
    AppStart.settle();
    // setup() takes the activity through create, start and resume; the controller lets tests call
    // recreate() on it later.
    ActivityController<SonyViewPagerActivity> books = Robolectric.buildActivity(SonyViewPagerActivity.class, setUp.user.nextStarted()).setup();
    AppStart.settle();
    return books;
  }

  @Test
  public void theScanQuestionDoesNotStopTheAppWhenTheScreenTurns() throws Exception {
    ActivityController<SonyViewPagerActivity> books = booksScreen();
    ShelfSetUp.tap(books.get(), R.id.actionbar_scan, 0);
    // The scan action opens a dialog fragment that can be found by this tag.
    assertNotNull("Scan storage asks first", books.get().getSupportFragmentManager().findFragmentByTag("ContentImportDialogFragment"));
    books.recreate();
    AppStart.settle();
    // After recreate, the new activity's fragment manager holds no fragment with that tag, so the
    // dialog was not restored.
    assertNull("the question is closed", books.get().getSupportFragmentManager().findFragmentByTag("ContentImportDialogFragment"));
  }

  @Test
  public void theExpiredBookQuestionDoesNotStopTheAppWhenTheScreenTurns() throws Exception {
    ActivityController<SonyViewPagerActivity> books = booksScreen();
    // what the book launcher shows for a book whose reading period has ended
    new DeleteExpiredContentDialogFragment(books.get(), ShelfSetUp.book("A Shelf Book"))
        .show(books.get().getSupportFragmentManager(), "DeleteExpiredContentDialogFragment");
    // The dialog is shown directly with the current activity and the book's record, then the
    // screen is recreated as in the scan test.
    AppStart.settle();
    books.recreate();
    AppStart.settle();
    assertNull("the question is closed", books.get().getSupportFragmentManager().findFragmentByTag("DeleteExpiredContentDialogFragment"));
  }
}

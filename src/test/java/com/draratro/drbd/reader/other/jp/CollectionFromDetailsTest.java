package com.draratro.drbd.reader.other.jp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import java.io.File;
import com.draratro.drbd.mobile.reader.librarycode.activities.HomeActivity;
import com.draratro.drbd.mobile.reader.librarycode.activities.SonyViewPagerActivity;
import com.draratro.drbd.mobile.reader.librarycode.common.actionbar.ActionModeMultiSelect;
import com.draratro.drbd.mobile.reader.librarycode.common.actionbar.ShelfMoveTest;
import com.draratro.drbd.mobile.reader.librarycode.db.CollectionDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.fragments.HomePageFragment;
import com.draratro.drbd.mobile.reader.librarycode.fragments.LibraryViewFragment;
import com.draratro.drbd.mobile.reader.librarycode.views.homeitemlist.BookShelfView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * From the program's start: a book's details page puts it into a new collection, and the collection's Home tile
 * (listed on a device with a memory card) renames and removes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ShelfMoveTest.DeviceWithMemoryCard.class)
public class CollectionFromDetailsTest {
  final ShelfSetUp setUp = new ShelfSetUp();
  final CollectionDbOperation collections = CollectionDbOperation.getInstance();

  @Test
  public void createdFromDetailsRenamedAndRemovedFromItsTile() throws Exception {
    // The second external files dir is the memory card, which exists only with the
    // DeviceWithMemoryCard shadow; without it index 1 is out of range.
    File card = RuntimeEnvironment.getApplication().getExternalFilesDirs(null)[1];
    // Mounted, with all 1000 blocks free and available, so the card counts as usable storage.
    ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
    ShadowStatFs.registerStats(card, 1000, 1000, 1000);
    setUp.startWith("Alpha Story");
    SonyViewPagerActivity books = (SonyViewPagerActivity) setUp.openTile("Books");

    // the book's information footer opens its details page
    Thread.sleep(1100); // the shelf ignores a tap within a second of the last one
    tap(holder(books, "Alpha Story").footerLayout);
    SonyViewPagerActivity details = (SonyViewPagerActivity) setUp.user.start(setUp.user.nextStarted());
    AppStart.settle();
    Menu menu = ShelfSetUp.menu(details);
    assertNull("the details page offers only what it handles", menu.findItem(R.id.actionbar_create_collection));
    details.onOptionsItemSelected(menu.findItem(R.id.actionbar_add_to_collection));
    AppStart.settle();
    ListView picker = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    // "Create new collection" is the last entry of the picker, after the existing collections.
    int createNew = picker.getAdapter().getCount() - 1;
    assertEquals("Create new collection", picker.getAdapter().getItem(createNew).toString());
    // The child index equals the adapter position only while the list is not scrolled.
    picker.performItemClick(picker.getChildAt(createNew), createNew, createNew);
    AppStart.settle();
    answer("Travel");
    assertTrue(collections.isBookInCollection("Travel", ShelfSetUp.book("Alpha Story")));

    // back on Home, the collection's tile: long-press, Rename collection, then Remove collection
    details.finish();
    books.finish();
    setUp.home.finish();
    setUp.home = setUp.user.run(AppStart.launcherIntent(), 30);
    chooseOnTile("Travel", R.id.actionbar_multiselect_rename_collection);
    answer("Trips");
    assertNull(collections.getCollection("Travel"));
    assertNotNull(collections.getCollection("Trips"));
    chooseOnTile("Trips", R.id.actionbar_multiselect_remove_collection);
    // Remove asks for no name; the dialog is only confirmed.
    answer(null);
    assertNull(collections.getCollection("Trips"));
  }

  void chooseOnTile(String title, int itemId) throws Exception {
    AppStart.settle();
    GridView tiles = setUp.home.findViewById(R.id.expandable_gridview);
    // Stays -1 if no tile has the title; if several match, the last one wins.
    int at = -1;
    for (int i = 0; i < tiles.getChildCount(); i++) {
      if (AppStart.text(tiles.getChildAt(i).findViewById(R.id.grid_title)).equals(title)) at = i;
    }
    assertTrue("Home shows the " + title + " tile", at >= 0);
    // The listener is called directly with the tile's view and position.
    tiles.getOnItemLongClickListener().onItemLongClick(tiles, tiles.getChildAt(at), at, at);
    // Stays null if Home holds no HomePageFragment, which makes the next line fail.
    HomePageFragment page = null;
    for (androidx.fragment.app.Fragment f : ((HomeActivity) setUp.home).getSupportFragmentManager().getFragments()) {
      if (f instanceof HomePageFragment) page = (HomePageFragment) f;
    }
    ActionModeMultiSelect mode = page.actionModeMultiSelect;
    MenuItem item = mode.actionMode.getMenu().findItem(itemId);
    assertNotNull(item);
    // The menu item is clicked through the action mode's callback, as a tap on it would do.
    mode.actionModeCallback.onActionItemClicked(mode.actionMode, item);
    AppStart.settle();
  }

  /** Types the name into the dialog shown (when it asks for one) and confirms it. */
  static void answer(String name) throws Exception {
    Dialog dialog = ShadowDialog.getLatestDialog();
    // A null name skips typing, for dialogs that only confirm.
    if (name != null) ((EditText) dialog.findViewById(R.id.collectionNameInput)).setText(name);
    // The dialog may be a framework or an AppCompat AlertDialog; the two classes share no
    // getButton.
    View ok = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
        : ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
    ok.performClick();
    for (int i = 0; i < 2; i++) AppStart.settle();
  }

  static BookShelfView.ViewHolder holder(SonyViewPagerActivity shelf, String title) {
    // Only rows that are laid out are searched, so a book scrolled off the shelf is not found.
    AbsListView list = ((LibraryViewFragment) shelf.getCurrentFragment()).bookShelfView.getMultiSelectListView();
    for (int i = 0; i < list.getChildCount(); i++) {
      Object tag = list.getChildAt(i).getTag();
      // Rows whose tag is not a holder, or that hold no book, are skipped.
      if (tag instanceof BookShelfView.ViewHolder && ((BookShelfView.ViewHolder) tag).book != null
          && title.equals(((BookShelfView.ViewHolder) tag).book.getTitle())) {
        return (BookShelfView.ViewHolder) tag;
      }
    }
    throw new AssertionError("the shelf doesn't show " + title);
  }

  static void tap(View view) throws Exception {
    long t = SystemClock.uptimeMillis();
    // Down and up at the same point 50 ms apart, well inside the long-press timeout, make a tap.
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    // A view posts its click on ACTION_UP, so the main looper must run before the click takes
    // effect.
    shadowOf(Looper.getMainLooper()).idle();
    AppStart.settle();
  }
}

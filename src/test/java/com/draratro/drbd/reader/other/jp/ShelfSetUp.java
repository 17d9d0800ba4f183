package com.draratro.drbd.reader.other.jp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.activities.SonyViewPagerActivity;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.util.StorageUtil;
import org.robolectric.RuntimeEnvironment;
import testsupport.EpubZip;

/** The shelf tests' start: books in the Reader folder, the program started as a user starts it, a Home tile opened. */
final class ShelfSetUp {
  final AppStart user = new AppStart();
  Activity home;

  /** Puts one book per title on the device, starts the program and runs the library refresh, as ShelfTest does. */
  Activity startWith(String... titles) throws Exception {
    AppStart.host();
    // Books go into the Reader folder of storage path 0, where the library refresh scans.
    File folder = new File(StorageUtil.getStoragePath(0, RuntimeEnvironment.getApplication()), "Reader");
    folder.mkdirs();
    for (String title : titles) {
      // Spaces become underscores in the file name, so "Alpha Story" is written as
      // Alpha_Story.epub.
      EpubZip.writeBook(new File(folder, title.replace(' ', '_') + ".epub"), title, false);
    }
    user.run(AppStart.launcherIntent(), 30);
    // The refresh is run after the start, and four settles give the scan and the screens time to
    // catch up.
    ReaderApp.getInstance().refreshLibrary();
    for (int i = 0; i < 4; i++) AppStart.settle();
    home = user.previousAlive();
    return home;
  }

  /** Taps the Home tile with this title and returns the screen it opens. */
  Activity openTile(String title) throws Exception {
    // Every tile whose title matches is clicked, with i passed as both position and id.
    GridView tiles = home.findViewById(R.id.expandable_gridview);
    for (int i = 0; i < tiles.getChildCount(); i++) {
      if (AppStart.text(tiles.getChildAt(i).findViewById(R.id.grid_title)).equals(title)) {
        tiles.performItemClick(tiles.getChildAt(i), i, i);
      }
    }
    AppStart.settle();
    Intent next = user.nextStarted();
    // A null intent fails here and names the tile, not later with a bare NullPointerException.
    if (next == null) throw new AssertionError("the " + title + " tile opens nothing");
    Activity opened = user.start(next);
    AppStart.settle();
    return opened;
  }

  /** The options menu the shelf shows now. */
  static Menu menu(SonyViewPagerActivity shelf) {
    // The menu is rebuilt and the main looper idled before reading. Without this, checked states
    // such as reverse order could be stale.
    shelf.invalidateOptionsMenu();
    shadowOf(Looper.getMainLooper()).idle();
    return shelf.getToolbar().getMenu();
  }

  /** Taps a menu item, then (when given) an item of the submenu it opens. */
  static MenuItem tap(SonyViewPagerActivity shelf, int itemId, int subItemId) throws Exception {
    // onOptionsItemSelected is called directly, without touch events. The item returned is the
    // last one tapped.
    MenuItem item = menu(shelf).findItem(itemId);
    shelf.onOptionsItemSelected(item);
    if (subItemId != 0) {
      item = item.getSubMenu().findItem(subItemId);
      shelf.onOptionsItemSelected(item);
    }
    AppStart.settle();
    return item;
  }

  /**
   * The first book with an equal title is returned, or null when none has it.
   */
  static Book book(String title) {
    for (Book b : BookDbOperation.getInstance().getBookList("SELECT * FROM books", null)) {
      if (title.equals(b.getTitle())) return b;
    }
    return null;
  }

  /** The texts a user can see on the screen, in screen order: views of no size or off the screen don't count. */
  static List<String> seen(Activity screen) {
    List<String> out = new ArrayList<>();
    seen(screen.getWindow().getDecorView(), out);
    return out;
  }

  private static void seen(View view, List<String> out) {
    // A hidden view or one with no visible area drops its whole subtree. Texts come in child-index
    // order.
    if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
    List<String> own = new ArrayList<>();
    // TextView is checked first, so a text view's own texts are taken and its children are not
    // walked.
    if (view instanceof android.widget.TextView) {
      AppStart.collectTexts(view, own);
      out.addAll(own);
    } else if (view instanceof android.view.ViewGroup) {
      android.view.ViewGroup group = (android.view.ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) seen(group.getChildAt(i), out);
    }
  }
}

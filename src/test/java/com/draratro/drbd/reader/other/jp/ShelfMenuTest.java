package com.draratro.drbd.reader.other.jp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import java.util.List;
import com.draratro.drbd.mobile.reader.librarycode.activities.SearchLibraryActivity;
import com.draratro.drbd.mobile.reader.librarycode.activities.SonyViewPagerActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The Books shelf's options menu, used from the program's start: Search and Sort by reach their handlers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShelfMenuTest {
  /**
   * JUnit makes a new test instance per method, so each test gets its own user and home screen.
   */
  final ShelfSetUp setUp = new ShelfSetUp();

  @Test
  public void searchListsTheBookThatMatches() throws Exception {
    setUp.startWith("Alpha Story", "Zulu Voyage");
    SonyViewPagerActivity books = (SonyViewPagerActivity) setUp.openTile("Books");

    // A sub item of 0 taps only the top item; here that opens the search field.
    ShelfSetUp.tap(books, R.id.actionbar_search, 0);
    EditText field = books.getToolbar().findViewById(R.id.searchtext);
    assertNotNull("Search opens the search field", field);
    field.setText("alpha");
    // Search does not open results in place. It starts another screen, which is read from
    // nextStarted().
    field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    AppStart.settle();
    Intent next = setUp.user.nextStarted();
    assertEquals(SearchLibraryActivity.class.getName(), next.getComponent().getClassName());

    Activity results = setUp.user.start(next);
    AppStart.settle();
    List<String> seen = ShelfSetUp.seen(results);
    assertTrue("the match is listed on screen: " + seen, seen.contains("Alpha Story"));
    // "alpha" in lower case finds "Alpha Story", and the other title stays off the list.
    assertFalse(seen.contains("Zulu Voyage"));
  }

  @Test
  public void reverseSortTurnsOnAndOff() throws Exception {
    setUp.startWith("Alpha Story", "Zulu Voyage");
    SonyViewPagerActivity books = (SonyViewPagerActivity) setUp.openTile("Books");
    // Sorting by title first gives a known order, Alpha before Zulu, to compare reverse order
    // against.
    ShelfSetUp.tap(books, R.id.actionbar_sortby, R.id.actionbar_sortby_title);
    assertTrue(firstOf(books, "Alpha Story", "Zulu Voyage"));

    // Tapping Sort by alone returns its item, so the checked state of its submenu can be read.
    assertFalse(ShelfSetUp.tap(books, R.id.actionbar_sortby, 0).getSubMenu()
        .findItem(R.id.actionbar_sortby_reverse_order).isChecked());
    // The same item is tapped again further on, and it switches reverse order off.
    ShelfSetUp.tap(books, R.id.actionbar_sortby, R.id.actionbar_sortby_reverse_order);
    assertTrue("reverse order puts Zulu first", firstOf(books, "Zulu Voyage", "Alpha Story"));

    assertTrue("the submenu shows reverse order on", ShelfSetUp.tap(books, R.id.actionbar_sortby, 0).getSubMenu()
        .findItem(R.id.actionbar_sortby_reverse_order).isChecked());
    ShelfSetUp.tap(books, R.id.actionbar_sortby, R.id.actionbar_sortby_reverse_order);
    assertTrue("reverse order turns off again", firstOf(books, "Alpha Story", "Zulu Voyage"));
  }

  /**
   * This is false if either title is absent: a missing second gives indexOf -1. Example: seen
   * [Zulu Voyage, Alpha Story] with first "Zulu Voyage" gives 0 < 1, true.
   */
  static boolean firstOf(Activity shelf, String first, String second) {
    List<String> seen = ShelfSetUp.seen(shelf);
    return seen.contains(first) && seen.indexOf(first) < seen.indexOf(second);
  }
}

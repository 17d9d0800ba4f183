package com.draratro.drbd.mobile.reader.librarycode.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testsupport.LibrarySetUp;

/** A volume of a series the user owns, not bought yet, as the series fetch adds it to the library. */
@RunWith(RobolectricTestRunner.class)
public class SeriesBookTest {

    @Test
    public void nextVolumeKeepsTheSeriesBookType() {
        LibrarySetUp.startApp();
        Book owned = new Book("Reader/series-1.epub", 0);
        owned.setTitle("Series 1");
        owned.setBook_state("new");
        owned.setBookType("comic");
        // The owned volume and the next one share this title id, which ties them together as one
        // series.
        owned.setSonyPublicationNameId("series");
        assertTrue(BookDbOperation.getInstance().addBook(owned));

        RSItem next = new RSItem();
        next.aid = "series-2";
        next.titleId = "series";
        next.contentsNm = "Series 2";
        next.priceIncludeTax = 100;
        Book volume = BookDbOperation.getInstance().makeSeriesBookFromRSItem(next);

        assertNotNull(volume);
        // No type is set on the RSItem, so "comic" can only come from the owned volume of the same
        // series.
        assertEquals("comic", volume.getBookType());
        assertEquals("Series 2", volume.getTitle());
    }
}

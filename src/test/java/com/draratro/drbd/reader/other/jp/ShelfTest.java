package com.draratro.drbd.reader.other.jp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.activities.SonyViewPagerActivity;
import com.draratro.drbd.mobile.reader.librarycode.util.StorageUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A book put on the device is found by the library refresh and listed when the user opens Books from Home. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShelfTest {
  /** A 1x1 PNG, the book's cover. */
  static final String COVER = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

  @Test
  public void scannedBookIsListedUnderBooks() throws Exception {
    AppStart.host();
    File book = new File(StorageUtil.getStoragePath(0, RuntimeEnvironment.getApplication()), "Books/shelf.epub");
    book.getParentFile().mkdirs();
    writeEpub(book, "A Shelf Book");
    AppStart user = new AppStart();
    user.run(AppStart.launcherIntent(), 30);
    ReaderApp.getInstance().refreshLibrary();
    for (int i = 0; i < 4; i++) AppStart.settle();

    Activity home = user.previousAlive();
    GridView tiles = home.findViewById(R.id.expandable_gridview);
    for (int i = 0; i < tiles.getChildCount(); i++) {
      if (AppStart.text(tiles.getChildAt(i).findViewById(R.id.grid_title)).equals("Books")) {
        tiles.performItemClick(tiles.getChildAt(i), i, i);
      }
    }
    AppStart.settle();
    Intent next = user.nextStarted();
    assertNotNull("Books opens the library", next);
    Activity books = user.run(next, 4);
    assertEquals(SonyViewPagerActivity.class, books.getClass());

    List<String> shown = new ArrayList<>();
    AppStart.collectTexts(books.findViewById(R.id.pager), shown);
    assertTrue("Books lists the scanned book: " + shown, shown.contains("A Shelf Book"));
  }

  static void writeEpub(File file, String title) throws Exception {
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
      put(zip, "mimetype", "application/epub+zip".getBytes(StandardCharsets.US_ASCII));
      put(zip, "META-INF/container.xml", ("<?xml version=\"1.0\"?><container version=\"1.0\""
          + " xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile full-path=\"OEBPS/content.opf\""
          + " media-type=\"application/oebps-package+xml\"/></rootfiles></container>").getBytes(StandardCharsets.UTF_8));
      put(zip, "OEBPS/content.opf", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><package xmlns=\"http://www.idpf.org/2007/opf\""
          + " version=\"3.0\" unique-identifier=\"id\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
          + "<dc:identifier id=\"id\">urn:uuid:1b4e28ba-2fa1-11d2-883f-0016d3cca428</dc:identifier><dc:title>" + title
          + "</dc:title><dc:language>ja</dc:language><dc:creator>Test Author</dc:creator></metadata><manifest>"
          + "<item id=\"cover\" href=\"cover.png\" media-type=\"image/png\" properties=\"cover-image\"/>"
          + "<item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
          + "<spine><itemref idref=\"c1\"/></spine></package>").getBytes(StandardCharsets.UTF_8));
      put(zip, "OEBPS/cover.png", Base64.getDecoder().decode(COVER));
      put(zip, "OEBPS/c1.xhtml", ("<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>c1</title></head>"
          + "<body><p>Text.</p></body></html>").getBytes(StandardCharsets.UTF_8));
    }
  }

  static void put(ZipOutputStream zip, String name, byte[] data) throws Exception {
    zip.putNextEntry(new ZipEntry(name));
    zip.write(data);
    zip.closeEntry();
  }
}

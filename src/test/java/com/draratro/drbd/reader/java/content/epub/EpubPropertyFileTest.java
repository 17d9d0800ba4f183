package com.draratro.drbd.reader.java.content.epub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import testsupport.EpubZip;

/** The store's ids are written into a downloaded EPUB and read back, the book's own bytes kept. */
@RunWith(RobolectricTestRunner.class)
public class EpubPropertyFileTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private static final byte[] MIMETYPE = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
  /**
   * A chapter with known bytes, compared after both writes to show the book's own content is
   * untouched.
   */
  private static final byte[] CHAPTER = "<html><body><p>One</p></body></html>".getBytes(StandardCharsets.UTF_8);

  @Test
  public void writeStoresIdsInTheBookAndKeepsItsEntries() throws Exception {
    File book = tmp.newFile("book.epub");
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(book))) {
      // The test later asserts that mimetype is still the first entry and still stored
      // uncompressed after both writes.
      EpubZip.putMimetype(out);
      out.putNextEntry(new ZipEntry("OEBPS/ch1.xhtml"));
      out.write(CHAPTER);
    }

    EpubPropertyFile.EpubProperties first = new EpubPropertyFile.EpubProperties();
    first.setStoreId("store-1");
    first.setEntitlementId("ent-1");
    assertTrue(EpubPropertyFile.write(book.getPath(), first));

    // A second write with other ids checks that the properties entry is replaced, not added again.
    // The listing must hold it once, with the second ids.
    EpubPropertyFile.EpubProperties second = new EpubPropertyFile.EpubProperties();
    second.setStoreId("store-2");
    second.setEntitlementId("ent-2");
    assertTrue(EpubPropertyFile.write(book.getPath(), second));

    EpubPropertyFile.EpubProperties read = EpubPropertyFile.read(book.getPath());
    assertEquals("store-2", read.getStoreId());
    assertEquals("ent-2", read.getEntitlementId());

    try (ZipFile zip = new ZipFile(book)) {
      List<String> names = new ArrayList<>();
      for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
        names.add(e.nextElement().getName());
      }
      // One properties entry, after the book's own entries; mimetype stays first and uncompressed.
      assertEquals(List.of("mimetype", "OEBPS/ch1.xhtml", "META-INF/sonyreader.xml"), names);
      assertEquals(ZipEntry.STORED, zip.getEntry("mimetype").getMethod());
      assertArrayEquals(MIMETYPE, bytes(zip, "mimetype"));
      assertArrayEquals(CHAPTER, bytes(zip, "OEBPS/ch1.xhtml"));
    }
    // Only book.epub is left in the temporary folder, so the writes leave no working copy beside
    // it.
    assertEquals(1, tmp.getRoot().list().length);
  }

  /**
   * Reads one whole entry into memory for a byte-for-byte comparison.
   */
  private static byte[] bytes(ZipFile zip, String name) throws Exception {
    try (InputStream in = zip.getInputStream(zip.getEntry(name))) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      in.transferTo(out);
      return out.toByteArray();
    }
  }
}

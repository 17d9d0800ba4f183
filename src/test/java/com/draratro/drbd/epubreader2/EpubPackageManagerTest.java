/*
 * These tests run the reader's EPUB package manager against a minimal EPUB 3 built in a temporary
 * folder. The book has a container pointing at OEBPS/content.opf, a package with one chapter in
 * its spine, and both a nav document and an NCX. The manager comes from the ReaderApplication set
 * by @Config, cast to IReaderApplication. Packages are opened by path and shared per path: each
 * open must be matched by a close before the manager forgets the path.
 */
package com.draratro.drbd.epubreader2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.draratro.drbd.epubreader2.opf.ISpineList;
import com.draratro.drbd.epubreader2.opf.ISvPage;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import testsupport.EpubZip;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Opening a book: an EPUB written here is opened through the application's package manager, and
 * its spine and table of contents are read back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReaderApplication.class)
public class EpubPackageManagerTest {
  /**
   * The folder is emptied after each test. writeEpub always uses the name book.epub, and newFile
   * fails if that name already exists, so each test writes one book at most.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  private static final String CONTAINER = "<?xml version='1.0'?>"
      + "<container version='1.0' xmlns='urn:oasis:names:tc:opendocument:xmlns:container'>"
      + "<rootfiles><rootfile full-path='OEBPS/content.opf' media-type='application/oebps-package+xml'/></rootfiles>"
      + "</container>";
  /**
   * The spine lists only c1. toc='ncx' names the NCX item that useNcxToc switches to, while the
   * nav item carries the EPUB 3 table of contents.
   */
  private static final String OPF = "<?xml version='1.0'?>"
      + "<package xmlns='http://www.idpf.org/2007/opf' version='3.0' unique-identifier='id'>"
      + "<metadata xmlns:dc='http://purl.org/dc/elements/1.1/'><dc:identifier id='id'>test-book</dc:identifier>"
      + "<dc:title>Test Book</dc:title><dc:language>en</dc:language></metadata>"
      + "<manifest>"
      + "<item id='nav' href='nav.xhtml' media-type='application/xhtml+xml' properties='nav'/>"
      + "<item id='ncx' href='toc.ncx' media-type='application/x-dtbncx+xml'/>"
      + "<item id='c1' href='chapter1.xhtml' media-type='application/xhtml+xml'/>"
      + "</manifest>"
      + "<spine toc='ncx'><itemref idref='c1'/></spine>"
      + "</package>";
  private static final String NAV = "<?xml version='1.0'?><html xmlns='http://www.w3.org/1999/xhtml' xmlns:epub='http://www.idpf.org/2007/ops'>"
      + "<body><nav epub:type='toc'><ol><li><a href='chapter1.xhtml'>Chapter One</a></li></ol></nav></body></html>";
  private static final String NCX = "<?xml version='1.0'?><ncx xmlns='http://www.daisy.org/z3986/2005/ncx/' version='2005-1'>"
      + "<head/><docTitle><text>Test Book</text></docTitle><navMap>"
      + "<navPoint id='p1' playOrder='1'><navLabel><text>Chapter One</text></navLabel><content src='chapter1.xhtml'/></navPoint>"
      + "</navMap></ncx>";
  private static final String CHAPTER = "<?xml version='1.0'?><html xmlns='http://www.w3.org/1999/xhtml'>"
      + "<head><title>Chapter One</title></head><body><p>Hello.</p></body></html>";

  private File writeEpub() throws Exception {
    return writeEpub(OPF);
  }

  /**
   * The OPF is a parameter so a test can build a book with a modified package document.
   */
  private File writeEpub(String opf) throws Exception {
    File epub = tmp.newFile("book.epub");
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(epub))) {
      // EpubZip.putMimetype writes the mimetype entry first, because the EPUB container format
      // requires that entry to come first.
      EpubZip.putMimetype(zip);
      // Each pair is a zip path and its content. The OEBPS paths match the OPF's hrefs, which are
      // relative to the OPF's folder.
      String[][] entries = {
          {"META-INF/container.xml", CONTAINER}, {"OEBPS/content.opf", opf}, {"OEBPS/nav.xhtml", NAV},
          {"OEBPS/toc.ncx", NCX}, {"OEBPS/chapter1.xhtml", CHAPTER}};
      for (String[] e : entries) {
        zip.putNextEntry(new ZipEntry(e[0]));
        // The XML declarations name no encoding, which means UTF-8, so the bytes are written as
        // UTF-8.
        zip.write(e[1].getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
      }
    }
    return epub;
  }

  @Test
  public void opensAnEpubAndReadsItsSpineAndTableOfContents() throws Exception {
    String path = writeEpub().getAbsolutePath();
    IEpubPackageManager manager = ((IReaderApplication) RuntimeEnvironment.getApplication()).getEpubPackageManager();

    // After a clean open the test expects getLastError to return 0.
    IEpubPackage ep = manager.open(path);
    assertNotNull(ep);
    assertEquals(0, ep.getLastError());
    // The second open returns the same object and raises the open count to two; the two closes
    // below depend on this.
    assertSame("a second open shares the package", ep, manager.open(path));
    assertEquals("OEBPS/content.opf", ep.getOpfPath());

    ISpineList spine = ep.getSpineList(0);
    assertNotNull(spine);
    assertEquals(1, spine.size());
    // The href stays relative to the OPF folder, as written in the manifest.
    assertEquals("chapter1.xhtml", spine.get(0).getMedia().getHref());
    assertTrue(spine.get(0).isLinear());

    ep.useNcxToc();
    String toc = ep.getTocViewUrlString();
    assertNotNull(toc);
    // After useNcxToc the TOC URL is the package's virtual path followed by the NCX's full path
    // inside the zip.
    assertTrue(toc, toc.contains(ep.getVirtualPath() + "/OEBPS/toc.ncx"));

    // The first of the two closes leaves the package registered; only the second removes it, after
    // which getEpubPackage returns null.
    manager.close(ep);
    assertSame("still open after one of two closes", ep, manager.getEpubPackage(path));
    manager.close(ep);
    assertEquals(null, manager.getEpubPackage(path));
  }

  @Test
  public void aOnePageSpineIsBothTheLowAndTheHighPageOfItsPage() throws Exception {
    IEpubPackageManager manager = ((IReaderApplication) RuntimeEnvironment.getApplication()).getEpubPackageManager();
    IEpubPackage ep = manager.open(writeEpub().getAbsolutePath());
    // Page numbers start at 1, so the single page of a one-page spine is both its low and its high
    // page.
    ISvPage page = ep.getSpineList(0).getPage(0);
    assertEquals(1, page.getLowPageNumber());
    assertEquals(1, page.getHighPageNumber());
    manager.close(ep);
  }

  @Test
  public void opensABookWhoseSpineNamesAnItemMissingFromTheManifest() throws Exception {
    // An itemref to the unknown id "gone" is placed before c1. The open must still succeed, and
    // the spine must skip the entry, leaving one item.
    String path = writeEpub(OPF.replace("<itemref idref='c1'/>", "<itemref idref='gone'/><itemref idref='c1'/>"))
        .getAbsolutePath();
    IEpubPackageManager manager = ((IReaderApplication) RuntimeEnvironment.getApplication()).getEpubPackageManager();

    IEpubPackage ep = manager.open(path);
    assertNotNull(ep);
    ISpineList spine = ep.getSpineList(0);
    assertNotNull(spine);
    assertEquals(1, spine.size());
    assertEquals("chapter1.xhtml", spine.get(0).getMedia().getHref());
    manager.close(ep);
  }
}

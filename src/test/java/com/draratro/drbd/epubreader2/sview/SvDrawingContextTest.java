/*
 * This test checks that calling setupSpineList before any package is set does not stop a later
 * call from working. After setEpubPackage, a second setupSpineList must leave the context ready.
 * The package comes from the application's package manager and is closed at the end so the manager
 * releases it.
 */
package com.draratro.drbd.epubreader2.sview;

import static org.junit.Assert.assertTrue;

import com.draratro.drbd.epubreader2.IEpubPackage;
import com.draratro.drbd.epubreader2.IEpubPackageManager;
import com.draratro.drbd.epubreader2.IReaderApplication;
import com.draratro.drbd.epubreader2.ReaderApplication;

import testsupport.EpubZip;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The drawing context of the page view readies the book's spine list. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReaderApplication.class)
public class SvDrawingContextTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void aSetupBeforeTheBookIsSetDoesNotStopTheSetupAfterIt() throws Exception {
    // This first call runs with no package set; the test only needs it to return without throwing.
    SvDrawingContext context = SvDrawingContext.newInstance(RuntimeEnvironment.getApplication());
    context.setupSpineList();

    IEpubPackageManager manager = ((IReaderApplication) RuntimeEnvironment.getApplication()).getEpubPackageManager();
    // EpubZip writes a one-book EPUB into the temporary folder, and the manager opens it by path.
    IEpubPackage ep = manager.open(EpubZip.writeBook(tmp.newFile("plain.epub"), "A Plain Book", false).getAbsolutePath());
    context.setEpubPackage(ep);
    context.setupSpineList();
    assertTrue(context.isReady());
    // Closing balances the single open, so the manager drops the package.
    manager.close(ep);
  }
}

package com.draratro.drbd.mobile.reader.librarycode.reading2.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The licence check before a DRM book plays, with the DRM library of this machine (the native
 * stand-in, an unactivated device): the manager starts, and the book has no licence.
 */
@RunWith(RobolectricTestRunner.class)
public class DrmLicenceCheckTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // the app's native library folder is where the build put the DRM libraries
        context.getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
    }

    @After
    public void tearDown() {
        // The manager is shut down after each test, so the next test's initialize starts with none
        // running.
        DrmManagerUtil.shutdownDrmManager();
    }

    @Test
    public void protectedBookOnAnUnactivatedDeviceIsNotPlayable() throws Exception {
        File book = new File(context.getFilesDir(), "protected.mnh");
        try (FileOutputStream out = new FileOutputStream(book)) {
            out.write(new byte[] {1, 2, 3, 4});
        }

        // The start is asserted first, so a manager that failed to start is not mistaken for a
        // book without a licence.
        assertTrue(DrmManagerUtil.initializeDrmManager(context));
        assertFalse(DrmManagerUtil.checkPlayableContent(context, book.getPath()));
    }
}

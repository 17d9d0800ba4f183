package com.draratro.drbd.reader.android.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import com.draratro.drbd.mobile.reader.librarycode.util.StorageUtil;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** In scoped storage the Reader folder and the library's stored paths live in the app's own folder. */
@RunWith(RobolectricTestRunner.class)
public class ReaderFileSystemTest {

    @Test
    public void scopedStorageKeepsReaderFolderInAppFolder() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The cached card path is cleared so the paths come from this test's storage, not from a
        // value an earlier test left.
        ReaderFileSystem.sdCardPath = null;
        File appDir = context.getExternalFilesDirs(null)[0];

        assertEquals(appDir.getAbsolutePath() + "/Reader/downloads", ReaderFileSystem.getReaderDownloadPath(context));
        String book = new File(appDir, "Reader/downloads/a.epub").getAbsolutePath();
        assertEquals(StorageUtil.STORAGE_INTERNAL, StorageUtil.getStorageId(context, book));
        // A path's storage id maps back to the folder it lies under: here STORAGE_INTERNAL maps to
        // the app folder.
        assertEquals(appDir.getAbsolutePath(), StorageUtil.getStoragePath(StorageUtil.getStorageId(context, book), context));
    }
}

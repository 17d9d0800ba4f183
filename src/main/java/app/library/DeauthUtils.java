/*
 * Clears local account data. doDeauth2 empties the recommendation and item tables, then wipes book
 * content, resets related tables, fires the book DB listener and clears the reader cache.
 * forceDeauthForUpgrade separately deletes the nphome directory under the app's data directory.
 */
package app.library;

import com.draratro.drbd.java.io.FileSystem;
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.db.AnnotationDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.CollectionDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.ExternalBookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.RSItemDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.RecommendationDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.ThumbnailDbOperation;
import com.draratro.drbd.reader.AppModule.AppNetworkPreferencesIf;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.android.util.ReaderFileSystem;

import java.io.File;

import app.storage.ContentFileManager;

public abstract class DeauthUtils {
    public static final int DEFAULT_CODE = 0;

    /**
     * Clears recommendation data first, then runs the book database steps in a fixed order. Each
     * of the two table clears has its own try, so a failure there is ignored and does not stop the
     * later steps.
     */
    public static void doDeauth2() {
        try {
            RecommendationDbOperation.getInstance().deleteTable();
        } catch (Exception unused) {
        }
        try {
            // Both item tables share one try, so a failure on the first skips the second.
            RSItemDbOperation.getInstance().deleteTable("newpublications");
            RSItemDbOperation.getInstance().deleteTable("freebooks");
        } catch (Exception unused2) {
        }
        LogAdapter.verbose("BookUtils", "doDeauth()");
        LogAdapter.verbose("BookUtils", "DB Deauth: START");
        // One try covers the whole sequence, so the first exception skips every later step and is
        // only logged. The contents of both book stores are wiped before the sanity check runs,
        // and listeners are fired after that check.
        try {
            BookDbOperation.getInstance().resetDupesDBTable();
            BookDbOperation.getInstance().wipeSonyContents();
            ExternalBookDbOperation.getInstance().wipeSonyContents();
            BookDbOperation.getInstance().performSanityCheck();
            BookDbOperation.fireDbListener();
            // Deletes the files in the reader cache directory of the application context.
            ContentFileManager.clearDirectory(ReaderFileSystem.getReaderCachePath(ClientConfigMgr.getAppContext()));
            AnnotationDbOperation.getInstance().postLogoutProc();
            ThumbnailDbOperation.getInstance().postLogoutProc();
            CollectionDbOperation.getInstance().postLogoutProc();
        } catch (Exception e) {
            LogAdapter.error("BookUtils", new StringBuilder("DB Deauth: exception: ").append(e).toString(), e);
        }
    }

    public static void forceDeauthForUpgrade() {
        // The directory is resolved under the application's private data directory, so the path
        // depends on the installed app.
        String path = AppNetworkPreferencesIf.getInstance().getContext().getApplicationInfo().dataDir + "/nphome";
        LogAdapter.verbose("u", "Forced deauth for upgrade: deleting directory: \"" + path + "\"");
        // The deletion result is only logged. A failed delete does not raise an error.
        LogAdapter.verbose("u", "deleteNpHomeDirectory: done deleting directory(success=" + FileSystem.deleteDirectory(new File(path)) + "): \"" + path + "\"");
    }
}

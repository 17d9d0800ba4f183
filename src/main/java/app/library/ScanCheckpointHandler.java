/*
 * Reacts to a library scan in two ways: it stores each scanned book with its cover and thumbnail,
 * and it turns scan start, completion and cancellation checkpoints into user notifications and
 * scan-state resets. The start checkpoint records a timestamp, and the completion and cancellation
 * branches use it to delay their message. Running flags live on the SdScanManager singleton and
 * the timestamp on the GuiOperations singleton. The start checkpoint must therefore arrive first
 * for the delay to be measured from this scan's start.
 */
package app.library;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Message;
import android.os.SystemClock;

import app.resources.DelayedTask;
import app.resources.GuiOperations;
import app.resources.ResourceIds;
import app.resources.ScanNotifyTask;
import app.resources.ScanStateResetTask;
import app.resources.SdScanManager;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.Thumbnail;
import com.draratro.drbd.mobile.reader.librarycode.db.ThumbnailDbOperation;
import com.draratro.drbd.reader.android.util.LogAdapter;

public final class ScanCheckpointHandler implements ThumbnailProcessor, CheckpointListener
{
    /**
     * Log tag, which evaluates to "h:ScanCheckpointHandler".
     */
    public static final String TAG = "h:" + ScanCheckpointHandler.class.getSimpleName();

    @Override
    public final void processThumbnail(BookThumbnailRequest result)
    {
        if (result != null)
        {
            Book book = result.book;
            String thumbnailPath = result.thumbnailPath;
            // Both a thumbnail path and a book are needed to persist. The cover bytes are set on
            // the book first, so the book passed to addBook already carries them.
            if (thumbnailPath != null && book != null) {
                byte[] frontCover = DefaultThumbnails.buildFrontCover(thumbnailPath);
                book.setFrontcover(frontCover);

                BookDbOperation.getInstance().addBook(book);

                ThumbnailDbOperation.getInstance().addThumbnail(new Thumbnail(book), true);

                LogAdapter.verbose(TAG, "Result: " + result.describe());
            } else {
                LogAdapter.warn(TAG, "Result: " + result.describe());

                // Without a book there is no file path to report, so only the warning is logged.
                if (book != null) {
                    GuiOperations.getInstance();
                    String bookFilePath = book.getAbsolutePath(ClientConfigMgr.getAppContext());
                    Message message = new Message();
                    message.what = 51;
                    Context appContext = ClientConfigMgr.getAppContext();
                    // Falls back to the application object's context when the config manager has
                    // none, so the skipped-file message can still be formatted with the book's
                    // path.
                    message.obj = (appContext == null ? ReaderApp.instance.getApplicationContext() : appContext)
                            .getString(ResourceIds.STR_MSG_SCAN_SKIPPED, bookFilePath);
                    GuiOperations.showToastError(message);
                }
            }
        }
        else
        {
            LogAdapter.warn(TAG, "Result: Processed book is null!");
        }
    }

    public final void onCheckpoint(ScanEvent event)
    {
        LogAdapter.verbose(TAG, "Checkpoint: " + event);
        // Branches on the enum's ordinal, so reordering ScanEvent constants changes which branch
        // each event takes: 0 is start, 1 completion and 2 cancellation.
        switch (event.ordinal()) {
            case 1:
            {
                GuiOperations guiOperations = GuiOperations.getInstance();
                LogAdapter.verbose("GUIOperations", "showScanCompletedNotification");
                int messageId = ResourceIds.STR_MSG_SDCARD_SCAN_COMPLETED;
                // Show the message no sooner than two seconds after the scan started
                long delay = 2000L - (SystemClock.uptimeMillis() - guiOperations.lastTime);
                ScanNotifyTask notifyTask = new ScanNotifyTask(guiOperations, messageId);
                // If the scan started at uptime 10000 ms and ends at 10500, delay is 1500 and the
                // message is handed to a new thread. If 2000 ms or more have passed, it shows at
                // once.
                if (delay <= 0L) {
                    notifyTask.run();
                } else {
                    new Thread(new DelayedTask(notifyTask, delay)).start();
                }
                SdScanManager scanManager = SdScanManager.getInstance();
                // Clearing both flags marks that no scan is running. The reset task is posted to
                // the manager's handler only when a callback is registered.
                scanManager.scanHelperRunning = false;
                scanManager.scanAndFetchRunning = false;
                if (scanManager.callback != null) {
                    scanManager.handler.post(new ScanStateResetTask(scanManager));
                }
                // Only completion notifies database listeners; cancellation skips this.
                BookDbOperation.fireDbListener();
                break;
            }

            case 2:
            {
                GuiOperations guiOperations = GuiOperations.getInstance();
                LogAdapter.verbose("GUIOperations", "showScanCanceledNotification");
                int messageId = ResourceIds.STR_MSG_SDCARD_SCAN_CANCELLED;
                // Show the message no sooner than two seconds after the scan started
                long delay = 2000L - (SystemClock.uptimeMillis() - guiOperations.lastTime);
                ScanNotifyTask notifyTask = new ScanNotifyTask(guiOperations, messageId);
                if (delay <= 0L) {
                    notifyTask.run();
                } else {
                    new Thread(new DelayedTask(notifyTask, delay)).start();
                }
                SdScanManager scanManager = SdScanManager.getInstance();
                scanManager.scanHelperRunning = false;
                scanManager.scanAndFetchRunning = false;
                if (scanManager.callback != null) {
                    scanManager.handler.post(new ScanStateResetTask(scanManager));
                }
                break;
            }

            case 0:
            {
                GuiOperations guiOperations = GuiOperations.getInstance();
                ((NotificationManager) ClientConfigMgr.getAppContext().getSystemService("notification")).cancel(10001);
                guiOperations.showScanNotification(ResourceIds.STR_MSG_SDCARD_SCAN_STARTED);
                // Taken after the start notification is shown; completion and cancellation
                // subtract this from the current uptime.
                guiOperations.lastTime = SystemClock.uptimeMillis();
                break;
            }

            default:
                LogAdapter.warn(TAG, "Unknown checkpoint state: " + event);
                break;
        }
    }
}

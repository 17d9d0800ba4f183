package app.library;

import android.app.Activity;
import android.content.DialogInterface;

import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.externalif.ExternalTask;
import com.draratro.drbd.mobile.reader.librarycode.externalif.ExternalTaskScheduler;
import com.draratro.drbd.mobile.reader.librarycode.externalif.Fullfilment;

/**
 * "Download again" answer for a purchased book whose file is gone: the book goes back to
 * "not downloaded" and its download is queued.
 */
public final class DownloadAgainListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final String path;
    public final Book book;

    public DownloadAgainListener(Activity activity, String path, Book book) {
        this.activity = activity;
        this.path = path;
        this.book = book;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        Book notDownloaded = book.convertTo_NotDownloaded(true);
        Book target = notDownloaded != null ? notDownloaded : book;
        target.setBook_state("downloadingprogress");
        BookDbOperation.getInstance().update(target, true);
        ExternalTask task = new ExternalTask(6);
        task.setObj(new Fullfilment(target));
        ExternalTaskScheduler.getInstance().addTask(task);
    }
}

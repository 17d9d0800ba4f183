package app.resources;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.library.ExternalCopyDoneTask;

import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.reader.android.util.LogAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Asks whether the books found on external storage outside the reader folder should be copied
 * into it. On OK each book file is copied to "Reader/" on the same storage, off the UI thread, and
 * its record is pointed at the copy; the count copied is then shown (ExternalCopyDoneTask).
 */
public final class ExternalBooksConfirmRunnable implements Runnable {
    private static final String TAG = "ExternalBooksConfirm";
    private static final String READER_FOLDER = "Reader/";

    public final AppCompatActivity activity;
    public final ArrayList<Book> books;

    public ExternalBooksConfirmRunnable(AppCompatActivity activity, ArrayList<Book> books) {
        this.activity = activity;
        this.books = books;
    }

    @Override
    public void run() {
        new AlertDialog.Builder(activity)
                .setMessage(ResourceIds.STR_MSG_EXTERNAL_COPY)
                .setPositiveButton(ResourceIds.STR_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The file copying runs on a new thread so the UI thread is not blocked.
                        // The result goes back through runOnUiThread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                int copied = copyBooks(activity.getApplicationContext());
                                activity.runOnUiThread(new ExternalCopyDoneTask(copied));
                            }
                        }).start();
                    }
                })
                .setNegativeButton(ResourceIds.STR_CANCEL, null)
                .show();
    }

    /**
     * Returns how many books were copied and had their record changed. Skipped and failed books
     * are not counted.
     */
    private int copyBooks(Context context) {
        int copied = 0;
        for (Book book : books) {
            String storagePath = book.getStorage_path();
            String absolutePath = book.getAbsolutePath(context);
            // Only paths relative to their storage can be moved under that storage's reader folder.
            if (TextUtils.isEmpty(storagePath) || storagePath.startsWith("/") || !absolutePath.endsWith(storagePath)) {
                continue;
            }
            File source = new File(absolutePath);
            String newStoragePath = READER_FOLDER + source.getName();
            // Worked example: absolutePath "/storage/sd/Books/a.epub" with storagePath
            // "Books/a.epub" gives target "/storage/sd/Reader/a.epub" and new storage path
            // "Reader/a.epub".
            File target = new File(absolutePath.substring(0, absolutePath.length() - storagePath.length()), newStoragePath);
            // An existing target is never overwritten. Two books with the same file name therefore
            // copy only the first.
            if (!source.isFile() || target.exists()) {
                continue;
            }
            try {
                copyFile(source, target);
            } catch (IOException e) {
                LogAdapter.error(TAG, "copy failed: " + absolutePath, e);
                // A partly written target is removed, so a later run does not skip this book as
                // already copied.
                target.delete();
                continue;
            }
            // The record changes only after a complete copy. The source file stays where it was.
            book.setStorage_path(newStoragePath);
            BookDbOperation.getInstance().update(book, true);
            copied++;
        }
        return copied;
    }

    /**
     * The result of mkdirs is not checked. A folder that cannot be made shows up as the
     * FileOutputStream's IOException.
     */
    private static void copyFile(File source, File target) throws IOException {
        File parent = target.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // Both streams close on every path, including a failed read or write.
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}

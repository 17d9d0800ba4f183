/*
 * Keeps the last reported download percentage for each book id and broadcasts every update to
 * DbListener. Updates and reads share the class lock, and the listener call happens after that
 * lock is released.
 */
package com.draratro.drbd.mobile.reader.librarycode.externalif;

import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.dblistener.DbListener;

import java.util.HashMap;

public class DownloadProgressCache
{
    public static final HashMap progressMap = new HashMap();

    /**
     * A book with no entry, including one already completed, reads as 0.
     */
    public synchronized static int getProgress(final int bookId)
    {
        if (DownloadProgressCache.progressMap.containsKey(bookId))
        {
            return (Integer) DownloadProgressCache.progressMap.get(bookId);
        }
        return 0;
    }

    public synchronized static void onProgressComplete(final int bookId)
    {
        DownloadProgressCache.progressMap.remove(bookId);
    }

    public static void onProgressUpdate(final int bookId, final int percent)
    {
        synchronized (DownloadProgressCache.class)
        {
            DownloadProgressCache.progressMap.put(bookId, percent);
        }
        // Only the key, opcode 4 and the progress are set on this Book, so listeners receive a
        // partial record.
        final Book updatedBook = new Book();
        updatedBook.setPrimaryKey(bookId);
        updatedBook.setOpcode(4);
        updatedBook.downloadProgress = percent;
        DbListener.getInstance().callUpdateListener(updatedBook, 1);
    }
}

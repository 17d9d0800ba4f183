package app.library;

import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;


import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * ThumbnailCache
 */
public final class ThumbnailCache {

    public static ThumbnailCache instance;

    public final int mode;

    public Object items;
    public Object key;

    public ThumbnailCache() {
        mode = 0;
    }

    /**
     * Synchronized so only one shared cache is ever made, starting with an empty list and an empty
     * key.
     */
    public static synchronized ThumbnailCache getInstance() {
        if (instance == null) {
            ThumbnailCache cache = new ThumbnailCache();
            cache.items = new ArrayList();
            cache.key = "";
            instance = cache;
        }
        return instance;
    }

    /**
     * Delete thumbnails in imageDir whose names contain the file's base name,
     * or, when the flag is set, those whose names do not.
     */
    public static void deleteThumbnails(Context context, String fileName, boolean isNotContainSpeficiedFileName) {
        File file = new File(fileName);
        String bookNameWithoutExt = file.getName();
        int dot = bookNameWithoutExt.lastIndexOf('.');
        // A dot at index 0 is kept, so a name like ".hidden" is used whole rather than becoming
        // empty.
        if (dot > 0) {
            bookNameWithoutExt = bookNameWithoutExt.substring(0, dot);
        }

        ContextWrapper cw = new ContextWrapper(context);
        File dir = cw.getDir("imageDir", Context.MODE_PRIVATE);
        if (dir.exists() && dir.isDirectory() && !TextUtils.isEmpty(bookNameWithoutExt)) {
            // For "dir/MyBook.epub" the pattern is "MyBook_tb_", so "MyBook_tb_3.png" matches
            // while "Other_tb_1.png" does not.
            String lpstrFullPath = bookNameWithoutExt + "_tb_";
            for (final File entry : dir.listFiles()) {
                if ((entry.getPath()).contains("_tb_")) {
                    boolean b = entry.getName().contains(lpstrFullPath);
                    // The flag flips the match, so one call removes either this book's thumbnails
                    // or every other book's.
                    if ((!isNotContainSpeficiedFileName && b) ||
                            (isNotContainSpeficiedFileName && !b)) {
                        entry.delete();
                    }
                }
            }
        }
    }

    /**
     * Load the per-page bookmark flags in a background thread.
     * @param reader the reader application
     * @param bookId book id
     * @param pageCount page count
     * @param force if true, always load
     */
    public void loadThumbnails(ReaderApp reader, String bookId, int pageCount, boolean force) {

        Object previousKey = key;
        // The key is updated before validation, so an invalid call still changes what the next
        // call compares against.
        key = bookId;
        if (TextUtils.isEmpty(bookId) || reader == null) {
            return;
        }
        // Loads again when forced, when the book changed, or when the cached count differs from
        // pageCount.
        if (force || !bookId.equals(previousKey) || ((ArrayList) items).size() != pageCount) {
            PageLoadRequest req = new PageLoadRequest(reader, bookId, pageCount, this);
            // A new executor is made per load and never shut down.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(new PageMarkupTask(req));
        }
    }

    /**
     * Takes the per-page entries of a finished load on the UI thread; the list object stays the
     * same, so adapters holding it see the new entries.
     */
    public void onPagesLoaded(ArrayList entries) {
        ArrayList list = (ArrayList) items;
        list.clear();
        list.addAll(entries);
    }

    /** A bookmark was added to or removed from the page (index from 0). */
    public void updateBookmark(int pageIndex, boolean marked) {
        ArrayList list = (ArrayList) items;
        if (pageIndex >= 0 && pageIndex < list.size()) {
            ((ScanState) list.get(pageIndex)).enabled = marked;
        }
    }

    @Override
    public String toString() {
        switch (mode) {
            case 0:
                return super.toString();

            default:
                String s = "[ ";
                if (this.items != null) {
                    // This mode reads exactly nine values from the buffer.
                    for (int i = 0; i < 9; ++i) {
                        s = s + ((ItemBuffer) this.items).values[i] + " ";
                    }
                }
                s += "] " + this.items;
                return s;
        }
    }

    public ThumbnailCache(ItemSource itemSource) {
        mode = 1;
        key = itemSource;
    }
}

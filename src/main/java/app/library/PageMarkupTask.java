/*
 * Worker-thread job that builds one ScanState per page, 1 through pageCount, flagging pages that
 * carry any of the book's markups. It then posts the list to the main thread for
 * ThumbnailCache.onPagesLoaded. Markups come from the book's AppMarkupStore. A missing package
 * leaves every page unflagged, and a null reader posts an empty list.
 */
package app.library;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.draratro.drbd.epubreader2.IEpubMarkup;
import com.draratro.drbd.epubreader2.IEpubPackage;
import com.draratro.drbd.epubreader2.ReaderApplication;
import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.AppMarkupStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Page markup task.
 */
public final class PageMarkupTask implements Runnable {

    /** Page markup request */
    public final PageLoadRequest req;
    /** Per-page bookmark entries */
    public final ArrayList entries;
    /** Handler for passing entries to UI thread */
    public final Handler handler;

    /**
     * The handler is bound to the main looper, so the task may be built on any thread; entries is
     * filled only by run().
     */
    public PageMarkupTask(PageLoadRequest req) {
        this.req = req;
        entries = new ArrayList();
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void run() {
        String bookId = req.bookId;
        ReaderApplication reader = req.reader;
        // Even with no reader the post below still happens, so the cache is cleared to an empty
        // list.
        if (reader != null) {
            List markups = null;
            IEpubPackage epubPackage = reader.getEpubPackageManager().getEpubPackage(bookId);
            if (epubPackage != null) {
                AppMarkupStore markupStore = (AppMarkupStore) epubPackage.getMarkupStore();
                markupStore.setMarkupType(1);
                markups = markupStore.retrieveMarkups(bookId, false);
            }
            // Entry i holds page i + 1, matching the 0-based index used by
            // ThumbnailCache.updateBookmark.
            for (int i = 0; i < req.pageCount; i++) {
                boolean marked = false;
                int page = i + 1;

                if (markups != null) {
                    for (Object m : markups) {
                        IEpubMarkup markup = (IEpubMarkup) m;
                        int mp = markup.getPageNumber();
                        if (mp == 0) {
                            // Without a page number, take half the third CFI step as the page.
                            String cfi = markup.getStartCfi();
                            mp = 0;
                            if (!TextUtils.isEmpty(cfi)) {
                                // Splits on '/' or '['. For example, epubcfi(/6/14[ch1]!/4) gives
                                // parts epubcfi(, 6, 14 and so on, so parts[2] is 14 and the page
                                // is 7.
                                String[] parts = cfi.split("[/\\[]");
                                if (parts.length > 2 && !TextUtils.isEmpty(parts[2])) {
                                    String pstr = parts[2];
                                    try {
                                        // A short CFI like /6/8) leaves 8) in parts[2]; the paren
                                        // is stripped, giving page 4. A non-number keeps mp at 0,
                                        // which no page matches.
                                        if (pstr.endsWith(")")) {
                                            pstr = pstr.substring(0, pstr.length() - 1);
                                        }
                                        mp = Integer.parseInt(pstr) / 2;
                                    } catch (NumberFormatException e) {
                                        // do nothing
                                    }
                                }
                            }
                        }
                        if (mp == page) {
                            marked = true;
                            break;
                        }
                    }
                }

                ScanState state = new ScanState();
                state.count = page;
                state.enabled = marked;
                entries.add(state);
            }
        }

        // Return with result in UI thread.
        Runnable r = () -> req.callback.onPagesLoaded(entries);
        handler.post(r);
    }
}

package com.draratro.drbd.epubreader2;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The markups of one book, held in memory for as long as its package is open. A bookmark is
 * found by its start CFI, a highlight by its start and end CFI.
 */
public class EpubMarkupStore implements IEpubMarkupStore {
    private final String mContentPath;
    private final List<IEpubMarkup> mMarkups = new ArrayList<>();

    private EpubMarkupStore(String contentPath) {
        mContentPath = contentPath;
    }

    public static EpubMarkupStore newInstance(String contentPath) {
        return new EpubMarkupStore(contentPath);
    }

    private static boolean same(IEpubMarkup a, IEpubMarkup b) {
        // A bookmark and a highlight never match, even at the same start CFI.
        if ((a instanceof IEpubHighlight) != (b instanceof IEpubHighlight)) {
            return false;
        }
        if (!TextUtils.equals(a.getStartCfi(), b.getStartCfi())) {
            return false;
        }
        // Text, page number and content path play no part.
        return !(a instanceof IEpubHighlight) || TextUtils.equals(a.getEndCfi(), b.getEndCfi());
    }

    @Override
    public synchronized void addMarkup(IEpubMarkup markup) {
        if (markup == null) {
            return;
        }
        // Stamps the caller's object itself.
        markup.setContentPath(mContentPath);
        // An equal markup already stored is replaced, and the new one goes to the end of the list.
        delMarkup(markup);
        mMarkups.add(markup);
    }

    @Override
    public synchronized void clearMarkupList() {
        mMarkups.clear();
    }

    @Override
    public synchronized void delMarkup(IEpubMarkup markup) {
        if (markup == null) {
            return;
        }
        for (Iterator<IEpubMarkup> it = mMarkups.iterator(); it.hasNext(); ) {
            if (same(it.next(), markup)) {
                it.remove();
            }
        }
    }

    @Override
    public synchronized List<IEpubMarkup> getMarkups() {
        // A copy, so callers can iterate while the store changes.
        return new ArrayList<>(mMarkups);
    }

    @Override
    public void saveStore() {
        // Held in memory only; nothing to write.
    }
}

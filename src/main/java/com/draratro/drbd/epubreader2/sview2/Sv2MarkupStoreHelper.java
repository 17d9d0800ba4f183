package com.draratro.drbd.epubreader2.sview2;

import android.text.TextUtils;

import com.draratro.drbd.epubreader2.EpubBookmark;
import com.draratro.drbd.epubreader2.EpubMarkupStore;
import com.draratro.drbd.epubreader2.IEpubBookmark;
import com.draratro.drbd.epubreader2.IEpubMarkup;
import com.draratro.drbd.epubreader2.IEpubMarkupStore;
import com.draratro.drbd.epubreader2.IEpubPackage;
import com.draratro.drbd.epubreader2.sview.CFIUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Page bookmarks for the sview2 views on top of a package's markup store: a page is marked
 * when a bookmark's CFI points at its spine step. Every change is saved at once. A package without
 * a store gets one held in memory.
 */
public class Sv2MarkupStoreHelper implements ISv2MarkupStore {
    private final IEpubMarkupStore mStore;

    private Sv2MarkupStoreHelper(IEpubPackage epub) {
        IEpubMarkupStore store = epub.getMarkupStore();
        mStore = store != null ? store : EpubMarkupStore.newInstance(epub.getContentPath());
    }

    public static ISv2MarkupStore newInstance(IEpubPackage epub) {
        return new Sv2MarkupStoreHelper(epub);
    }

    @Override
    public boolean isMarked(ISv2PageData pageData) {
        return !findBookmarks(pageData).isEmpty();
    }

    @Override
    public void mark(ISv2PageData pageData, boolean mark) {
        List<IEpubMarkup> bookmarks = findBookmarks(pageData);
        if (mark && bookmarks.isEmpty()) {
            mStore.addMarkup(EpubBookmark.newInstance(
                    String.format(Locale.US, "epubcfi(%s)", pageData.getCfiStep()), "", pageData.getPageNumber()));
            mStore.saveStore();
        } else if (!mark && !bookmarks.isEmpty()) {
            for (IEpubMarkup bookmark : bookmarks) {
                mStore.delMarkup(bookmark);
            }
            mStore.saveStore();
        }
    }

    private List<IEpubMarkup> findBookmarks(ISv2PageData pageData) {
        String step = CFIUtils.normalizeStep(pageData.getCfiStep());
        List<IEpubMarkup> found = new ArrayList<>();
        List<IEpubMarkup> markups = mStore.getMarkups();
        if (markups != null) {
            for (IEpubMarkup markup : markups) {
                if (markup instanceof IEpubBookmark
                        && TextUtils.equals(CFIUtils.normalizeStep(markup.getStartCfi()), step)) {
                    found.add(markup);
                }
            }
        }
        return found;
    }

    @Override
    public void addMarkup(IEpubMarkup markup) {
        mStore.addMarkup(markup);
    }

    @Override
    public void clearMarkupList() {
        mStore.clearMarkupList();
    }

    @Override
    public void delMarkup(IEpubMarkup markup) {
        mStore.delMarkup(markup);
    }

    @Override
    public List<IEpubMarkup> getMarkups() {
        return mStore.getMarkups();
    }

    @Override
    public void saveStore() {
        mStore.saveStore();
    }
}

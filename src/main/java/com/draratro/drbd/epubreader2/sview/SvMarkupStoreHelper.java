package com.draratro.drbd.epubreader2.sview;

import android.text.TextUtils;

import com.draratro.drbd.epubreader2.EpubBookmark;
import com.draratro.drbd.epubreader2.EpubMarkupStore;
import com.draratro.drbd.epubreader2.IEpubBookmark;
import com.draratro.drbd.epubreader2.IEpubMarkup;
import com.draratro.drbd.epubreader2.IEpubMarkupStore;
import com.draratro.drbd.epubreader2.IEpubPackage;
import com.draratro.drbd.epubreader2.opf.ISpine;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Page bookmarks for the single-page views on top of a package's markup store: a spine is marked
 * when a bookmark's CFI points at its spine step. Every change is saved at once. A package without
 * a store gets one held in memory.
 */
public class SvMarkupStoreHelper implements ISvMarkupStore {
    private final IEpubMarkupStore mStore;

    protected SvMarkupStoreHelper(IEpubPackage epub) {
        IEpubMarkupStore store = epub.getMarkupStore();
        mStore = store != null ? store : EpubMarkupStore.newInstance(epub.getContentPath());
    }

    public static ISvMarkupStore newInstance(IEpubPackage epub) {
        return new SvMarkupStoreHelper(epub);
    }

    @Override
    public boolean isMarked(ISpine spine) {
        return isMarked(spine.getCfiStep());
    }

    @Override
    public void mark(ISpine spine, boolean mark) {
        mark(spine.getCfiStep(), spine.getPageNumber(), mark);
    }

    /** Whether a bookmark points at the page of this spine step. */
    public boolean isMarked(String cfiStep) {
        return !findBookmarks(cfiStep).isEmpty();
    }

    /** Adds a bookmark at the page of this spine step, or removes the ones there. */
    public void mark(String cfiStep, int pageNumber, boolean mark) {
        List<IEpubMarkup> bookmarks = findBookmarks(cfiStep);
        // Marking a page that is already marked adds nothing. Unmarking removes every bookmark
        // there. The store is saved only when something changed.
        if (mark && bookmarks.isEmpty()) {
            mStore.addMarkup(EpubBookmark.newInstance(
                    String.format(Locale.US, "epubcfi(%s)", cfiStep), "", pageNumber));
            mStore.saveStore();
        } else if (!mark && !bookmarks.isEmpty()) {
            for (IEpubMarkup bookmark : bookmarks) {
                mStore.delMarkup(bookmark);
            }
            mStore.saveStore();
        }
    }

    private List<IEpubMarkup> findBookmarks(String cfiStep) {
        // Both the stored CFIs and the step go through normalizeStep, so they match whenever their
        // normalised forms are equal.
        String step = CFIUtils.normalizeStep(cfiStep);
        List<IEpubMarkup> found = new ArrayList<>();
        List<IEpubMarkup> markups = mStore.getMarkups();
        if (markups != null) {
            for (IEpubMarkup markup : markups) {
                // Only bookmarks count. Other markups at the same step neither mark the page nor
                // get removed.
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
        // Unlike mark, these pass-throughs do not save. The caller must call saveStore.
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

package com.draratro.drbd.epubreader2.sview2;

import com.draratro.drbd.epubreader2.IEpubMarkup;
import com.draratro.drbd.epubreader2.IEpubPackage;
import com.draratro.drbd.epubreader2.sview.SvMarkupStoreHelper;

import java.util.List;

/**
 * Page bookmarks for the sview2 views: the single-page views' store (SvMarkupStoreHelper), asked by the
 * sview2 page's spine step and page number.
 */
public class Sv2MarkupStoreHelper implements ISv2MarkupStore {
    private final SvMarkupStoreHelper mStore;

    private Sv2MarkupStoreHelper(IEpubPackage epub) {
        mStore = (SvMarkupStoreHelper) SvMarkupStoreHelper.newInstance(epub);
    }

    public static ISv2MarkupStore newInstance(IEpubPackage epub) {
        return new Sv2MarkupStoreHelper(epub);
    }

    @Override
    public boolean isMarked(ISv2PageData pageData) {
        return mStore.isMarked(pageData.getCfiStep());
    }

    @Override
    public void mark(ISv2PageData pageData, boolean mark) {
        mStore.mark(pageData.getCfiStep(), pageData.getPageNumber(), mark);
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

package com.draratro.drbd.epubreader2.sview2;

import com.draratro.drbd.epubreader2.IEpubPackage;
import com.draratro.drbd.epubreader2.sview.SvMarkupStoreHelper;

/**
 * Page bookmarks for the sview2 views: the single-page views' store (SvMarkupStoreHelper), asked by the
 * sview2 page's spine step and page number.
 */
public class Sv2MarkupStoreHelper extends SvMarkupStoreHelper implements ISv2MarkupStore {

    private Sv2MarkupStoreHelper(IEpubPackage epub) {
        super(epub);
    }

    public static Sv2MarkupStoreHelper newInstance(IEpubPackage epub) {
        return new Sv2MarkupStoreHelper(epub);
    }

    @Override
    public boolean isMarked(ISv2PageData pageData) {
        // The lookup uses the spine step only; the page number plays no part.
        return isMarked(pageData.getCfiStep());
    }

    @Override
    public void mark(ISv2PageData pageData, boolean mark) {
        // The page number is stored with the mark.
        mark(pageData.getCfiStep(), pageData.getPageNumber(), mark);
    }
}

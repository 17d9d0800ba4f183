/*
 * Spine list for the second scrolling view in which each spine item is one page, so page ids are
 * zero-based positions from 0 to size minus 1. It is marked ready on construction, and the next
 * and previous id steps return -1 beyond either end.
 */
package com.draratro.drbd.epubreader2.sview2;

import com.draratro.drbd.epubreader2.IEpubPackage;
import com.draratro.drbd.epubreader2.IReaderApplication;
import com.draratro.drbd.epubreader2.opf.SpineList;

import org.xmlpull.v1.XmlPullParserException;

public class Sv2SpineList extends SpineList implements ISv2SpineList {

    private Sv2SpineList(IReaderApplication aContext
            , IEpubPackage aPackage, String aPackNormalizedName) {
        super(aContext, aPackage, aPackNormalizedName);
        // Marked ready right after the base constructor.
        setReady(true);
    }

    public static ISv2SpineList newInstance(IReaderApplication aContext, IEpubPackage aPackage, String aPackageName)
        throws XmlPullParserException {
        return new Sv2SpineList(aContext, aPackage, aPackageName);
    }

    @Override
    public int getMaxPageNumber() {
        // Page numbers start at 1, one per spine item, so the highest is the number of spine items.
        return size();
    }

    @Override
    public int nextPageId(int aPageId) {
        int lNextPageId = aPageId + 1;
        // Example: with five items, nextPageId(4) gives 5, which is not below 5, so the result is
        // -1.
        if (lNextPageId >= 0 && lNextPageId < size()) {
            return lNextPageId;
        }
        return -1;
    }

    @Override
    public int prevPageId(int aPageId) {
        int lPrevPageId = aPageId - 1;
        // Example: prevPageId(0) gives -1, which fails the lower bound and returns -1.
        if (lPrevPageId >= 0 && lPrevPageId < size()) {
            return lPrevPageId;
        }
        return -1;
    }
}

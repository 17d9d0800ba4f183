/*
 * Declares the source of per-spine page data: set the package, get data by spine number, mark
 * spines, dispose data and reset around a start number.
 */
package com.draratro.drbd.epubreader2.sview;

import com.draratro.drbd.epubreader2.IEpubPackage;
import com.draratro.drbd.epubreader2.IPageData;
import com.draratro.drbd.epubreader2.opf.ISpine;

interface IPageDataFactory {
    void setEpubPackage(IEpubPackage epub);

    ISvPageData get(int spineNo);

    void mark(ISpine spine, boolean mark);

    void dispose(IPageData pageData);

    void reset(int startNo, int iGetFrontPageCount, int iGetBackPageCount);
}

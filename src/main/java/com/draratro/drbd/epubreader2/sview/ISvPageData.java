/*
 * Page data and page info for one page, adding an update step, its ISvPage, a bitmap, tap areas
 * and lock and unlock calls.
 */
package com.draratro.drbd.epubreader2.sview;

import android.graphics.Bitmap;

import com.draratro.drbd.epubreader2.IEpubPageInfo;
import com.draratro.drbd.epubreader2.IPageData;
import com.draratro.drbd.epubreader2.opf.ISvPage;
import com.draratro.drbd.epubreader2.sview.area.ISvArea;

import java.util.List;

public interface ISvPageData extends IPageData, IEpubPageInfo {
    void update();

    @Override
    boolean isValid();

    ISvPage getSvPage();

    Bitmap getBitmap();

    List<ISvArea> getSvTapAreas();

    void unlock();

    void lock();
}

/*
 * Adds scroll-based page queries on top of the vertical page info. Each call reads the absolute
 * scroll position, screen height and total image length from the shared webtoon bridge. The
 * results therefore change as the view scrolls instead of being fixed at construction.
 */
package com.draratro.drbd.epubreader2.sview2.renderer;

import com.draratro.drbd.epubreader2.IEpubPageInfo;
import com.draratro.drbd.epubreader2.sview2.ISv2PageData;
import com.draratro.drbd.epubreader2.sview2.Sv2WebtoonUniqueDataBridge;

/**
 * Webtoon(Zoom Level Webtoon)用のPageInfo実装クラス.
 * <p>EpubPageInfoForOmfVerticalをベースにWebtoon固有のuniqueDataを追加した
 * <p>固有データはSv2WebtoonUniqueDataBridgeから取得する
 */
class EpubPageInfoForWebtoon extends EpubPageInfoForOmfVertical implements IEpubPageInfo {
    private Sv2WebtoonUniqueDataBridge wdb = Sv2WebtoonUniqueDataBridge.getInstance();

    public EpubPageInfoForWebtoon(ISv2PageData sv2data) {
        super(sv2data);
    }

    /**
     * Example: absPos 2500, pageLen 1000 and total 3000 go past 3000 - 1001, so absPos becomes
     * 2999 and the result is page 3.
     */
    @Override
    public int getCurrentPageNumber() {
        float absPos = wdb.getAbsolutePosition(false);

        float totalWidth = wdb.getTotalImageLength();
        float pageLen = wdb.getScreenHeight(currentPageNumber - 1);

        // 最後のページでは表示領域いっぱいまでスクロールできないので調整を行う
        if (absPos > totalWidth - (pageLen + 1.0f)) {
            absPos = totalWidth - 1.0f;
        }

        return ((int) (absPos / pageLen)) + 1;
    }

    @Override
    public boolean isFirstPage() {
        float absPos = wdb.getAbsolutePosition(false);
        // Any position within 10 units of the top counts as the first page: absPos 9.5 is first,
        // but 10 is not.
        return (absPos < 10.0f);
    }

    @Override
    public boolean isLastPage() {
        float absPos = wdb.getAbsolutePosition(false);
        float pageLen = wdb.getScreenHeight(currentPageNumber - 1);
        // It is the last page when the bottom of the screen (absPos plus one screen height) lies
        // within 10 units of the end. For example, 1995 plus 1000 against a total of 3000 leaves
        // 5, so the result is true.
        float tailPos = absPos + pageLen;
        float totalWidth = wdb.getTotalImageLength();
        return ((totalWidth - tailPos) < 10.0f);
    }
}

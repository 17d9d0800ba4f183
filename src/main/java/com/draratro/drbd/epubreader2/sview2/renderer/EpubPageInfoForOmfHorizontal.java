/*
 * Builds page info for one horizontal OMF page from ISv2PageData. The constructor picks a bookmark
 * position from the spread value, then copies the bookmark flag, CFI and page number into the
 * lower-page fields. It also creates a fixed single viewport. The constructor sets no higher-page
 * fields.
 */
package com.draratro.drbd.epubreader2.sview2.renderer;
import com.draratro.drbd.epubreader2.IEpubViewport.ViewportType;

import com.draratro.drbd.epubreader2.sview.CFIUtils;

import android.graphics.RectF;

import com.draratro.drbd.epubreader2.IEpubPageInfo;
import com.draratro.drbd.epubreader2.IEpubViewport;
import com.draratro.drbd.epubreader2.sview2.ISv2PageData;

/**
 * OMF(Zoom Level Page Horizontal)用のPageInfo実装クラス.
 */
class EpubPageInfoForOmfHorizontal extends SimpleEpubPageInfo implements IEpubPageInfo {
    /**
     * Stays 0 when the spread value is unknown, or when the spread is 0, 3 or 4 and the page is
     * not bookmarked.
     */
    private int mBookmarkPosition = 0;

    private IEpubViewport mViewport;

    /**
     * コンストラクタ.
     * @param sv2data ISv2PageDataのインスタンス
     */
    public EpubPageInfoForOmfHorizontal(ISv2PageData sv2data) {
        super(sv2data);

        switch (sv2data.getSpread()) {
        // Spreads 1 and 2 fix the position to 1 or 2 even when the page has no bookmark.
        case 1:
            if (sv2data.isBookmarked()) {
                mLowerPageHasBookMark = true;
            }
            mBookmarkPosition = 1;
            mLowerCfi = CFIUtils.fromCfiStep(sv2data.getCfiStep());
            mLowerPageNum = sv2data.getPageNumber();
            break;
        case 2:
            if (sv2data.isBookmarked()) {
                mLowerPageHasBookMark = true;
            }
            mBookmarkPosition = 2;
            mLowerCfi = CFIUtils.fromCfiStep(sv2data.getCfiStep());
            mLowerPageNum = sv2data.getPageNumber();
            break;
        case 0:
        case 3:
        case 4:
            // Here the position follows page direction, but only for a bookmarked page: direction
            // 0 gives 2 and any other direction gives 1.
            if (sv2data.isBookmarked()) {
                mLowerPageHasBookMark = true;
                if (sv2data.getPageDirection() == 0) {
                    mBookmarkPosition = 2;
                } else {
                    mBookmarkPosition = 1;
                }
            }
            mLowerCfi = CFIUtils.fromCfiStep(sv2data.getCfiStep());
            mLowerPageNum = sv2data.getPageNumber();
            break;
        // Any other spread value leaves the lower CFI and page number as they were after
        // super(sv2data).
        default:
            break;
        }

        mViewport = new IEpubViewport() {
            @Override
            public ViewportType getViewportType() {
                return IEpubViewport.ViewportType.Single;
            }

            @Override
            public RectF getLeftViewport() {
                return null;
            }

            @Override
            public RectF getRightViewport() {
                return null;
            }

            @Override
            public RectF getCenterViewport() {
                // Returns a new empty rectangle on every call. Left and right are null because the
                // viewport type is Single.
                return new RectF();
            }
        };
    }

    @Override
    public int getBookmarkPosition() {
        return mBookmarkPosition;
    }

    @Override
    public IEpubViewport getViewport() {
        return mViewport;
    }

    @Override
    public String getTocUrl() {
        return null;
    }

}

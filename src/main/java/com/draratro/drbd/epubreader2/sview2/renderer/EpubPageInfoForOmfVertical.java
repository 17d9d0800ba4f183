/*
 * Builds page info for one vertical OMF page. The constructor copies the bookmark flag, CFI and
 * page number into the lower-page fields and fixes a single viewport with no side rectangles.
 */
package com.draratro.drbd.epubreader2.sview2.renderer;
import com.draratro.drbd.epubreader2.IEpubViewport.ViewportType;

import com.draratro.drbd.epubreader2.sview.CFIUtils;

import android.graphics.RectF;

import com.draratro.drbd.epubreader2.IEpubPageInfo;
import com.draratro.drbd.epubreader2.IEpubViewport;
import com.draratro.drbd.epubreader2.sview2.ISv2PageData;

/**
 * OMF(Zoom Level Spread Vertical)用のPageInfo実装クラス.
 */
class EpubPageInfoForOmfVertical extends SimpleEpubPageInfo implements IEpubPageInfo {
    private IEpubViewport mViewport;
    /**
     * Always 1 or 2 once construction is done.
     */
    private int mBookmarkPosition;

    public EpubPageInfoForOmfVertical(ISv2PageData sv2data) {
        super(sv2data);

        // Unlike the horizontal variant, the position is set whether or not the page is
        // bookmarked: direction 0 gives 2 and any other value gives 1.
        if (sv2data.getPageDirection() == 0) {
            mBookmarkPosition = 2;
        } else {
            mBookmarkPosition = 1;
        }

        if (sv2data.isBookmarked()) {
            mLowerPageHasBookMark = true;
        }
        mLowerCfi = CFIUtils.fromCfiStep(sv2data.getCfiStep());
        mLowerPageNum = sv2data.getPageNumber();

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
                // Returns a fresh empty RectF on each call, so one caller's changes never reach
                // another.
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

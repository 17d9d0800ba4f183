/*
 * Builds page info for the spread and page zoom levels. The constructor chooses a bookmark
 * position from the spread value, reading order and page direction. It then always copies the
 * bookmark flag, CFI and page number into the lower-page fields and fixes a single viewport.
 */
package com.draratro.drbd.epubreader2.sview2.renderer;
import com.draratro.drbd.epubreader2.IEpubViewport.ViewportType;

import com.draratro.drbd.epubreader2.sview.CFIUtils;

import android.graphics.RectF;

import com.draratro.drbd.epubreader2.IEpubPageInfo;
import com.draratro.drbd.epubreader2.IEpubViewport;
import com.draratro.drbd.epubreader2.sview2.ISv2PageData;

/**
 * Zoom Level Spread/Zoom Level Page用のPageInfo実装クラス.
 */
class EpubPageInfoSlide extends SimpleEpubPageInfo implements IEpubPageInfo {
    private int mBookmarkPosition;
    private IEpubViewport mViewport;

    /**
     * isRL only changes the result for spreads 1 and 2; spreads 0, 3 and 4 go by page direction
     * alone.
     */
    public EpubPageInfoSlide(ISv2PageData sv2data, boolean isRL) {
        super(sv2data);

        switch (sv2data.getSpread()) {
        case 1:
            // With isRL false, spread 1 gives 1 and spread 2 gives 2. With isRL true, direction 0
            // gives 2 and any other direction gives 1, so spread 2 with isRL true and direction 1
            // gives 1.
            if (isRL) {
                if (sv2data.getPageDirection() == 0) {
                    mBookmarkPosition = 2;
                } else {
                    mBookmarkPosition = 1;
                }
            } else {
                mBookmarkPosition = 1;
            }
            break;
        case 2:
            if (isRL) {
                if (sv2data.getPageDirection() == 0) {
                    mBookmarkPosition = 2;
                } else {
                    mBookmarkPosition = 1;
                }
            } else {
                mBookmarkPosition = 2;
            }
            break;
        case 0:
        case 3:
        case 4:
            if (sv2data.getPageDirection() == 0) {
                mBookmarkPosition = 2;
            } else {
                mBookmarkPosition = 1;
            }
            break;
        // Any other spread value leaves the position at 0.
        default:
            break;
        }

        // This runs after the switch, so the lower-page data is filled in for every spread value,
        // unlike in the horizontal OMF variant.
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

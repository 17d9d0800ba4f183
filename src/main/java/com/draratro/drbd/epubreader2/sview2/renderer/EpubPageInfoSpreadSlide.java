/*
 * Builds page info for a two-page spread from the spread page info inside ISv2PageData. The
 * constructor turns the bookmark position and content direction into lower and higher bookmark
 * flags, and the page location into one of two shared viewports. It also copies the view type, the
 * first and last flags, and both CFIs and page numbers. Everything is read once at construction,
 * so the getters return a snapshot and never see later changes to the spread info.
 */
package com.draratro.drbd.epubreader2.sview2.renderer;
import com.draratro.drbd.epubreader2.IEpubViewport.ViewportType;

import com.draratro.drbd.epubreader2.sview.CFIUtils;

import android.graphics.RectF;

import com.draratro.drbd.epubreader2.IEpubPageInfo;
import com.draratro.drbd.epubreader2.IEpubViewport;
import com.draratro.drbd.epubreader2.sview2.ISv2PageData;

/**
 * Zoom Level Slide用のPageInfo実装クラス.
 */
class EpubPageInfoSpreadSlide extends SimpleEpubPageInfo  implements IEpubPageInfo {
    private int mBookmarkPosition;
    private int mViewType;
    private IEpubViewport mViewport;

    /**
     * This viewport is static, so every instance shares it. Left and right both return the same
     * empty rectangle, and the centre is null.
     */
    private static final IEpubViewport forLeftRight = new IEpubViewport() {
        private RectF dummyRect = new RectF();

        @Override
        public ViewportType getViewportType() {
            return IEpubViewport.ViewportType.Double;
        }

        @Override
        public RectF getLeftViewport() {
            return dummyRect;
        }

        @Override
        public RectF getRightViewport() {
            return dummyRect;
        }

        @Override
        public RectF getCenterViewport() {
            return null;
        }
    };
    /**
     * A shared single viewport: only the centre is non-null, and it is one empty rectangle used by
     * all instances.
     */
    private static final IEpubViewport forCenter = new IEpubViewport() {
        private RectF dummyRect = new RectF();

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
            return dummyRect;
        }
    };

    public EpubPageInfoSpreadSlide(ISv2PageData sv2data) {
        super(sv2data);

        ISpreadPageInfo sv2SpreadPageInfo = sv2data.getSpreadPage().getSpreadPageInfo();
        int contentDirection = sv2SpreadPageInfo.getContentDirection();

        // Position 1 flags the lower page when content direction is 0, and the higher page
        // otherwise. Position 2 is the mirror case, so position 2 with direction 0 flags the
        // higher page. Position 3 flags both pages, and any other value clears both flags and
        // stores 0.
        switch (sv2SpreadPageInfo.getBookmarkPosition()) {
        case 1:
            mBookmarkPosition = 1;
            if (contentDirection == 0) {
                mLowerPageHasBookMark = true;
                mHigherPageHasBookMark = false;
            } else {
                mLowerPageHasBookMark = false;
                mHigherPageHasBookMark = true;
            }
            break;
        case 2:
            mBookmarkPosition = 2;
            if (contentDirection == 0) {
                mLowerPageHasBookMark = false;
                mHigherPageHasBookMark = true;
            } else {
                mLowerPageHasBookMark = true;
                mHigherPageHasBookMark = false;
            }
            break;
        case 3:
            mBookmarkPosition = 3;
            mLowerPageHasBookMark = true;
            mHigherPageHasBookMark = true;
            break;
        default:
            mBookmarkPosition = 0;
            mLowerPageHasBookMark = false;
            mHigherPageHasBookMark = false;
            break;
        }

        // Locations 1 to 3 use the two-sided viewport. Any other value, including 0, uses the
        // centred one.
        switch (sv2SpreadPageInfo.getPageLocation()) {
        case 1:
        case 2:
        case 3:
            mViewport = forLeftRight;
            break;
        default:
            mViewport = forCenter;
            break;
        }

        // The view type is normalised to 0 or 1: any value other than 1 becomes 0.
        switch (sv2SpreadPageInfo.getViewType()) {
        case 1:
            mViewType = 1;
            break;
        default:
            mViewType = 0;
            break;
        }

        bFirstPage = sv2SpreadPageInfo.isFirstPage();
        bLastPage = sv2SpreadPageInfo.isLastPage();

        // A null step means that side of the spread has no page, so its CFI becomes null and its
        // page number becomes -1.
        if (sv2SpreadPageInfo.getLowerCfiStep() != null) {
            mLowerCfi = CFIUtils.fromCfiStep(sv2SpreadPageInfo.getLowerCfiStep());
            mLowerPageNum = sv2SpreadPageInfo.getLowerPageNumber();
        } else {
            mLowerCfi = null;
            mLowerPageNum = -1;
        }
        if (sv2SpreadPageInfo.getHigherCfiStep() != null) {
            mHigherCfi = CFIUtils.fromCfiStep(sv2SpreadPageInfo.getHigherCfiStep());
            mHigherPageNum = sv2SpreadPageInfo.getHigherPageNumber();
        } else {
            mHigherCfi = null;
            mHigherPageNum = -1;
        }
    }

    @Override
    public int getBookmarkPosition() {
        return mBookmarkPosition;
    }

    @Override
    public boolean getHigherPageHasBookMark() {
        return super.getHigherPageHasBookMark();
    }

    @Override
    public int getHigherPageNum() {
        return super.getHigherPageNum();
    }

    @Override
    public String getHigherPageTopCfi() {
        return super.getHigherPageTopCfi();
    }

    @Override
    public boolean getLowerPageHasBookmark() {
        return super.getLowerPageHasBookmark();
    }

    /**
     * These lower-page getters read the fields set in the constructor directly, while the
     * higher-page getters go through the superclass.
     */
    @Override
    public int getLowerPageNum() {
        return mLowerPageNum;
    }

    @Override
    public String getLowerPageTopCfi() {
        return mLowerCfi;
    }

    @Override
    public String getTocUrl() {
        return null;
    }

    @Override
    public int getViewType() {
        return mViewType;
    }

    @Override
    public IEpubViewport getViewport() {
        return mViewport;
    }

    @Override
    public boolean isFirstPage() {
        // Returns the flag copied from the spread info, not one worked out from page numbers.
        return bFirstPage;
    }

    @Override
    public boolean isLastPage() {
        return bLastPage;
    }
}

/*
 * Wraps each spine item of an EPUB package in a page object and keeps them in spine order for a
 * renderer. setEpubPackage must run first: it picks the markup store, builds the pages as a doubly
 * linked chain and registers each page with a spread page set. Lookups by index, CFI step or URI
 * search that storage and refresh the found page's bookmark flag before returning it. Each page
 * works out its on-screen rectangle from its spine bitmap and, once per cleanup cycle, the tap
 * areas for audio and link elements. It also advances spine animation on frame ticks, and reset or
 * close clean the pages up again.
 */
package com.draratro.drbd.epubreader2.sview2;

import monitor.MediaPlayerObjectMonitor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.text.TextUtils;

import com.draratro.drbd.epubreader2.IEpubMarkupStore;
import com.draratro.drbd.epubreader2.IEpubPackage;
import com.draratro.drbd.epubreader2.IReaderApplication;
import com.draratro.drbd.epubreader2.opf.IAreaElement;
import com.draratro.drbd.epubreader2.opf.IAudioElement;
import com.draratro.drbd.epubreader2.opf.ILinkElement;
import com.draratro.drbd.epubreader2.opf.ISpine;
import com.draratro.drbd.epubreader2.sview2.area.ISv2Area;
import com.draratro.drbd.epubreader2.sview2.area.Sv2AreaAudio;
import com.draratro.drbd.epubreader2.sview2.area.Sv2AreaLink;
import com.draratro.drbd.epubreader2.sview2.renderer.ISpreadPage;
import com.draratro.drbd.epubreader2.sview2.renderer.ISv2Renderer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import logging.LogHolder;
import com.draratro.drbd.epubreader2.sview.CFIUtils;

/*
 * This class generates a ISv2PageData from a ISpine
 */

public class Sv2PageDataFactory implements ISv2PageDataFactory {
    /**
     * Read by every Sv2PageData as well, both to register the page with the application's object
     * monitor and to build tap areas.
     */
    private Context mContext;

    /**
     * Keyed by spine index; a LinkedHashMap keeps insertion order, which is spine order, so the
     * iteration in getPageIndexFromCfi yields positions in the book.
     */
    private HashMap<Integer, Sv2PageData> mPageDataStorage;
    /**
     * False only while reset() is cleaning pages and before the first reset.
     */
    private boolean bInitialized;
    
    private ISv2MarkupStore mMarkupStore;
    private ISpreadPageSet mSpreadPageSet;
    private IEpubPackage mEpubPackage;
    
    /**
     * Inner (non-static) class: it reads the factory's context, package and markup store, so pages
     * must be built after those are set.
     */
    public class Sv2PageData implements ISv2PageData {
        /**
         * -1 means no tick has been recorded yet; the first animated frame only stores its tick.
         */
        private long lastTick = -1;

        private ISpreadPage mSpreadPage;

        private int mPageIndex;
        private ISpine mSpine;
        /**
         * Centred on the origin with y pointing up, so top is positive and bottom negative; filled
         * by calcRectOnRenderer.
         */
        private RectF mRect;
        private List<ISv2Area> mTapArea;
        /**
         * Set on the first updateTapArea call and cleared only by cleanup, so tap areas are built
         * once per cleanup cycle.
         */
        private boolean bTapAreaInitialized;
        
        private boolean bValid;
        private boolean bUpdated;
        private boolean bBookmarked;

        private int mPageDirection;

        ISv2PageData mPrevPageData;
        ISv2PageData mNextPageData;
        

        /**
         * Links itself after aPrevPageData; building pages in order with the previous page gives a
         * chain where the first has no previous and the last no next.
         */
        public Sv2PageData(int aPageIndex, ISpine aSpine, Sv2PageData aPrevPageData) {
            if (mContext.getApplicationContext() instanceof IReaderApplication) {
                ((MediaPlayerObjectMonitor) ((IReaderApplication)mContext.getApplicationContext()).getObjectMonitor())
                        .register(this);
            }
            mPageIndex = aPageIndex;
            mRect = new RectF();
            mTapArea = new LinkedList<ISv2Area>();
            bTapAreaInitialized = false;
            bBookmarked = false;
            // Stays -1 when no package is set; otherwise the package direction is copied once at
            // construction.
            mPageDirection = -1;
            
            if (mEpubPackage != null) {
                mPageDirection = mEpubPackage.getDirection();
            }

            mSpine = aSpine;
            
            mPrevPageData = aPrevPageData;
            if (aPrevPageData != null) {
                aPrevPageData.mNextPageData = this;
            }
            bValid = false;
        }

        @Override
        public Bitmap getBitmap() {
            if (mSpine != null) {
                return mSpine.getBitmap();
            }
            return null;
        }
        
        @Override
        public RectF getRect() {
            return mRect;
        }
        
        @Override
        public float getWidth() {
            return mRect.right - mRect.left;
        }
        
        @Override
        public float getHeight() {
            // top minus bottom, because the rect uses y-up coordinates (see calcRectOnRenderer).
            return mRect.top - mRect.bottom;
        }

        @Override
        public int getPageIndex() {
            return mPageIndex;
        }
        
        @Override
        public int getPageNumber() {
            // One-based page number from the zero-based index; for example index 0 is page 1.
            return mPageIndex + 1;
        }

        @Override
        public boolean isLastPage() {
            return mNextPageData == null;
        }

        @Override
        public boolean isFirstPage() {
            return mPrevPageData == null;
        }

        @Override
        public ISv2PageData nextPageData() {
            return mNextPageData;
        }
        
        @Override
        public ISv2PageData prevPageData() {
            return mPrevPageData;
        }

        @Override
        public List<ISv2Area> getSv2TapAreas() {
            return mTapArea;
        }

        @Override
        public ISpreadPage getSpreadPage() {
            return mSpreadPage;
        }

        @Override
        public void setSpreadPage(ISpreadPage aSpreadPage) {
            mSpreadPage = aSpreadPage;
        }

        @Override
        public int getSpread() {
            // Spine spread values 0 to 3 pass through; any other value, or a missing spine, maps
            // to 4.
            if (mSpine != null) {
                switch (mSpine.getSpread()) {
                case 0:
                    return 0;
                case 1:
                    return 1;
                case 2:
                    return 2;
                case 3:
                    return 3;
                }
                return 4;
            }
            return 4;
        }

        @Override
        public void cleanup() {
            // Marks the page invalid and empties tap areas so the next update rebuilds them from
            // the spine.
            bValid = false;
            if (mSpine != null) {
                mSpine.cleanup();
            }
            mTapArea.clear();
            bTapAreaInitialized = false;
        }
        
        /**
         * Fits the bitmap into the screen with one uniform scale, the smaller of the width and
         * height ratios. It then maps the scaled size from screen pixels to viewport units.
         * Example: a 1000x2000 bitmap on a 1080x1920 screen gives ratios 1.08 and 0.96, so 0.96
         * and 960x1920. With viewport width 2, the width becomes 960/1080*2, about 1.78, so left
         * is about -0.89 and right about 0.89.
         */
        private void calcRectOnRenderer(ISv2Renderer aRenderer, Bitmap aBitmap) {
            // Calc Rect of the bitmap on Renderer
            float lContentWidth = (float) aBitmap.getWidth();
            float lContentHeight = (float) aBitmap.getHeight();
            float lScreenWidth = (float) aRenderer.getScreenWidth();
            float lScreenHeight = (float) aRenderer.getScreenHeight();
            float lScaleRatio = lScreenWidth / lContentWidth;
            if (lScaleRatio > lScreenHeight / lContentHeight) {
                lScaleRatio = lScreenHeight / lContentHeight;
            }

            lContentWidth = (lContentWidth * lScaleRatio);
            lContentHeight = (lContentHeight * lScaleRatio);

            float lContentWidthOnRenderer = (float) (lContentWidth / lScreenWidth * aRenderer.getViewportWidth());
            float lContentHeightOnRenderer = (float) (lContentHeight / lScreenHeight * aRenderer.getViewportHeight());

            mRect.left = -lContentWidthOnRenderer / 2.0f;
            mRect.right = lContentWidthOnRenderer / 2.0f;
            mRect.top = lContentHeightOnRenderer / 2.0f;
            mRect.bottom = -lContentHeightOnRenderer / 2.0f;
        }

        @Override
        public boolean update(ISv2Renderer aRenderer) {
            boolean bDataChanged = false;
            // Kept false while fields are recomputed so isValid() does not report a half-updated
            // page.
            bValid = false;

            // Bookmark state is not refreshed in webtoon mode, so update then returns false.
            if (!Sv2WebtoonUniqueDataBridge.getInstance().isWebtoonEnabled()) {
                bDataChanged = updateBookmark();
            }

            if (mSpine != null) {
                Bitmap lBitmap = mSpine.getBitmap();
                if (lBitmap != null) {
                    calcRectOnRenderer(aRenderer, lBitmap);
                } else {
                    // Without a bitmap the page keeps an empty rect, giving zero width and height.
                    mRect.setEmpty();
                }
            }

            updateTapArea();

            bValid = true;
            bUpdated = true;
            
            // Reports only whether the bookmark flag changed, not whether the rect or tap areas
            // changed.
            return bDataChanged;
        }
        
        @Override
        public boolean updateFrame(long aTick) {
            boolean bDataChanged = false;
            if (mSpine != null) {
                // Animation time advances only while the spine has an active animation; a paused
                // one leaves lastTick unchanged.
                if ((mSpine.hasAnimation()) && (mSpine.isAnimationActive())) {
                    bDataChanged = true;
                    if (lastTick != -1) {
                        int lDelay = mSpine.getDelay();
                        LogHolder.log(new Object[] {lastTick, lDelay, lastTick + lDelay, aTick});

                        // Advances one frame once more than the spine delay has passed since the
                        // last advance. Example: lastTick 1000 and delay 100; tick 1050 does
                        // nothing, tick 1101 advances since 1100 < 1101, and lastTick becomes
                        // 1101.
                        if (lastTick + lDelay < aTick) {
                            LogHolder.log();
                            mSpine.advance();
                            lastTick = aTick;
                        }
                    } else {
                        lastTick = aTick;
                    }
                }
            }

            // pass the tick to the tap areas, which may animate as well.
            List<ISv2Area> lAreaList;
            boolean bHit;
            lAreaList = getSv2TapAreas();
            for (ISv2Area lTap: lAreaList) {
                // A tap area returns true when the tick changed it, which counts as a frame change
                // for the whole page.
                bHit = lTap.setTick(aTick);
                if (bHit) {
                    bDataChanged = true;
                }
            }

            if (bDataChanged) {
                bUpdated = true;
            }
            return bDataChanged;
        }
        
        @Override
        public void resetAnimation() {
            if (mSpine.hasAnimation()) {
                mSpine.resetAnimation();
            }
        }

        @Override
        public void resetLastTick() {
            // Makes the next animated frame record its tick instead of comparing against a stale
            // one.
            lastTick = -1;
        }

        @Override
        public boolean isValid() {
            return bValid;
        }
        
        @Override
        public boolean isUpdated() {
            // Read-and-clear: a true result is returned once and then reset, so each update or
            // frame change is reported to one caller only.
            boolean ret = bUpdated;
            if (bUpdated) {
                bUpdated = false;
            }
            return ret;
        }

        @Override
        public boolean isBookmarked() {
            return bBookmarked;
        }
        
        @Override
        public boolean updateBookmark() {
            // Returns true only when the flag flips; a page with index -1 or with no markup store
            // is never bookmarked.
            boolean bBefore = bBookmarked;
            bBookmarked = false;

            if ((mPageIndex != -1) && (mMarkupStore != null)) {
                bBookmarked = mMarkupStore.isMarked(this);
            }
            
            return bBefore != bBookmarked;
        }
        
        @Override
        public int getPageDirection() {
            return mPageDirection;
        }

        @Override
        public boolean hasAnimation() {
            return mSpine != null && mSpine.hasAnimation();
        }

        @Override
        public void updateTapArea() {
            // The flag is set before the loop, so if the bitmap is missing now, no areas are added
            // until cleanup clears the flag.
            if (!bTapAreaInitialized) {
                bTapAreaInitialized = true;
                for(IAreaElement lArea: mSpine.getAreaElementList()) {
                    if (lArea instanceof IAudioElement) {
                        Bitmap lBitmap = mSpine.getBitmap();
                        if (lBitmap != null) {
                            // Tap areas get the full bitmap bounds in bitmap pixels, not the
                            // renderer rect from calcRectOnRenderer.
                            RectF lRect = new RectF(0, 0, lBitmap.getWidth(), lBitmap.getHeight());
                            mTapArea.add(Sv2AreaAudio.newInstance(mEpubPackage, (IAudioElement) lArea, lRect, mContext));
                        }
                    }
                    if (lArea instanceof ILinkElement) {
                        Bitmap lBitmap = mSpine.getBitmap();
                        if (lBitmap != null) {
                            RectF lRect = new RectF(0, 0, lBitmap.getWidth(), lBitmap.getHeight());
                            mTapArea.add(Sv2AreaLink.newInstance(mEpubPackage, (ILinkElement) lArea, lRect, mContext));
                        }
                    }
                }
            }
        }

        @Override
        public String getCfiStep() {
            if (mSpine != null) {
                return mSpine.getCfiStep();
            }
            return null;
        }

        @Override
        public int getRealBitmapWidth() {
            // Size comes from the shared BitmapPool entry for this spine index; it is 0 when the
            // spine is missing or the pool has no entry.
            int lRealBitmapWidth = 0;
            if (mSpine != null) {
                BitmapPool lPool = BitmapPool.getInstance();
                BitmapPool.BitmapInfo lBmpInfo = lPool.getInfo(mSpine.getSpineIndex());
                if (lBmpInfo != null) {
                    lRealBitmapWidth = lBmpInfo.getWidth();
                }
            }
            return lRealBitmapWidth;
        }

        @Override
        public int getRealBitmapHeight() {
            int lRealBitmapWidth = 0;
            if (mSpine != null) {
                BitmapPool lPool = BitmapPool.getInstance();
                BitmapPool.BitmapInfo lBmpInfo = lPool.getInfo(mSpine.getSpineIndex());
                if (lBmpInfo != null) {
                    lRealBitmapWidth = lBmpInfo.getHeight();
                }
            }
            return lRealBitmapWidth;
        }

        @Override
        public void purgeBitmap() {
            if (mSpine != null) {
                BitmapPool lPool = BitmapPool.getInstance();
                // Releases this spine's bitmap from the shared pool; getBitmap may then return
                // null until the spine loads it again.
                lPool.releaseBitmap(mSpine.getSpineIndex(), false);
            }
        }

        @Override
        public String toString() {
            if (mSpine != null) {
                String lStep = mSpine.getCfiStep();
                return new StringBuffer(String.format(Locale.US, "index:%d center:%d,[%s",
                        mPageIndex,
                        mSpine.getPageNumber(),
                        lStep))
                        .append("]")
                        .toString();
            }
            return String.format(Locale.US, "index:%d spine:null", mPageIndex);
        }        
    }
    
    /**
     * Private; instances come from newInstance, and pages exist only after setEpubPackage.
     */
    private Sv2PageDataFactory(Context aContext) {
        mContext = aContext;

        mPageDataStorage = new LinkedHashMap<Integer, Sv2PageData>();
        mSpreadPageSet = null;
        bInitialized = false;
    }

    public static Sv2PageDataFactory newInstance(Context aContext) {
        return new Sv2PageDataFactory(aContext);
    }

    @Override
    public void close() {
        // Pages are cleaned before the storage is dropped, and the spread set is cleaned and
        // cleared after that.
        reset();
        mPageDataStorage.clear();
        if (mSpreadPageSet != null) {
            mSpreadPageSet.cleanup();
            mSpreadPageSet = null;
        }
    }

    @Override
    public void setEpubPackage(IEpubPackage aEpubPackage, ISv2SpineList aSpineList) {
        mEpubPackage = aEpubPackage;
        IEpubMarkupStore lMarkupStore = aEpubPackage.getMarkupStore();
        
        // A package store that already implements ISv2MarkupStore is used as is; any other store
        // is wrapped by a helper.
        if (lMarkupStore instanceof ISv2MarkupStore) {
            mMarkupStore = (ISv2MarkupStore) lMarkupStore;
        } else {
            mMarkupStore = Sv2MarkupStoreHelper.newInstance(aEpubPackage);
        }
        
        if (aSpineList != null) {
            LogHolder.log(new Object[0]);
            mSpreadPageSet = SpreadPageSet.newInstance(mContext);
            ISpine lSpine;
            Sv2PageData lPrevPageData = null;
            Iterator<ISpine> it = aSpineList.iterator();
            while(it.hasNext()) {
                lSpine = (ISpine) it.next();
                // Each new page links itself after the previous one and becomes the previous for
                // the next spine item.
                lPrevPageData = new Sv2PageData(lSpine.getSpineIndex(), lSpine, lPrevPageData);
                mPageDataStorage.put(lSpine.getSpineIndex(), lPrevPageData);

                mSpreadPageSet.add(lPrevPageData);
            }
            // Runs once after every page has been added to the spread page set.
            mSpreadPageSet.commit();
            LogHolder.log(new Object[0]);
        }
    }

    @Override
    public void dispose(ISv2PageData aPageData) {
        if (aPageData != null) {
            // Only cleans the page; it stays in storage and can be updated again.
            aPageData.cleanup();
        }
    }

    @Override
    public ISv2PageData get(int aPageIndex) {
        LogHolder.log(new Object[] {aPageIndex});
        ISv2PageData lData = null;
        // Negative indices are rejected before the lookup; other unknown indices give null from
        // the map.
        if (aPageIndex >= 0) {
            lData = mPageDataStorage.get(aPageIndex);
        }
        if (lData != null) {
            lData.updateBookmark();
        }
        return lData;
    }

    @Override
    public ISv2PageData get(String aCfiStep) {
        Sv2PageData lRet = null;
        if (!TextUtils.isEmpty(aCfiStep)) {
            boolean bFound = false;
            // Matching uses the normalized step up to but excluding the first '@', and compares it
            // case-insensitively with each page's CFI step in spine order.
            aCfiStep = CFIUtils.normalize(aCfiStep);
            int lIndexLocus = aCfiStep.indexOf("@");
            if (lIndexLocus != -1) {
                aCfiStep = aCfiStep.substring(0, lIndexLocus);
            }
            if (!TextUtils.isEmpty(aCfiStep)) {
                Iterator<Sv2PageData> it = mPageDataStorage.values().iterator();
                while(it.hasNext()) {
                    lRet = it.next();
                    if (aCfiStep.equalsIgnoreCase(lRet.getCfiStep())) {
                        bFound = true;
                        break;
                    }
                }
            }

            // Clears lRet, which the loop leaves on the last page it checked when no step matched.
            if (!bFound) {
                lRet = null;
            }
        }
        if (lRet != null) {
            lRet.updateBookmark();
        }
        return lRet;
    }

    @Override
    public ISv2PageData get(Uri aUri) {
        Sv2PageData lRet = null;
        if ((aUri != null) && (mEpubPackage != null)) {
            boolean bFound = false;
            String lOldPath = null;

            // A URI without a scheme is taken as a package path directly; one with a scheme is
            // mapped through the package's local-path lookup first.
            if (TextUtils.isEmpty(aUri.getScheme())) {
                lOldPath = aUri.getPath();
            } else {
                lOldPath= mEpubPackage.getLocalPath(aUri.getPath());
            }

            if (!TextUtils.isEmpty(lOldPath)) {
                Iterator<Sv2PageData> it = mPageDataStorage.values().iterator();
                while(it.hasNext()) {
                    lRet = it.next();
                    // Compared case-insensitively with the package path of each spine's media
                    // item; the first match in spine order wins.
                    if (lOldPath.equalsIgnoreCase(lRet.mSpine.getMedia().getPackagePath())) {
                        bFound = true;
                        break;
                    }
                }
            }
            if (!bFound) {
                lRet = null;
            }
        }
        if (lRet != null) {
            lRet.updateBookmark();
        }
        return lRet;
    }
    
    @Override
    public ISv2MarkupStore getMarkupStore() {
        return mMarkupStore;
    }
    
    @Override
    public int getMaxPageNumber() {
        // Counts stored pages, one per spine item added in setEpubPackage.
        return mPageDataStorage.size();
    }

    /**
     * Returns the position of the matching page in spine order, not its spine-index key. It
     * returns -1 for an empty or unmatched step, with '@' handling as in get(String). Example: a
     * match on the third stored page returns 2.
     */
    @Override
    public int getPageIndexFromCfi(String aCfiStep) {
        int lRet = -1;
        int lPageIndex = 0;
        boolean bFound = false;

        if (!TextUtils.isEmpty(aCfiStep)) {
            aCfiStep = CFIUtils.normalize(aCfiStep);
            int lIndexLocus = aCfiStep.indexOf("@");
            if (lIndexLocus != -1) {
                aCfiStep = aCfiStep.substring(0, lIndexLocus);
            }
            if (!TextUtils.isEmpty(aCfiStep)) {
                Iterator<Sv2PageData> it = mPageDataStorage.values().iterator();
                Sv2PageData lTmpData;
                while(it.hasNext()) {
                    lTmpData = it.next();
                    if (aCfiStep.equalsIgnoreCase(lTmpData.getCfiStep())) {
                        bFound = true;
                        break;
                    }
                    lPageIndex++;
                }
            }
        }

        if (bFound) {
            lRet = lPageIndex;
        }
        return lRet;
    }

    @Override
    public int getTotalViewportHeight() {
        int lSum = 0;
        Iterator<Integer> it = mPageDataStorage.keySet().iterator();
        while(it.hasNext()) {
            int lTmpKey = (int) it.next();
            Sv2PageData lTmpData = mPageDataStorage.get(lTmpKey);
            if ((lTmpData != null) && lTmpData.isValid()) {
                Bitmap lBitmap = lTmpData.mSpine.getBitmap();
                int lHeight = (lBitmap != null) ? lBitmap.getHeight() : 0;
                lSum += lHeight;
            }
        }
        return lSum;
    }
    
    @Override
    public boolean initialized() {
        return bInitialized;
    }
    
    @Override
    public void reset() {
        LogHolder.log(new Object[0]);
        
        bInitialized = false;
        
        // Looks pages up by the keys 0 to size-1.
        for (int i = 0; i < mPageDataStorage.size(); i++) {
            Sv2PageData lPageData = mPageDataStorage.get(i);
            if (lPageData != null) {
                lPageData.cleanup();
            }
        }
        
        // Stays false while pages are being cleaned, so initialized() reports true only after a
        // full reset.
        bInitialized = true;
    }

}

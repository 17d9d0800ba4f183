package com.draratro.drbd.epubreader2;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.draratro.drbd.epubreader2.sview.CFIUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The captured pages, by start index. A page covers the text from its lower page's top CFI up to
 * the next page's CFI; the higher page of a spread starts at its own top CFI. Only the most
 * recently used pages are kept.
 */
public class PageDataProvider implements IPageDataProvider {
    /**
     * Example: with eight pages held, adding a ninth drops the one least recently used.
     */
    private static final int kMaxPages = 8;

    /**
     * Access order: a get counts as use and moves the page to the end, so even a lookup changes
     * the map and needs the provider lock.
     */
    private final Map<Integer, PageData> mPages = new LinkedHashMap<Integer, PageData>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, PageData> eldest) {
            return size() > kMaxPages;
        }
    };
    private IDebugMonitor mDebugMonitor;

    /**
     * Fields are guarded by the page's own lock; createPageData and updatePageData take it and
     * write the fields directly.
     */
    private static class PageData implements IPageData {
        private Bitmap mImage;
        private IEpubPageInfo mPageInfo;
        private boolean bValid;

        /**
         * Drops the image and marks the page not valid.
         */
        @Override
        public synchronized void cleanup() {
            bValid = false;
            mImage = null;
        }

        @Override
        public synchronized Bitmap getImageData() {
            return mImage;
        }

        @Override
        public synchronized IEpubPageInfo getPageInfo() {
            return mPageInfo;
        }

        @Override
        public synchronized boolean isValid() {
            return bValid;
        }

        @Override
        public synchronized void setValid(boolean valid) {
            bValid = valid;
        }

        @Override
        public String toString() {
            return "PageData[" + (mPageInfo != null ? mPageInfo.getStartIndex() : -1) + ", valid:" + bValid + "]";
        }
    }

    private PageDataProvider(Context context) {
    }

    public static IPageDataProvider newInstance(Context context) {
        return new PageDataProvider(context);
    }

    /**
     * Orders CFIs by their steps: "/6/4!/4/2" comes before "/6/4!/4/10" and before "/6/6".
     */
    static int compareCfi(String a, String b) {
        // Where one list of steps is a prefix of the other, the shorter orders first. A CFI with
        // no steps orders before any that has some.
        int[] x = steps(a);
        int[] y = steps(b);
        int n = Math.min(x.length, y.length);
        for (int i = 0; i < n; i++) {
            if (x[i] != y[i]) {
                return x[i] < y[i] ? -1 : 1;
            }
        }
        return Integer.compare(x.length, y.length);
    }

    /**
     * The steps of a CFI as integers. Example: once normalized to "/6/4[ch1]!/4/2:10", it gives 6,
     * 4, 4, 2, 10.
     */
    private static int[] steps(String cfi) {
        String s = CFIUtils.normalize(cfi);
        if (TextUtils.isEmpty(s)) {
            return new int[0];
        }
        // Bracketed assertions are removed so their text is not split into steps.
        s = s.replaceAll("\\[[^\\]]*]", "");
        int at = s.indexOf('@');
        // Everything from '@' on is left out of the order.
        if (at != -1) {
            s = s.substring(0, at);
        }
        List<Integer> out = new ArrayList<>();
        for (String part : s.split("[/!:~]")) {
            if (part.isEmpty()) {
                continue;
            }
            try {
                // A fractional step is cut to its integer part: "2.5" counts as 2.
                out.add((int) Double.parseDouble(part));
            } catch (NumberFormatException e) {
                // a step that is not a number does not order
            }
        }
        int[] result = new int[out.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = out.get(i);
        }
        return result;
    }

    /**
     * 0 when cfi falls on the lower page, 1 on the higher page, -1 when not on this page.
     */
    private static int sideOf(IEpubPageInfo info, String cfi) {
        // Example: lower "/6/2", higher "/6/8", next "/6/14": "/6/10" gives 1, "/6/4" gives 0,
        // "/6/14" and "/6/1" give -1.
        if (info == null || TextUtils.isEmpty(cfi)) {
            return -1;
        }
        String lower = info.getLowerPageTopCfi();
        String higher = info.getHigherPageTopCfi();
        String next = info.getNextPageCfi();
        // An exact match with a top CFI wins before any ordering.
        if (cfi.equals(lower)) {
            return 0;
        }
        if (cfi.equals(higher)) {
            return 1;
        }
        // An empty next CFI puts no upper bound on the page.
        boolean beforeNext = TextUtils.isEmpty(next) || compareCfi(cfi, next) < 0;
        // The higher page runs from its own top CFI up to the next page's CFI.
        if (!TextUtils.isEmpty(higher) && !higher.equals(lower) && compareCfi(cfi, higher) >= 0 && beforeNext) {
            return 1;
        }
        if (!TextUtils.isEmpty(lower) && compareCfi(cfi, lower) >= 0) {
            // With a distinct higher page the lower one ends where the higher begins; otherwise it
            // runs up to the next page's CFI.
            if (!TextUtils.isEmpty(higher) && !higher.equals(lower)) {
                return compareCfi(cfi, higher) < 0 ? 0 : -1;
            }
            return beforeNext ? 0 : -1;
        }
        return -1;
    }

    /**
     * A snapshot, so markup updates and callbacks run outside the provider lock while the map may
     * change. Reading the values does not count as use.
     */
    private synchronized List<PageData> pages() {
        return new ArrayList<>(mPages.values());
    }

    private void setBookmark(IEpubBookmark bookmark, boolean bSet) {
        if (bookmark == null) {
            return;
        }
        for (PageData data : pages()) {
            IEpubPageInfo info = data.getPageInfo();
            // A page that does not show the CFI gives -1, so a null page info is never read below.
            int side = sideOf(info, bookmark.getStartCfi());
            // Only a flag that differs is changed, and the other side's flag is kept.
            if (side == 0 && info.getLowerPageHasBookmark() != bSet) {
                info.updateBookmark(bSet, info.getHigherPageHasBookMark());
            } else if (side == 1 && info.getHigherPageHasBookMark() != bSet) {
                info.updateBookmark(info.getLowerPageHasBookmark(), bSet);
            }
        }
        changed();
    }

    /**
     * Every change ends here so the debug monitor redraws.
     */
    private void changed() {
        if (mDebugMonitor != null) {
            mDebugMonitor.invalidate();
        }
    }

    @Override
    public void addBookmark(IEpubBookmark bookmark) {
        setBookmark(bookmark, true);
    }

    @Override
    public void delBookmark(IEpubBookmark bookmark) {
        setBookmark(bookmark, false);
    }

    @Override
    public IPageData createPageData(int width, int height, IEpubPageInfo pageInfo) {
        PageData data;
        // Locks are taken provider first, then page, here and in reset; never the reverse.
        synchronized (this) {
            int index = pageInfo.getStartIndex();
            data = mPages.get(index);
            if (data == null) {
                data = new PageData();
                // Putting a new index may drop the least recently used page.
                mPages.put(index, data);
            }
            synchronized (data) {
                Bitmap image = data.mImage;
                // The old bitmap is reused when its size matches. A new one is at least 1x1, since
                // a bitmap cannot have a zero side.
                if (image == null || image.getWidth() != width || image.getHeight() != height) {
                    data.mImage = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
                }
                data.mPageInfo = pageInfo;
                // Not valid until the caller has drawn into the image and marked it so.
                data.bValid = false;
            }
        }
        changed();
        return data;
    }

    @Override
    public void delHighlight(IEpubHighlight highlight, IUpdateHighlightCallback callback) {
        if (highlight == null) {
            return;
        }
        for (PageData data : pages()) {
            // Only valid pages count; a touched page is marked not valid so it gets drawn again.
            if (data.isValid() && covers(data.getPageInfo(), highlight.getStartCfi(), highlight.getEndCfi())) {
                data.setValid(false);
                if (callback != null) {
                    callback.onPageModifiedByUpdateHighlight(data, highlight);
                }
            }
        }
        changed();
    }

    /**
     * The ranges overlap when the markup starts before the next page's CFI and ends at or after
     * the lower page's top. Example: top "/6/4", next "/6/10": "/6/2" to "/6/6" is covered,
     * "/6/10" to "/6/12" is not. An empty end CFI makes the markup a single point.
     */
    private static boolean covers(IEpubPageInfo info, String startCfi, String endCfi) {
        if (info == null || TextUtils.isEmpty(startCfi)) {
            return false;
        }
        String top = info.getLowerPageTopCfi();
        String next = info.getNextPageCfi();
        String end = TextUtils.isEmpty(endCfi) ? startCfi : endCfi;
        boolean startsBeforeNext = TextUtils.isEmpty(next) || compareCfi(startCfi, next) < 0;
        // An empty top CFI puts no lower bound on the page.
        boolean endsAfterTop = TextUtils.isEmpty(top) || compareCfi(end, top) >= 0;
        return startsBeforeNext && endsAfterTop;
    }

    @Override
    public synchronized IPageData getPageData(int index) {
        return mPages.get(index);
    }

    @Override
    public boolean hitTestCfi(String startCfi, String endCfi) {
        for (PageData data : pages()) {
            if (data.isValid() && covers(data.getPageInfo(), startCfi, endCfi)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void reset() {
        synchronized (this) {
            // Pages are marked not valid before being dropped, so anyone still holding one sees
            // that it is stale.
            for (PageData data : mPages.values()) {
                data.setValid(false);
            }
            mPages.clear();
        }
        changed();
    }

    @Override
    public void setDebugMonitor(IDebugMonitor debugMonitor) {
        mDebugMonitor = debugMonitor;
    }

    /**
     * Takes the latest report for a page that is held: its bookmark flags replace the old ones,
     * and the callback hears of it when they differ.
     */
    @Override
    public void updatePageData(IEpubPageInfo pageInfo, IUpdateBookmarkCallback callback) {
        if (pageInfo == null) {
            return;
        }
        PageData data;
        // Only the lookup holds the provider lock; the page's own lock guards the swap below.
        synchronized (this) {
            data = mPages.get(pageInfo.getStartIndex());
        }
        if (data == null) {
            return;
        }
        boolean modified;
        synchronized (data) {
            IEpubPageInfo old = data.mPageInfo;
            // With no earlier info there is nothing to compare, so the page counts as not
            // modified.
            modified = old != null
                    && (old.getLowerPageHasBookmark() != pageInfo.getLowerPageHasBookmark()
                    || old.getHigherPageHasBookMark() != pageInfo.getHigherPageHasBookMark());
            data.mPageInfo = pageInfo;
        }
        // The callback runs outside both locks.
        if (modified && callback != null) {
            callback.onModified(data);
        }
        changed();
    }
}

/*
 * Turns a "pageChanged" JSON message into an EpubPageInfo and hands it to a Listener.
 * GriffinParser finds this receiver by the authority "pageChanged" and calls parse. parse fills a
 * fresh EpubPageInfo field by field: the flags and page numbers, an EpubViewport of three
 * rectangles, four EpubViewRange objects, the two bookmark CFI lists and the tap areas. It then
 * calls onReceived once. The bookmark position is worked out by updateBookmarkPosition from the
 * view type, the page direction and the two bookmark flags. parse never calls it, so a freshly
 * parsed page reports 0 until one of the static setters or updateBookmark runs.
 */
package com.draratro.drbd.epubreader2.griffin;

import android.content.Context;
import android.graphics.RectF;
import android.text.TextUtils;

import com.draratro.drbd.epubreader2.IEpubPageInfo;
import com.draratro.drbd.epubreader2.IEpubViewRange;
import com.draratro.drbd.epubreader2.IEpubViewport;
import com.draratro.drbd.epubreader2.taparea.EpubTapArea;
import com.draratro.drbd.epubreader2.taparea.IEpubTapArea;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GriffinPageChanged
implements IGriffinReceiver
{
    /**
     * Set once at construction; when null, parse builds nothing and reports nothing.
     */
    private Listener mListener;

    private GriffinPageChanged(Listener listener)
    {
        this.mListener = listener;
    }

    /**
     * A null object gives a null range, so page-info getters must handle absent ranges; any
     * missing key inside a present object becomes 0 through optInt.
     */
    private EpubViewRange parseRange(JSONObject json)
    {
        if (json != null)
        {
            EpubViewRange range = EpubViewRange.newInstance();
            EpubViewRange.setStartPoint(range, json.optInt("startPoint"));
            EpubViewRange.setEndPoint(range, json.optInt("endPoint"));
            EpubViewRange.setStartIndex(range, json.optInt("startIndex"));
            EpubViewRange.setEndIndex(range, json.optInt("endIndex"));
            return range;
        }
        return null;
    }

    /**
     * Converts left/top/width/height into edge coordinates; for example left 10, top 20, width
     * 100, height 50 gives RectF(10, 20, 110, 70). Missing keys count as 0 and a null object gives
     * null.
     */
    private RectF parseRect(JSONObject json)
    {
        if (json != null)
        {
            float left = (float)json.optDouble("left", 0.0D);
            float top = (float)json.optDouble("top", 0.0D);
            float width = (float)json.optDouble("width", 0.0D);
            float height = (float)json.optDouble("height", 0.0D);
            return new RectF(left, top, left + width, top + height);
        }
        return null;
    }

    /**
     * Does nothing for IEpubPageInfo implementations other than EpubPageInfo; otherwise stores the
     * flag and recomputes the bookmark position so getBookmarkPosition reflects it at once.
     */
    public static void setHigherPageHasBookmark(IEpubPageInfo info, boolean hasBookmark)
    {
        if ((info instanceof EpubPageInfo))
        {
            EpubPageInfo pageInfo = (EpubPageInfo)info;
            EpubPageInfo.setHigherPageHasBookmark2(pageInfo, hasBookmark);
            pageInfo.updateBookmarkPosition();
        }
    }

    /**
     * Same pattern as the higher-page setter: ignored unless the object is an EpubPageInfo, then
     * the flag is stored and the position recomputed.
     */
    public static void setLowerPageHasBookmark(IEpubPageInfo info, boolean hasBookmark)
    {
        if ((info instanceof EpubPageInfo))
        {
            EpubPageInfo pageInfo = (EpubPageInfo)info;
            EpubPageInfo.setLowerPageHasBookmark2(pageInfo, hasBookmark);
            pageInfo.updateBookmarkPosition();
        }
    }

    /**
     * Direction is one input to updateBookmarkPosition; only 0 and 1 place a bookmark, any other
     * value yields position 0.
     */
    public static void setPageDirection(IEpubPageInfo info, int direction)
    {
        if ((info instanceof EpubPageInfo))
        {
            EpubPageInfo pageInfo = (EpubPageInfo)info;
            EpubPageInfo.setPageDirection2(pageInfo, direction);
            pageInfo.updateBookmarkPosition();
        }
    }

    public static GriffinPageChanged newInstance(Listener listener)
    {
        return new GriffinPageChanged(listener);
    }

    /**
     * Key under which GriffinParser stores this receiver; a URL whose authority equals this string
     * is routed to parse.
     */
    @Override
    public String authority()
    {
        return "pageChanged";
    }

    @Override
    public void parse(Context context, JSONObject json)
    {
        // A null message or missing listener skips the whole build, so no partial page info is
        // ever delivered.
        if ((json != null) && (this.mListener != null))
        {
            EpubPageInfo pageInfo = EpubPageInfo.newInstance();
            // A missing errorCode becomes -100, which sets it apart from any code the message
            // itself might carry when present.
            EpubPageInfo.setErrorCode(pageInfo, json.optInt("errorCode", -100));
            EpubPageInfo.setInitialInfo(pageInfo, json.optBoolean("isThisInitialInfo", false));
            // The script reports view types 1 and 2; they are stored as 0 and 1
            int viewType = json.optInt("viewType", 1);
            // A value other than 1 or 2 (for example 3) is stored as neither; the constructor
            // default 0 remains, the same result as 1.
            if (viewType == 1)
            {
                EpubPageInfo.setViewType(pageInfo, 0);
            }
            else if (viewType == 2)
            {
                EpubPageInfo.setViewType(pageInfo, 1);
            }
            EpubPageInfo.setFirstPage(pageInfo, json.optBoolean("isFirstPage", false));
            EpubPageInfo.setLastPage(pageInfo, json.optBoolean("isLastPage", false));
            // The viewport is created in the constructor, so this is never null; each of its
            // rectangles is null when its key is absent.
            EpubViewport viewport = EpubPageInfo.viewportOf(pageInfo);
            EpubViewport.setLeftViewport(viewport, parseRect(json.optJSONObject("leftSideViewport")));
            EpubViewport.setCenterViewport(viewport, parseRect(json.optJSONObject("centerSideViewport")));
            EpubViewport.setRightViewport(viewport, parseRect(json.optJSONObject("rightSideViewport")));
            EpubPageInfo.setCurrentViewRange(pageInfo, parseRange(json.optJSONObject("currentViewRange")));
            EpubPageInfo.setCurrentLoadedRange(pageInfo, parseRange(json.optJSONObject("currentLoadedRange")));
            EpubPageInfo.setOmfPrevViewRange(pageInfo, parseRange(json.optJSONObject("omfPrevViewRange")));
            EpubPageInfo.setOmfNextViewRange(pageInfo, parseRange(json.optJSONObject("omfNextViewRange")));
            // Missing page numbers become -1.
            EpubPageInfo.setLowerPageNum(pageInfo, json.optInt("lowerPageNumber", -1));
            EpubPageInfo.setHigherPageNum(pageInfo, json.optInt("higherPageNumber", -1));
            // The flag is written directly rather than through setLowerPageHasBookmark, so no
            // bookmark position is computed during parsing.
            EpubPageInfo.setLowerPageHasBookmark2(pageInfo, json.optBoolean("lowerPageBookmark", false));
            JSONArray lowerCfiArray = json.optJSONArray("bookmarkCfiListInLowerPage");
            if (lowerCfiArray != null)
            {
                int length = lowerCfiArray.length();
                for (int index = 0; index < length; index++)
                {
                    // Entries that are not objects, or whose cfi is missing or empty, are skipped;
                    // duplicate CFIs are kept in order.
                    JSONObject entry = lowerCfiArray.optJSONObject(index);
                    if (entry != null)
                    {
                        String cfi = entry.optString("cfi");
                        if (!TextUtils.isEmpty(cfi)) {
                            EpubPageInfo.lowerBookmarkCfiListOf(pageInfo).add(cfi);
                        }
                    }
                }
            }
            // Written directly like the lower-page flag, with the same effect on the bookmark
            // position.
            EpubPageInfo.setHigherPageHasBookmark2(pageInfo, json.optBoolean("higherPageBookmark", false));
            JSONArray higherCfiArray = json.optJSONArray("bookmarkCfiListInHigherPage");
            if (higherCfiArray != null)
            {
                int length = higherCfiArray.length();
                for (int index = 0; index < length; index++)
                {
                    // Same filtering as the lower list: non-object entries and empty CFIs are
                    // dropped, duplicates kept.
                    JSONObject entry = higherCfiArray.optJSONObject(index);
                    if (entry != null)
                    {
                        String cfi = entry.optString("cfi");
                        if (!TextUtils.isEmpty(cfi)) {
                            EpubPageInfo.higherBookmarkCfiListOf(pageInfo).add(cfi);
                        }
                    }
                }
            }
            // The empty-string default matters: getCurrentPageNumber falls back to the higher page
            // number whenever this lower CFI is empty.
            EpubPageInfo.setLowerPageTopCfi(pageInfo, json.optString("lowerPageCfi", ""));
            EpubPageInfo.setHigherPageTopCfi(pageInfo, json.optString("higherPageCfi", ""));
            EpubPageInfo.setNextPageCfi(pageInfo, json.optString("nextPageCfi", ""));
            // With no default argument, org.json's optString yields an empty string for a missing
            // key.
            EpubPageInfo.setLowerBookmarkText(pageInfo, json.optString("lowerBookmarkText"));
            EpubPageInfo.setHigherBookmarkText(pageInfo, json.optString("higherBookmarkText"));
            // A missing history length is stored as 0.
            EpubPageInfo.setHistoryLength(pageInfo, json.optInt("historyLength"));
            JSONArray tapAreaArray = json.optJSONArray("tapArea");
            if (tapAreaArray != null)
            {
                int length = tapAreaArray.length();
                for (int index = 0; index < length; index++) {
                    // Every array slot adds one tap area. A slot that is not an object passes null
                    // to EpubTapArea.newInstance.
                    EpubPageInfo.tapAreasOf(pageInfo).add(EpubTapArea.newInstance(tapAreaArray.optJSONObject(index)));
                }
            }
            EpubPageInfo.setSpineIdRef(pageInfo, json.optString("spineIdref", ""));
            // The spine href is what getTocUrl later returns.
            EpubPageInfo.setTocUrl(pageInfo, json.optString("spineHref", ""));
            // Delivered synchronously on the thread that called parse, exactly once per accepted
            // message.
            this.mListener.onReceived(pageInfo);
        }
    }

    /**
     * Receives each page info built by parse.
     */
    public static abstract interface Listener
    {
        public abstract void onReceived(IEpubPageInfo info);
    }

    /**
     * Snapshot of one page state. Parse writes it through the static setters and readers use the
     * IEpubPageInfo getters. Only the bookmark flags, the direction and the derived position
     * change after delivery.
     */
    public static class EpubPageInfo
    implements IEpubPageInfo
    {
        /**
         * Derived value, written only by updateBookmarkPosition: 0 means no bookmark shown, 1 and
         * 2 mean one side depending on direction, and 3 means both sides.
         */
        private int mBookmarkPosition;
        private EpubViewRange mCurrentLoadedRange;
        private EpubViewRange mCurrentViewRange;
        private int mErrorCode;
        private boolean mHasAudioControl;
        private String mHigherBookmarkText;
        private boolean mHigherPageHasBookmark;
        private int mHigherPageNum;
        private String mHigherPageTopCfi;
        private int mHistoryLength;
        private boolean mIsFirstPage;
        private boolean mIsInitialInfo;
        private boolean mIsLastPage;
        private String mLowerBookmarkText;
        private boolean mLowerPageHasBookmark;
        private int mLowerPageNum;
        private String mLowerPageTopCfi;
        private String mNextPageCfi;
        private EpubViewRange mOmfNextViewRange;
        private EpubViewRange mOmfPrevViewRange;
        /**
         * Starts at -1, which matches neither branch in updateBookmarkPosition, so no bookmark
         * position is produced until a direction of 0 or 1 is set.
         */
        private int mPageDirection;
        private String mSpineIdRef;
        private List<IEpubTapArea> mTapArea;
        private String mTocUrl;
        private List<String> mHigherPageBookmarkCfiList;
        private List<String> mLowerPageBookmarkCfiList;
        private EpubViewport mViewport;
        private int mViewType;

        /**
         * The viewport and lists are created here so parse and the accessor methods can append or
         * assign into them without null checks.
         */
        private EpubPageInfo()
        {
            this.mViewType = 0;
            this.mPageDirection = -1;
            this.mBookmarkPosition = 0;
            this.mViewport = EpubViewport.newInstance();
            this.mTapArea = new ArrayList();
            this.mLowerPageBookmarkCfiList = new ArrayList();
            this.mHigherPageBookmarkCfiList = new ArrayList();
        }

        /**
         * Returns the live list, not a copy, which is how parse appends CFIs; the getter below
         * returns the same object.
         */
        public static List higherBookmarkCfiListOf(EpubPageInfo info)
        {
            return info.mHigherPageBookmarkCfiList;
        }

        public static List lowerBookmarkCfiListOf(EpubPageInfo info)
        {
            return info.mLowerPageBookmarkCfiList;
        }

        /**
         * Live list of tap areas that parse appends to; getTapAreas returns the same list.
         */
        public static List tapAreasOf(EpubPageInfo info)
        {
            return info.mTapArea;
        }

        public static EpubViewport viewportOf(EpubPageInfo info)
        {
            return info.mViewport;
        }

        public static void setCurrentLoadedRange(EpubPageInfo info, EpubViewRange range)
        {
            info.mCurrentLoadedRange = range;
        }

        public static void setCurrentViewRange(EpubPageInfo info, EpubViewRange range)
        {
            info.mCurrentViewRange = range;
        }

        public static void setErrorCode(EpubPageInfo info, int errorCode)
        {
            info.mErrorCode = errorCode;
        }

        public static void setHigherBookmarkText(EpubPageInfo info, String text)
        {
            info.mHigherBookmarkText = text;
        }

        public static void setHigherPageHasBookmark2(EpubPageInfo info, boolean hasBookmark)
        {
            info.mHigherPageHasBookmark = hasBookmark;
        }

        public static void setHigherPageNum(EpubPageInfo info, int pageNum)
        {
            info.mHigherPageNum = pageNum;
        }

        public static void setHigherPageTopCfi(EpubPageInfo info, String cfi)
        {
            info.mHigherPageTopCfi = cfi;
        }

        public static void setHistoryLength(EpubPageInfo info, int historyLength)
        {
            info.mHistoryLength = historyLength;
        }

        public static void setFirstPage(EpubPageInfo info, boolean isFirstPage)
        {
            info.mIsFirstPage = isFirstPage;
        }

        public static void setInitialInfo(EpubPageInfo info, boolean isInitialInfo)
        {
            info.mIsInitialInfo = isInitialInfo;
        }

        public static EpubPageInfo newInstance()
        {
            return new EpubPageInfo();
        }

        public static void setLastPage(EpubPageInfo info, boolean isLastPage)
        {
            info.mIsLastPage = isLastPage;
        }

        public static void setLowerBookmarkText(EpubPageInfo info, String text)
        {
            info.mLowerBookmarkText = text;
        }

        public static void setLowerPageHasBookmark2(EpubPageInfo info, boolean hasBookmark)
        {
            info.mLowerPageHasBookmark = hasBookmark;
        }

        public static void setLowerPageNum(EpubPageInfo info, int pageNum)
        {
            info.mLowerPageNum = pageNum;
        }

        public static void setLowerPageTopCfi(EpubPageInfo info, String cfi)
        {
            info.mLowerPageTopCfi = cfi;
        }

        public static void setNextPageCfi(EpubPageInfo info, String cfi)
        {
            info.mNextPageCfi = cfi;
        }

        public static void setOmfNextViewRange(EpubPageInfo info, EpubViewRange range)
        {
            info.mOmfNextViewRange = range;
        }

        public static void setOmfPrevViewRange(EpubPageInfo info, EpubViewRange range)
        {
            info.mOmfPrevViewRange = range;
        }

        public static void setPageDirection2(EpubPageInfo info, int direction)
        {
            info.mPageDirection = direction;
        }

        public static void setSpineIdRef(EpubPageInfo info, String spineIdRef)
        {
            info.mSpineIdRef = spineIdRef;
        }

        public static void setTocUrl(EpubPageInfo info, String tocUrl)
        {
            info.mTocUrl = tocUrl;
        }

        public static void setViewType(EpubPageInfo info, int viewType)
        {
            info.mViewType = viewType;
        }

        @Override
        public int getBookmarkPosition()
        {
            return this.mBookmarkPosition;
        }

        /**
         * Prefers the lower page number, but uses the higher one when the lower top CFI is null or
         * empty. For example, lower CFI "" with lower -1 and higher 12 gives 12.
         */
        @Override
        public int getCurrentPageNumber()
        {
            int pageNumber = getLowerPageNum();
            if (TextUtils.isEmpty(getLowerPageTopCfi())) {
                pageNumber = getHigherPageNum();
            }
            return pageNumber;
        }

        @Override
        public int getEndIndex()
        {
            // -1 when the message had no currentViewRange object.
            if (this.mCurrentViewRange != null) {
                return this.mCurrentViewRange.getEndIndex();
            }
            return -1;
        }

        @Override
        public int getErrorCode()
        {
            return this.mErrorCode;
        }

        @Override
        public String getHigherBookmarkText()
        {
            return this.mHigherBookmarkText;
        }

        @Override
        public List<String> getHigherPageBookmarkCfiList()
        {
            return this.mHigherPageBookmarkCfiList;
        }

        @Override
        public boolean getHigherPageHasBookMark()
        {
            return this.mHigherPageHasBookmark;
        }

        @Override
        public int getHigherPageNum()
        {
            return this.mHigherPageNum;
        }

        @Override
        public String getHigherPageTopCfi()
        {
            return this.mHigherPageTopCfi;
        }

        @Override
        public int getHistoryLength()
        {
            return this.mHistoryLength;
        }

        @Override
        public String getLowerBookmarkText()
        {
            return this.mLowerBookmarkText;
        }

        @Override
        public List<String> getLowerPageBookmarkCfiList()
        {
            return this.mLowerPageBookmarkCfiList;
        }

        @Override
        public boolean getLowerPageHasBookmark()
        {
            return this.mLowerPageHasBookmark;
        }

        @Override
        public int getLowerPageNum()
        {
            return this.mLowerPageNum;
        }

        @Override
        public String getLowerPageTopCfi()
        {
            return this.mLowerPageTopCfi;
        }

        @Override
        public String getNextPageCfi()
        {
            return this.mNextPageCfi;
        }

        @Override
        public int getPageDirection()
        {
            return this.mPageDirection;
        }

        @Override
        public String getSpineIdRef()
        {
            return this.mSpineIdRef;
        }

        @Override
        public int getStartIndex()
        {
            // Like getEndIndex, -1 when no current view range was parsed.
            if (this.mCurrentViewRange != null) {
                return this.mCurrentViewRange.getStartIndex();
            }
            return -1;
        }

        @Override
        public List<IEpubTapArea> getTapAreas()
        {
            return this.mTapArea;
        }

        @Override
        public String getTocUrl()
        {
            return this.mTocUrl;
        }

        @Override
        public int getViewType()
        {
            return this.mViewType;
        }

        @Override
        public IEpubViewport getViewport()
        {
            return this.mViewport;
        }

        @Override
        public boolean hasAudioControl()
        {
            return this.mHasAudioControl;
        }

        @Override
        public boolean isFirstPage()
        {
            return this.mIsFirstPage;
        }

        @Override
        public boolean isInitialInfo()
        {
            return this.mIsInitialInfo;
        }

        @Override
        public boolean isLastPage()
        {
            return this.mIsLastPage;
        }

        /**
         * The "index" shown is the start index of the current view range, or -1 when absent.
         */
        @Override
        public String toString()
        {
            StringBuilder builder = new StringBuilder("{index:");
            builder.append(getStartIndex());
            builder.append(", err:");
            builder.append(this.mErrorCode);
            builder.append(" init:");
            builder.append(this.mIsInitialInfo);
            builder.append(" viewType:");
            builder.append(this.mViewType);
            builder.append(" first:");
            builder.append(this.mIsFirstPage);
            builder.append(" last:");
            builder.append(this.mIsLastPage);
            builder.append(" LowNum:");
            builder.append(this.mLowerPageNum);
            builder.append(" HighNum,");
            builder.append(this.mHigherPageNum);
            builder.append(" LowBookmark:");
            builder.append(this.mLowerPageHasBookmark);
            builder.append(" HighBookmark:");
            builder.append(this.mHigherPageHasBookmark);
            builder.append(" LowCFI:");
            builder.append(this.mLowerPageTopCfi);
            builder.append(" HighCFI:");
            builder.append(this.mHigherPageTopCfi);
            builder.append(" NextCFI:");
            builder.append(this.mNextPageCfi);
            builder.append("}");
            return builder.toString();
        }

        /**
         * Sets both flags together and recomputes once, so the position never reflects only one of
         * the two updates.
         */
        @Override
        public void updateBookmark(boolean lowerPageHasBookmark, boolean higherPageHasBookmark)
        {
            this.mLowerPageHasBookmark = lowerPageHasBookmark;
            this.mHigherPageHasBookmark = higherPageHasBookmark;
            updateBookmarkPosition();
        }

        /**
         * In view type 0 only the lower flag counts: direction 0 gives 2 and direction 1 gives 1.
         * In view type 1 the higher flag takes that same side, and the lower flag takes the other
         * side, or 3 when the higher side is already marked. For example, view type 1, direction 0
         * and both flags set gives 2, then 3.
         */
        public void updateBookmarkPosition()
        {
            // Resetting first means clearing a flag lowers the result instead of leaving the
            // previous position in place.
            this.mBookmarkPosition = 0;
            switch (this.mViewType)
            {
            case 0: 
                if (this.mLowerPageHasBookmark)
                {
                    if (this.mPageDirection == 0) {
                        this.mBookmarkPosition = 2;
                    } else if (this.mPageDirection == 1) {
                        this.mBookmarkPosition = 1;
                    }
                }
                return;
            case 1: 
                if (this.mHigherPageHasBookmark)
                {
                    if (this.mPageDirection == 0) {
                        this.mBookmarkPosition = 2;
                    } else if (this.mPageDirection == 1) {
                        this.mBookmarkPosition = 1;
                    }
                }
                // Example with only the lower flag, direction 1: the position is still 0 after the
                // higher check, so it becomes 2.
                if (this.mLowerPageHasBookmark)
                {
                    // 3 means both sides carry a bookmark
                    if (this.mPageDirection == 0)
                    {
                        if (this.mBookmarkPosition == 2) {
                            this.mBookmarkPosition = 3;
                        } else {
                            this.mBookmarkPosition = 1;
                        }
                    }
                    else if (this.mPageDirection == 1)
                    {
                        if (this.mBookmarkPosition == 1) {
                            this.mBookmarkPosition = 3;
                        } else {
                            this.mBookmarkPosition = 2;
                        }
                    }
                }
                return;
            // Any other view type leaves the position at 0.
            default: 
                return;
            }
        }
    }

    /**
     * Holds the left, centre and right rectangles parsed from the message; each may be null when
     * its key was absent.
     */
    public static class EpubViewport
    implements IEpubViewport
    {
        private RectF mCenterViewport;
        private RectF mLeftViewport;
        private RectF mRightViewport;
        private IEpubViewport.ViewportType mViewportType;

        public static void setCenterViewport(EpubViewport viewport, RectF rect)
        {
            viewport.mCenterViewport = rect;
        }

        public static void setLeftViewport(EpubViewport viewport, RectF rect)
        {
            viewport.mLeftViewport = rect;
        }

        public static void setRightViewport(EpubViewport viewport, RectF rect)
        {
            viewport.mRightViewport = rect;
        }

        public static EpubViewport newInstance()
        {
            return new EpubViewport();
        }

        @Override
        public RectF getCenterViewport()
        {
            return this.mCenterViewport;
        }

        @Override
        public RectF getLeftViewport()
        {
            return this.mLeftViewport;
        }

        @Override
        public RectF getRightViewport()
        {
            return this.mRightViewport;
        }

        @Override
        public IEpubViewport.ViewportType getViewportType()
        {
            return this.mViewportType;
        }
    }

    /**
     * Plain holder of start/end points and indices from one range object; absent keys were stored
     * as 0 by parseRange.
     */
    public static class EpubViewRange
    implements IEpubViewRange
    {
        private int mEndIndex;
        private int mEndPoint;
        private int mStartIndex;
        private int mStartPoint;

        public static void setEndIndex(EpubViewRange range, int endIndex)
        {
            range.mEndIndex = endIndex;
        }

        public static void setEndPoint(EpubViewRange range, int endPoint)
        {
            range.mEndPoint = endPoint;
        }

        public static void setStartIndex(EpubViewRange range, int startIndex)
        {
            range.mStartIndex = startIndex;
        }

        public static void setStartPoint(EpubViewRange range, int startPoint)
        {
            range.mStartPoint = startPoint;
        }

        public static EpubViewRange newInstance()
        {
            return new EpubViewRange();
        }

        @Override
        public int getEndIndex()
        {
            return this.mEndIndex;
        }

        @Override
        public int getEndPoint()
        {
            return this.mEndPoint;
        }

        @Override
        public int getStartIndex()
        {
            return this.mStartIndex;
        }

        @Override
        public int getStartPoint()
        {
            return this.mStartPoint;
        }
    }
}

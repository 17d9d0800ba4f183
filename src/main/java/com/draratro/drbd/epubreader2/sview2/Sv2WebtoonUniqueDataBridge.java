/*
 * Keeps one shared model of a vertical strip of images, each with its width, height, screen-height
 * ratio and CFI step, together with the screen size, zoom factor and an absolute scroll position
 * measured in summed image heights from the top of the strip. Callers first size the list with
 * setImageCount, then fill each slot with setImageMetrics, and set screen size and scale before
 * asking for lengths. Position is set by index and fraction through setAbsolutePositionWithIndex,
 * which checks it against the total length plus the over-scroll allowance. Other methods read that
 * position to build CFI strings with a percentage offset, to report distances in viewport units
 * and to decide which images are visible or whether the top or end is reached.
 */
package com.draratro.drbd.epubreader2.sview2;

import com.draratro.drbd.epubreader2.sview.CFIUtils;

import android.graphics.RectF;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class Sv2WebtoonUniqueDataBridge {
    /**
     * Created lazily by getInstance and shared by every caller afterwards.
     */
    static Sv2WebtoonUniqueDataBridge mInstance;
    int mImageCount = 0;
    /**
     * One slot per image, allocated by setImageCount; slots stay null until setImageMetrics fills
     * them, and most readers treat a null slot as height zero.
     */
    ImageMetrics[] mMetricsList = null;

    /**
     * Top of the visible area, in the same units as the image heights, counted from the top of the
     * first image.
     */
    float mAbsolutePosition = 0;
    float mRealScreenHeight = 0;
    float mRealScreenWidth = 0;
    /**
     * Zoom divisor for the screen height in getScaledScreenHeight; at 1.0 the visible span equals
     * the unscaled screen height.
     */
    float mScaleFactor = 1.0f;
    /**
     * Index and fraction of the last position accepted by setAbsolutePositionWithIndex.
     */
    int mLastIndex = 0;
    float mLastPos = 0;

    String mCfiStringForJump = null;
    boolean mIsWebtoonEnabled = false;
    /**
     * Height that one screen maps to in the distance methods; each screen height of image length
     * is multiplied by this value.
     */
    float mViewportHeight = 2.0f;

    /** インナーフレーム拡張の長さ */
    float mOverScrollLength = 0;

    /** OverScrollStatusにいるかどうか */
    boolean mIsOverScrollStatus = false;

    /**
     * float値を指定された桁数の文字列に変換してくれるメソッド
     * @param orig 変換元のfloat値
     * @return 文字列
     */
    private String floatToSpacialOffsetString(float orig) {
        // Scales a 0..1 fraction to a percentage with two decimals, e.g. 0.375 becomes "37.50".
        // Locale.US symbols keep the "." separator the jump parser (Float.parseFloat) expects.
        DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
        df.setMaximumFractionDigits(2);
        // DecimalFormat rounds with its default HALF_EVEN mode, so extra digits are rounded rather
        // than cut off.
        return df.format(orig*100);
    }

    private RectF getImageRect(int idx) {
        // Produces half-extents relative to the screen: size times ratio over the screen size,
        // doubled for a span of width two, then halved. With width 540, ratio 1 and screen width
        // 1080 this gives 540/1080*2 = 1.0 and a half-width of 0.5.
        float width = getImageWidth(idx);
        float height = getImageHeight(idx);

        float ratio = getImageRatio(idx);
        width *= ratio;
        height *= ratio;

        width /= mRealScreenWidth;
        width *= 2;

        height /= mRealScreenHeight;
        height *= 2;

        width /= 2;
        height /= 2;

        return new RectF(-width, width, height, -height);
    }

    /**
     * The first call creates the instance; later calls return the same object and the state
     * earlier callers left in it.
     */
    public static Sv2WebtoonUniqueDataBridge getInstance() {
        if (mInstance == null) {
            mInstance = new Sv2WebtoonUniqueDataBridge();
        }

        return mInstance;
    }

    private int getOuterFrameHeight(int idx) {
        int outerFrameHeight = 0;

        // 1.0倍の時は外枠無し
        if (mScaleFactor == 1.0f) {
            return 0;
        }

        int srcScaledHeight = (int)getScaledScreenHeight(idx);
        // Reduces to (1 - 1/scale) / 2 of the scaled screen height, the margin on each side of the
        // zoomed area. With viewport 2, scale 2, ratio 1 and screen height 1000 the scaled height
        // is 500 and the result is 0.25 * 500 = 125.
        outerFrameHeight = (int)((mViewportHeight - (mViewportHeight / mScaleFactor)) / 2.0f / mViewportHeight * srcScaledHeight);

        return outerFrameHeight;
    }

    /**
     * 絶対座標からCFI文字列を作成する
     */
    public String absPosToCfiString(float pos) {
        if ((mMetricsList == null) || (mMetricsList.length == 0)) {
            return null;
        }

        int index = 0;
        float currentPos = 0;

        // Walks the cumulative heights until the image whose bottom lies past pos; empty slots add
        // nothing. With heights 1000 and 1500, pos 1600 stops at index 1 with currentPos 1000, and
        // pos exactly 1000 also lands on index 1 at offset zero.
        for (index = 0; index < mImageCount; index++) {
            float h = mMetricsList[index] != null ?
                            mMetricsList[index].getHeight() : 0;

            if (currentPos + h <= pos) {
                currentPos += h;
            } else {
                break;
            }
        }

        String retVal = null;
        // When pos is at or beyond the total length the loop runs off the end and null is
        // returned.
        if (index < mImageCount) {
            if (mMetricsList[index] != null) {
                ImageMetrics im = mMetricsList[index];
                String targetStep = im.getCfiStep();

                // The fraction into the image becomes a percentage: (1600 - 1000) / 1500 = 0.4
                // gives "@0.00:40.00".
                String offsetString = new String("@0.00:" + floatToSpacialOffsetString((pos - currentPos) / im.getHeight()));
                String normalizedStep = CFIUtils.normalizeCfi(targetStep);
                // Drops the last character of the normalized step and closes the offset with ")"
                // in its place.
                retVal = normalizedStep.substring(0, normalizedStep.length() - 1) + offsetString + ")";
            }
        }

        return retVal;
    }

    /**
     * Same string format as absPosToCfiString, but the caller supplies the image index and the
     * 0..1 fraction directly; returns null when the list is empty, the index is past the count or
     * the slot is unset.
     */
    public String buildCftString(int index, float ratio) {
        if ((mMetricsList == null) || (mMetricsList.length == 0)
            || (index >= mImageCount)) {
            return null;
        }

        if (mMetricsList[index] == null) {
            return null;
        }

        ImageMetrics im = mMetricsList[index];
        String targetStep = im.getCfiStep();
        String offsetString = new String("@0.00:" + floatToSpacialOffsetString(ratio));
        String normalizedStep = CFIUtils.normalizeCfi(targetStep);
        String retString = normalizedStep.substring(0, normalizedStep.length() - 1) + offsetString + ")";

        return retString;
    }

    public float getAbsolutePosition(boolean mFixPos) {
        float retPos = mAbsolutePosition;

        float maxScrollY = 0;
        // Furthest scroll position that still fills the screen, using the last image's scaled
        // screen height: total 5000 and scaled height 1000 give 4000.
        maxScrollY = getTotalImageLength() - getScaledScreenHeight(mImageCount - 1);

        // Only the upper bound is clamped, so with the flag a position of 4200 is reported as 4000
        // while a negative position passes through unchanged.
        if (mFixPos && (mAbsolutePosition > maxScrollY)){
            retPos = maxScrollY;
        }
        return retPos;
    }

    public float getAscendableDistance(int index) {
        float totalLength = getTotalImageLength();
        float p = mAbsolutePosition;

        float distance = 0;
        float currentEndPos = p + getScreenHeight(index);   // 現在の終端位置の取得
        float restLength = totalLength - currentEndPos;     // 終端位置から、終わりまでの実画像の長さを取得

        // Remaining length below the screen, counted in unscaled screen heights and converted to
        // viewport units. Total 5000, position 2000 and screen height 1000 leave 2000, which is 2
        // screens or 4.0 with a viewport height of 2. The result goes negative once the screen end
        // passes the total.
        distance = restLength / getScreenHeight(index);
        distance *= mViewportHeight;
        return distance;
    }

    public String getCfiStringForJump() {
        return mCfiStringForJump;
    }

    public String getCurrentCfiString() {
        return absPosToCfiString(mAbsolutePosition);
    }

    public float getDescentableDistance(int index) {
        float distance = 0;

        // Distance back to the top in viewport units, returned negative for upward movement;
        // position 2000 with screen height 1000 and viewport 2 gives -4.0.
        distance = mAbsolutePosition / getScreenHeight(index);
        distance *= mViewportHeight;
        distance = -distance;

        return distance;
    }

    /**
     * 指定インデックスから末尾/先頭までの距離を取得するメソッド。
     * @param pos インデックス
     * @param isAhead true: 末尾までの距離　false:先頭までの距離
     * @return GLスケール上での距離
     */
    public float getDistanceToTheEdge(int pos, boolean isAhead) {
        float distance = 0;
        if ((mMetricsList == null) || (mMetricsList.length == 0)) {
            return distance;
        }

        // Every image is measured against the screen height for the image at pos, not against its
        // own ratio.
        float maxImageHeight = getScreenHeight(pos);

        if (isAhead) {
            // The forward sum includes image pos itself while the backward sum stops before it.
            // These loops read heights without null checks, so every slot in range must be set.
            for (int i = pos; i < mImageCount; i++) {
                distance += (mMetricsList[i].getHeight() / maxImageHeight * mViewportHeight);
            }
        } else {
            for (int i = 0; i < pos; i++) {
                distance += (mMetricsList[i].getHeight() / maxImageHeight * mViewportHeight);
            }
        }

        return distance;
    }

    public float getHeightFromTop(int index, float pos) {
        if ((mMetricsList == null) || (mMetricsList.length == 0)
            || (index >= mImageCount)) {
            return 0;
        }

        float h = 0;
        // Sum of heights above the image plus the given fraction of its own height; heights 1000
        // and 1500 with index 1 and pos 0.4 give 1600, the inverse of the split done in
        // absPosToCfiString.
        for (int i = 0; i < index; i++) {
            ImageMetrics im = mMetricsList[i];
            h += (im != null) ? im.getHeight() : 0;
        }

        ImageMetrics tmp = mMetricsList[index];
        h += (tmp != null) ? tmp.getHeight() * pos : 0;
        return h;
    }

    public int getImageCount() {
        return mImageCount;
    }

    /**
     * This getter and the ratio and width getters return 0 for an empty list, an index past the
     * count or an unset slot.
     */
    public float getImageHeight(int idx) {
        float resultHeight = 0;

        if ((mMetricsList == null)
                || (mMetricsList.length == 0)
                || (idx >= mImageCount)) {
            return 0;
        }

        ImageMetrics imageMetrics = null;
        imageMetrics = mMetricsList[idx];
        if (imageMetrics != null) {
            resultHeight = imageMetrics.getHeight();
        }

        return resultHeight;
    }

    public float getImageRatio(int idx) {
        float resultRatio = 0;

        if ((mMetricsList == null)
                || (mMetricsList.length == 0)
                || (idx >= mImageCount)) {
            return 0;
        }

        ImageMetrics imageMetrics = null;
        imageMetrics = mMetricsList[idx];

        if (imageMetrics != null) {
            resultRatio = imageMetrics.getRatio();
        }

        return resultRatio;
    }

    public float getImageWidth(int idx) {
        float resultWidth = 0;

        if ((mMetricsList == null)
                || (mMetricsList.length == 0)
                || (idx >= mImageCount)) {
            return 0;
        }

        ImageMetrics imageMetrics = null;
        imageMetrics = mMetricsList[idx];

        if (imageMetrics != null) {
            resultWidth = imageMetrics.getWidth();
        }

        return resultWidth;
    }

    public float getOverScrollLength() {
        return mOverScrollLength;
    }

    public float getScaledScreenHeight(int idx) {
        float height = 0;
        if ((mMetricsList == null) || (mMetricsList.length == 0)) {
            return height;
        }

        if (idx >= mMetricsList.length) {
            return height;
        }

        if (mMetricsList[idx] != null) {
            // The part of the strip one screen shows, in image units: ratio 1, screen height 2000
            // and scale 2 give 1000, so zooming in shortens the span.
            height = mMetricsList[idx].getRatio() * mRealScreenHeight / mScaleFactor;
        }

        return height;
    }

    /**
     * 現在の縮小率が考慮された画面の高さを取得するメソッド。
     * @param idx 取得したい画面呼び出し側が表示しようとしているインデックス
     * @return 画面の高さ。
     */
    public float getScreenHeight(int idx) {
        float height = 0;
        if ((mMetricsList == null) || (mMetricsList.length == 0)) {
            return height;
        }

        if (idx >= mMetricsList.length) {
            return height;
        }

        if (mMetricsList[idx] != null) {
            height = mMetricsList[idx].getRatio() * mRealScreenHeight;
        }

        return height;
    }

    public float getTotalImageLength() {
        float length = 0;

        if ((mMetricsList == null) || (mMetricsList.length == 0)) {
            return length;
        }

        // Iterates over the whole array as sized by setImageCount; unset slots add nothing.
        for (int i = 0; i < mMetricsList.length; i++) {
            if (mMetricsList[i] != null) {
                length += mMetricsList[i].getHeight();
            }
        }

        return length;
    }

    public boolean isContentEnd() {

        float basePos = mAbsolutePosition;
        // Uses the last image's ratio for the screen span, whichever image is visible.
        basePos += getScaledScreenHeight(mImageCount - 1);

        // The one-unit tolerance absorbs float rounding, and the over-scroll length extends the
        // end so a position inside the over-scroll area still counts as the end.
        if ((basePos + 1.0f) >= (getTotalImageLength() + mOverScrollLength)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isContentTop() {
        float basePos = mAbsolutePosition;

        // Also true for any negative position.
        if (basePos <= 1.0f) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isOverScroll() {
        return mIsOverScrollStatus;
    }

    public boolean isWebtoonEnabled() {
        return mIsWebtoonEnabled;
    }

    /**
     * ポジションを渡し、画面上の位置から何番目のページが表示されるかを取得するメソッド。
     * ただし、インスンスが一つもない場合とインデックスの外側を行った場合、0を返す
     * @param pos 現在位置
     * @return ディスプレイに対する画像のインデックス
     */
    public int posToPageIndex(int pos) {

        if ((mMetricsList == null) || (mMetricsList.length == 0)) {
            return 0;
        }

        int page = 0;
        int sum = 0;
        // Stops one short of the last slot, so the result never exceeds the last index even when
        // pos is past the total.
        for(int i = 0; i < mMetricsList.length - 1; i++) {
            if (mMetricsList[i] != null) {
                // The sum is an int, so each addition of a float height is truncated. With heights
                // 1000, 1500 and 800, pos 2600 gives page 2 and pos 2400 gives page 1; pos exactly
                // 1000 already counts as page 1.
                sum += mMetricsList[i].getHeight();
            }

            if (sum > pos) {
                break;
            }

            page = i + 1;
        }

        return page;
    }

    /**
     * Leaves screen sizes, scale, viewport height, over-scroll length and status, the jump CFI and
     * the webtoon flag untouched.
     */
    public void resetAll() {
        mMetricsList = null;
        mImageCount = 0;
        mAbsolutePosition = 0;
        mLastIndex = 0;
        mLastPos = 0;
    }

    /**
     * インデックスと内包率とを指定して、絶対座標を計算し、設定するメソッド。
     * インデックスが範囲外の場合はfalseを返す。内包率がマイナスの場合、絶対座標の位置を
     * インデックスの１つ前を基準に計算する。
     * 計算後の座標が表示可能範囲外の場合は設定しない。
     * @param index インデックス
     * @param pos 内包率
     * @return 設定できた場合true
     */
    public boolean setAbsolutePositionWithIndex(int index, float pos) {
        if ((mMetricsList == null) || (mMetricsList.length == 0)) {
            return false;
        }

        if (index >= mImageCount) {
            return false;
        }

        if (index <= 0 && pos < 0) {
            return false;
        }


        // The position is built as an int, so fractional heights and offsets are truncated at each
        // step. Every slot up to index must be set, because these loops read heights without null
        // checks.
        int aPos = 0;
        float aPosOffset = 0;

        if (pos >= 0) {
            for (int i = 0; i < index; i++) {
                aPos += mMetricsList[i].getHeight();
            }
            aPosOffset = pos * mMetricsList[index].getHeight();
            aPos += (int)aPosOffset;
        } else {
            // A negative fraction is measured upward from the top of image index, using that
            // image's height: heights 1000 and 1500 with index 1 and pos -0.2 give 1000 - 300 =
            // 700.
            for (int i = 0; i < (index - 1); i++) {
                aPos += (int)mMetricsList[i].getHeight();
            }

            aPosOffset = (int)(mMetricsList[index].getHeight() * pos);
            aPos += (int)(mMetricsList[index - 1].getHeight() + aPosOffset);
        }

        int h = (int)getScaledScreenHeight(index);

        // Accepted only when the span from aPos down one scaled screen stays within the total plus
        // over-scroll. With total 2500, over-scroll 200 and h 1000, aPos 1600 ends at 2600 and is
        // accepted in over-scroll status, while aPos 1800 ends at 2800 and is rejected, leaving
        // all state unchanged.
        if (!(aPos < 0
            || ((aPos + h) > (int)(getTotalImageLength() + mOverScrollLength)))) {
            if ((aPos + h) > (int)getTotalImageLength()) {
                mIsOverScrollStatus = true;
            } else {
                mIsOverScrollStatus = false;
            }
            mAbsolutePosition = aPos;
            mLastIndex = index;
            mLastPos = pos;
            return true;
        } else {
            return false;
        }
    }

    public void setCfiStringForJump(String mCfiStringForJump) {
        this.mCfiStringForJump = mCfiStringForJump;
    }

    /**
     * Replaces the array with a new empty one, discarding any stored metrics, so it must run
     * before setImageMetrics; the scroll position is not reset here.
     */
    public void setImageCount(int imageCount) {
        this.mImageCount = imageCount;

        mMetricsList = new ImageMetrics[mImageCount];
    }

    /**
     * Silently ignores the call when the list was never sized or idx is at or past the count.
     */
    public void setImageMetrics(int idx, float width, float height, float ratio, String cfiStep) {
        if ((mMetricsList == null)
                || (mMetricsList.length == 0)
                || (idx >= mImageCount)) {
            return ;
        }

        mMetricsList[idx] = new ImageMetrics(width, height, ratio, cfiStep);
    }

    public void setOverScrollLength(float overScrollLength) {
        mOverScrollLength = overScrollLength;
    }

    public void setRealScreenHeight(float realHeight) {
        mRealScreenHeight = realHeight;
    }

    public void setRealScreenWidth(float realWidth) {
        mRealScreenWidth = realWidth;
    }

    public void setScaleFactor(float scaleFactor) {
        mScaleFactor = scaleFactor;
    }

    public void setViewportHeight(float viewportHeight) {
        mViewportHeight = viewportHeight;
    }

    public void setWebtoonEnable(boolean enable) {
        mIsWebtoonEnabled = enable;
    }

    /**
     * 現在表示位置から眺めたときに、指定された画像が表示されるかどうか判定する
     */
    public boolean shouldDisplay(int idx) {
        float currentPos = mAbsolutePosition;

        // The window runs from the current position for one scaled screen height computed with
        // this image's ratio. An image shows when its bottom or top falls inside it or it covers
        // the whole window: with a window of 2000 to 3000, an image from 1800 to 2100 shows, one
        // starting at 3000 does not.
        float endPosition = currentPos + getScaledScreenHeight(idx);
        float imageTop = getHeightFromTop(idx, 0);
        float imageBottom = imageTop + getImageHeight(idx);

        // 画像の上端が存在しているかどうかで判定
        if (((imageBottom <= endPosition) && (imageBottom > currentPos))
            || ((imageTop >= currentPos) && (imageTop < endPosition))
            || ((imageTop <= currentPos ) && (imageBottom >= endPosition))
            ) {
            return true;
        }

        return false;
    }

    /**
     * Non-static inner class, so each instance belongs to an outer instance; holds one image's
     * width, height, screen-height ratio and CFI step, all changeable through setters.
     */
    public class ImageMetrics {
        String mCfiStep;
        float mHeight;
        float mRatio;
        float mWidth;

        public ImageMetrics(float width, float height, float ratio, String cfiStep) {
            mWidth = width;
            mHeight = height;
            mRatio = ratio;

            mCfiStep = cfiStep;
        }

        public String getCfiStep() {
            return mCfiStep;
        }

        public float getHeight() {
            return mHeight;
        }

        public float getRatio() {
            return mRatio;
        }

        public float getWidth() {
            return mWidth;
        }

        public void setCfiStep(String mCfiStep) {
            this.mCfiStep = mCfiStep;
        }

        public void setHeight(float mHeight) {
            this.mHeight = mHeight;
        }

        public void setRatio(float mRatio) {
            this.mRatio = mRatio;
        }

        public void setWidth(float mWidth) {
            this.mWidth = mWidth;
        }
    }

}

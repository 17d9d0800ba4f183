package com.draratro.drbd.epubreader2.sview2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.draratro.drbd.epubreader2.IEpubPackage;
import com.draratro.drbd.epubreader2.opf.ISpine;

import java.util.ArrayList;

/**
 * 
 * The pool of bitmap textures.
 * This class reads the image sizes of all Spine items at first,
 * creates the bitmaps around the displayed position,
 * and releases some of bitmaps from pool when the capacity is full.
 *
 */
public class BitmapPool {

    /**
     * Shared across callers through getInstance(); creation there is not synchronized, so the
     * first call is expected from a single thread.
     */
    static BitmapPool mInstance = null;

    /**
     * singleton pattern.
     * get instance of BitmapPool.
     * @return instance.
     */
    public static BitmapPool getInstance() {
        if ( null == mInstance ) {
            mInstance = new BitmapPool();
        }

        return mInstance;
    }

    /**
     * Set through enablePool() but never read by any method of this class.
     */
    boolean mEnablePool = false;

    public void enablePool( boolean enable ) {
        this.mEnablePool = enable;
    }

    /**
     * The biggest side size of bitmap in the pool is in limit.
     */
    final int LIMIT_BY_TEXTURE_SIZE = 0;

    final int LIMIT_BY_BYTES_COUNT = 1;

    /**
     * Chooses how load() picks each sample size: by longest side against mMaxTextureSize, or by
     * bytes against mMaxBytesCount.
     */
    int mLimitation = LIMIT_BY_TEXTURE_SIZE;

    /**
     * information of bitmap
     */
    public class BitmapInfo {

        /**
         * Stays -1 until load() copies it from the spine; lookups by spine index compare against
         * this field, not the list position.
         */
        int mSpineIndex = -1;
        String mPath = null;
        Bitmap mBitmap = null;
        int mWidth = 0;
        int mHeight = 0;
        int mByteCount = 0;
        /**
         * Decode divisor passed to inSampleSize; each doubling quarters mByteCount, since both
         * sides halve.
         */
        int mSampleSize = 1; // 1,2,4,8
        String mCfiStep = null;
        int mMediaType = 1;
        /**
         * Set by getBitmap() and cleared by releaseBitmap(); update() never recycles a locked
         * entry, so every getBitmap() needs a matching release.
         */
        boolean mLock = false;

        public Bitmap getBitmap() {
            return mBitmap;
        }

        public int getByteCount() {
            return mByteCount;
        }

        public String getCfiStep() {
            return mCfiStep;
        }

        public int getHeight() {
            return mHeight;
        }

        public int getMediaType() {
            return mMediaType;
        }

        public String getPath() {
            return mPath;
        }

        public int getSampleSize() {
            return mSampleSize;
        }

        public int getSpineIndex() {
            return mSpineIndex;
        }

        public int getWidth() {
            return mWidth;
        }

        public boolean isLocked() {
            return mLock;
        }
    }

    boolean mLoaded = false;
    boolean debugLog = false;
    IEpubPackage mEpubPackage = null;

    ISv2SpineList mSpineList = null;

    ArrayList<BitmapInfo> mBitmapList = new ArrayList<BitmapInfo>();

    int mLastIndex = -1;

    /**
     * 120 MiB (120 * 1024 * 1024); update() splits it into a backward and a forward budget using
     * mPercentage.
     */
    long mMaxPoolSize = 125829120L;

    float mPercentage = 0.8F;

    final public int DEFAULT_POOL_SIZE = 125829120;

    final public float DEFAULT_PERCENTAGE = 0.8F;

    final public int MAX_TEXTURE_SIZE = 16384;

    /**
     * 64 MiB, about one 4096 x 4096 ARGB_8888 bitmap at 4 bytes per pixel.
     */
    final public int MAX_BYTES_COUNT = 67108864;

    int mMaxTextureSize = MAX_TEXTURE_SIZE;

    int mMaxBytesCount = MAX_BYTES_COUNT;

    boolean mForceOddWidthToEven = true;

    public BitmapPool() {
    }

    public void checkAvailableMem() {
        if (debugLog) {
            Runtime rt = Runtime.getRuntime();
            Log.d("TESTTEST", "maxMemory=" + rt.maxMemory());
            Log.d("TESTTEST", "freeMemory=" + rt.freeMemory());
            Log.d("TESTTEST", "totalMemory=" + rt.totalMemory());
            Log.d("TESTTEST", "    ");
        }
    }

    /**
     * Recycles every held bitmap and drops all entries, so load() must run again before
     * getBitmap(), getInfo() or update() return anything.
     */
    public void clear() {
        for (BitmapInfo info : mBitmapList) {
            if (info.mBitmap != null) {
                info.mBitmap.recycle();
                info.mBitmap = null;
            }
        }

        mBitmapList.clear();
        mLastIndex = -1;
        mLoaded = false;
    }

    /**
     * create an instance of Bitmap with sampleSize.
     * 
     * @param path The full path of image file in the ePub file.
     * @param sampleSize 1, 2, 4, 8, 16 ...
     * @param mediaType Media type. 
     * @return Instance of bitmap.
     */
    public Bitmap createBitmap(String path, int sampleSize, int mediaType) {

        if (debugLog) {
            Log.d("TESTTEST", "[BitmapPool.createBitmap] path=" + path + " sampleSize=" + sampleSize);
            Log.d("TESTTEST", "    ");
        }

        Bitmap bmp = null;

        // Only media type ids 1 and 2 are decoded; any other type yields null.
        if ((mediaType == 1) || (mediaType == 2)) {
            try {
                IEpubPackage.IStreamInfo istream = mEpubPackage.getStream(path);
                BitmapFactory.Options options = new BitmapFactory.Options();

                options.inSampleSize = sampleSize;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                // decodeStream returns null on undecodable data; the NullPointerException from
                // tmp.getWidth() is swallowed below and the method returns null.
                Bitmap tmp = BitmapFactory.decodeStream(istream.getStream(), null, options);

                // Decoded pixels are drawn onto an opaque white ARGB_8888 canvas so transparent
                // areas render as white.
                bmp = Bitmap.createBitmap(tmp.getWidth(), tmp.getHeight(), Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(bmp);

                canvas.drawColor(Color.WHITE);
                canvas.drawBitmap(tmp, 0, 0, new Paint());

                checkAvailableMem();

                if (mForceOddWidthToEven) {

                    // if width is odd, modify it even.
                    int width = bmp.getWidth();

                    if (width % 2 != 0) {
                        width += 1;
                        int height = bmp.getHeight();
                        // Height is rescaled to keep the aspect ratio, e.g. 999 x 500 becomes 1000
                        // x 501 (500 / 999 * 1000 = 500.5, rounded).
                        height = Math.round(((float) height / bmp.getWidth()) * width);
                        Bitmap bmp_new = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        Canvas canvasN = new Canvas(bmp_new);
                        canvasN.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), new Rect(0, 0, width, height),
                                new Paint());
                        // The padded copy replaces the original, so the first bitmap is recycled
                        // right away to free its memory.
                        bmp.recycle();
                        bmp = bmp_new;
                    }
                }
            }
            catch (Exception e) {
            }
        }

        return bmp;
    }

    /**
     * output log information.
     */
    public void dumpStockedBitmap() {

        for (BitmapInfo info : mBitmapList) {
            if (info.mBitmap != null) {
                if (debugLog) {
                    Log.d("TESTTEST", "[BitmapPool.dumpStockedBitmap]" + " index=" + info.mSpineIndex + " path=" + info.mPath
                            + " size=" + info.mByteCount + " sampleSize=" + info.mSampleSize);
                }
            }
        }
        if (debugLog) {
            Log.d("TESTTEST", "    ");
        }
    }

    /**
     * Slides a five-entry window over the spine and, in the first window whose byte total exceeds
     * mMaxPoolSize, doubles the sample size of its largest entry; returns true if it shrank one,
     * so the caller repeats.
     */
    public boolean fitFiveImagesWithinMaximumSize() {

        if (!mLoaded) {
            return false;
        }

        boolean retValue = false;
        int spineCount = mSpineList.size();
        for (int i = 0; i < spineCount; i++) {

            //
            // search part of 5.
            //
            int totalSize = 0;
            int maxIndex = -1;
            int maxSize = 0;
            for (int j = i; j < i + 5; j++) {
                if (j < spineCount) {

                    // load() keeps an entry for every spine, also one whose image could not be
                    // read, so mBitmapList is shorter only before a load.
                    if (j < mBitmapList.size()) {
                        BitmapInfo info = mBitmapList.get(j);
                        if (info != null) {
                            int count = info.mByteCount;
                            totalSize += count;
                            if (maxSize < count) {
                                maxSize = count;
                                maxIndex = j;
                            }
                        }
                    }
                    else {
                        if (debugLog) {
                            Log.d("TESTTEST", "!!! mBitmapList.size() == 0");
                        }
                    }
                }
            }

            if (debugLog) {
                Log.d("TESTTEST", "[BitmapPool.fitFiveImagesWithinMaximumSize] from[" + i + "] to[" + (i + 4) + "]"
                        + " totalSize=" + totalSize);
            }

            if (totalSize > mMaxPoolSize) {
                if (debugLog) {
                    Log.d("TESTTEST", "[BitmapPool.fitFiveImagesWithinMaximumSize] shrink=" + maxIndex);
                }

                if (maxIndex != -1) {
                    BitmapInfo info = mBitmapList.get(maxIndex);

                    info.mSampleSize *= 2;
                    // Matches the doubled sample size: halving both sides divides the byte count
                    // by 4.
                    info.mByteCount /= 4;
                    retValue = true;
                    break;
                }
            }
        }

        return retValue;
    }

    /**
     * get an instance of bitmap with specified spineIndex.
     * @param spineIndex index in spine.
     * @return Instance of bitmap.
     */
    public Bitmap getBitmap(int spineIndex) {

        // The bounds check uses the list size, but the match is by mSpineIndex, so list position
        // and spine index are assumed to line up.
        if (mLoaded && spineIndex >= 0 && mBitmapList.size() > spineIndex) {
            for (BitmapInfo info : mBitmapList) {
                if (info != null) {

                    if (info.mSpineIndex == spineIndex) {

                        // Rebuilds the bitmap if update() or releaseBitmap() recycled it; the
                        // result can still be null if decoding fails.
                        if (info.mBitmap == null || info.mBitmap.isRecycled()) {
                            info.mBitmap = createBitmap(info.mPath, info.mSampleSize, info.mMediaType);
                        }

                        Bitmap bmp = info.mBitmap;
                        info.mLock = true;

                        return bmp;
                    }
                }
            }
        }
        return null;
    }

    // 最も下にあるLoadedのIndexを取得
    public int getBottomIndex() {
        boolean retundValue = false;
        int index = -1;
        // Scans from the end for the last list position that currently holds a bitmap; returns -1
        // if none is held.
        for (int i = mBitmapList.size() - 1; 0 <= i; --i) {
            BitmapInfo info = mBitmapList.get(i);
            if (info == null) {
                continue;
            } else {
                if (info.mBitmap != null) {
                    retundValue = true;
                    index = i;
                    break;
                }
            }
        }

        if (retundValue) {
            return index;
        } else {
            return -1;
        }
    }

    /**
     * get current count of pool.
     * @return count of pool
     */
    public long getCurrentPoolCount() {
        long size = 0;
        for (BitmapInfo info : mBitmapList) {
            if (info.mBitmap != null) {
                size++;
            }
        }
        return size;
    }

    /**
     * get current size of pool.
     * @return total size of pool.
     */
    public long getCurrentPoolSize() {
        long size = 0;
        for (BitmapInfo info : mBitmapList) {
            if (info.mBitmap != null) {
                size += info.mByteCount;
            }
        }
        return size;
    }

    /**
     * get an instance of BitmapInfo with spineIndex
     * @param spineIndex index in spine.
     * @return An instance of BitmapInfo.
     */
    public BitmapInfo getInfo(int spineIndex) {

        if (mLoaded && spineIndex >= 0 && mBitmapList.size() > spineIndex) {
            // Indexes by list position, unlike getBitmap(int) which matches mSpineIndex; they
            // agree, as load() keeps an entry for every spine.
            return mBitmapList.get(spineIndex);
        }

        return null;
    }

    /**
     * get the maximum byte count of a single bitmap allowed by the bitmap pool.
     * @return the maximum byte count of a single bitmap.
     */
    public int getMaxBytesCount() {
        return mMaxBytesCount;
    }

    /**
     * get the maximum total size that allowed by the bitmap pool.
     * @return the maximum size allowed by the bitmap pool.
     */
    public long getMaxPoolSize() {
        return mMaxPoolSize;
    }

    /**
     * get the maximum bitmap size that allowed by the bitmap pool.
     * @return the maximum single bitmap size allowed by the bitmap pool.
     */
    public int getMaxTextureSize() {
        return mMaxTextureSize;
    }

    public int getTopIndex() {
        // Returns the first list position holding a bitmap, or -1 when none is held.
        int index = 0;
        for (BitmapInfo info : mBitmapList) {
            if (info != null) {
                if (info.mBitmap != null) {
                    return index;
                }
            }
            index++;
        }
        return -1;
    }

    /**
     * return true if the bitmap is on the bitmap pool.
     * @param bitmap Instance of bitmap.
     * @return true if it is on the pool.
     */
    public boolean isValid(Bitmap bitmap) {
        for (BitmapInfo info : mBitmapList) {
            if (info.mBitmap == bitmap) {
                if (info.mBitmap != null && !info.mBitmap.isRecycled()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * the byte count of each bitmap in the pool is in limit.
     */
    public void limitByBytesCount() {
        // 容量制限モードを設定する
        mLimitation = LIMIT_BY_BYTES_COUNT;
    }

    /**
     * the biggest side size of bitmap in the pool is in limit.
     */
    public void limitByTextureSize() {

        mLimitation = LIMIT_BY_TEXTURE_SIZE;

    }

    /**
     * load a list of bitmap from spineList.
     * @param epubPackage The instance of epubPackage.
     * @param spineList The list that contains an instance of Spine.
     * @param baseIndex The position displayed.
     */
    public boolean load(IEpubPackage epubPackage, ISv2SpineList spineList, int baseIndex) {

        // Rejected arguments leave the previous pool contents untouched.
        if (epubPackage == null || spineList == null || baseIndex < 0 || (spineList.size()) <= baseIndex) {
            return false;
        }

        if (debugLog) {
            Log.d("TESTTEST", "[BitmapPool.load] start load");
            Log.d("TESTTEST", "[BitmapPool.load] limitMode=" + mLimitation + " mMaxPoolSize=" + mMaxPoolSize
                    + " mMaxTextureSize=" + mMaxTextureSize + " mMaxBytesCount=" + mMaxBytesCount);
        }

        mEpubPackage = epubPackage;
        mSpineList = spineList;

        // Existing bitmaps are recycled before the new package is read, even if every entry below
        // then fails to load.
        clear();

        for (ISpine spine : mSpineList) {

            try {
                BitmapPool.BitmapInfo info = new BitmapPool.BitmapInfo();
                mBitmapList.add(info);

                info.mPath = spine.getImageMedia().getPackagePath();
                info.mSpineIndex = spine.getSpineIndex();
                info.mCfiStep = spine.getCfiStep();
                info.mMediaType = spine.getImageMedia().getMediaTypeId();

                int height = 0;
                int width = 0;

                // A spine viewport, when present, replaces decoding the image header for its size.
                RectF originalViewport = spine.getViewport();
                if (originalViewport == null) {

                    // retrieve image size in the ePub file.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Reads only the image dimensions, so no pixel memory is allocated for this
                    // pass.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(mEpubPackage.getStream(info.mPath).getStream(), null, options);

                    height = options.outHeight;
                    width = options.outWidth;
                }
                else {

                    // use the viewport size of the spine
                    height = (int) originalViewport.height();
                    width = (int) originalViewport.width();
                }

                if (debugLog) {
                    checkAvailableMem();
                }

                int maxLength = height > width ? height : width;

                int sampleSize = 1;
                if (mLimitation == LIMIT_BY_TEXTURE_SIZE) {
                    // e.g. a 20000-pixel side against 16384 gives sampleSize 2 (20000 / 2 =
                    // 10000).
                    while ((maxLength / sampleSize) > mMaxTextureSize) {
                        // @sampleSize list: 1,2,4...
                        sampleSize *= 2;
                    }
                } else // mLimitation == LIMIT_BY_BYTES_COUNT
                {
                    // shrink until the byte count fits in mMaxBytesCount
                    int byteCount = width * height * 4;
                    sampleSize = 1;
                    while (byteCount > mMaxBytesCount) {
                        // The sizes decoded with the running sampleSize (1, 2, 4 ...); byteCount
                        // can overflow int for very large images.
                        byteCount = (width / sampleSize) * (height / sampleSize) * 4;
                        sampleSize *= 2;
                    }

                    if (sampleSize > 1) {
                        // The loop leaves sampleSize one doubling past the last one applied, so it
                        // is stepped back here.
                        sampleSize /= 2;
                    }
                }

                // The full image sizes in both modes; the byte count divides them by the sample
                // size squared.
                info.mWidth = width;
                info.mHeight = height;
                info.mSampleSize = sampleSize;
                info.mByteCount = (width * height * 4) / (sampleSize * sampleSize);

                if (debugLog) {
                    Log.d("TESTTEST", "[BitmapPool.load] " + " [" + spine.getSpineIndex() + "]" + " width=" + info.mWidth
                            + " height=" + info.mHeight + " sampleSize=" + info.mSampleSize + " byteCount=" + info.mByteCount);
                }

            }
            catch (Exception e) {
            }
        }

        // Set first, as totalSizeControl() returns at once while mLoaded is false.
        mLoaded = true;

        if (mLimitation == LIMIT_BY_BYTES_COUNT) {
            totalSizeControl();
        }

        // mLastIndex was reset by clear(), so this update always runs and builds bitmaps around
        // baseIndex.
        update(baseIndex);

        if (debugLog) {
            Log.d("TESTTEST", "[BitmapPool.load] end load");
            Log.d("TESTTEST", "    ");
        }

        return true;
    }

    /**
     * release reference of bitmap so that let the OS is ready
     * to release bitmap.
     * @param spineIndex the index of Spine that has bitmap.
     * @param bDelete true to recycle the bitmap.
     */
    public void releaseBitmap(int spineIndex, boolean bDelete) {

        // Unlocking happens even with bDelete false, so the bitmap becomes eligible for recycling
        // in a later update().
        for (BitmapInfo info : mBitmapList) {
            if (info != null) {

                if (info.mSpineIndex == spineIndex) {
                    if (bDelete && info.mBitmap != null) {
                        info.mBitmap.recycle();
                        info.mBitmap = null;
                    }
                    info.mLock = false;
                }
            }
        }
    }

    /**
     * if width is odd, modify it even its nearest even number.
     * @param value true to set the width even.
     */
    public void setForceOddWidthToEven(boolean value) {
        mForceOddWidthToEven = value;
    }

    /**
     * set the maximum byte count of a single bitmap,
     * capped to MAX_BYTES_COUNT.
     * @param maxBytesCount
     */
    public void setMaxBytesCount(int maxBytesCount) {
        mMaxBytesCount = MAX_BYTES_COUNT < maxBytesCount ? MAX_BYTES_COUNT : maxBytesCount;
    }

    /**
     * set the maximum size allowed by the bitmap pool.
     * when the current size is over the value, releases some of
     * bitmaps from the pool.
     * @param maxPoolSize
     */
    public void setMaxPoolSize(long maxPoolSize) {
        this.mMaxPoolSize = maxPoolSize;
    }

    /**
     * set the maximum bitmap side size allowed by the bitmap pool,
     * capped to MAX_TEXTURE_SIZE.
     * @param maxTextureSize
     */
    public void setMaxTextureSize(int maxTextureSize) {
        mMaxTextureSize = MAX_TEXTURE_SIZE < maxTextureSize ? MAX_TEXTURE_SIZE : maxTextureSize;
    }

    /**
     * get the number of bitmap that contains in the pool. 
     * @return the number of bitmap.
     */
    public int size() {
        return mBitmapList.size();
    }

    /**
     * promote of total size of bitmap is in limit.
     */
    public void totalSizeControl() {

        if (mLoaded != true) {
            return;
        }

        if (debugLog) {
            Log.d("TESTTEST", "[BitmapPool.totalSizeControl] begin");
        }

        int trial = 0;
        // Each pass shrinks one entry; capped at about 11 passes so an oversized window cannot
        // loop without end.
        while (fitFiveImagesWithinMaximumSize()) {
            if (debugLog) {
                Log.d("TESTTEST", "[BitmapPool.totalSizeControl] trial=" + (trial + 1));
            }
            trial++;
            if (trial > 10) {
                break;
            }
        }

        for (int i = 0; i < mSpineList.size(); i++) {

            BitmapPool.BitmapInfo info = getInfo(i);

            if (info != null) {
                if (debugLog) {
                    Log.d("TESTTEST", "[BitmapPool.totalSizeControl] " + " [" + i + "]" + " width=" + info.mWidth + " height="
                            + info.mHeight + " sampleSize=" + info.mSampleSize + " byteCount=" + info.mByteCount);
                }
            }
        }

        if (debugLog) {
            Log.d("TESTTEST", "[BitmapPool.totalSizeControl] end");
            Log.d("TESTTEST", "    ");
        }
    }

    /**
     * update the bitmap pool.
     * @param baseIndex The position displayed.
     * @return true if the update is successful.
     */
    public boolean update(int baseIndex) {

        if (!mLoaded) {
            if (debugLog) {
                Log.d("TESTTEST", "[BitmapPool.update]" + " cancel : !mLoaded");
            }
            return false;
        }

        if (mSpineList == null || baseIndex < 0 || mSpineList.size() <= baseIndex) {
            if (debugLog) {
                Log.d("TESTTEST", "[BitmapPool.update]"
                        + " cancel : mSpineList == null || baseIndex < 0 || mSpineList.size() <= baseIndex" + " baseIndex="
                        + baseIndex);
            }
            return false;
        }

        // Same position as last time: the pool is left as is and true is returned.
        if (mLastIndex == baseIndex) {
            if (debugLog) {
                Log.d("TESTTEST", "[BitmapPool.update]" + " cancel : mLastIndex == baseIndex" + " baseIndex=" + baseIndex);
            }
            return true;
        }

        if (debugLog) {
            Log.d("TESTTEST", "[BitmapPool.update] start update");
        }

        mLastIndex = baseIndex;

        // With the defaults: upper = 120 MiB * 0.8 (about 96 MiB) for pages from baseIndex on;
        // lower = 120 MiB * 0.2 (about 24 MiB) for pages before it.
        long sizeLimitUpper = (long) ((float) mMaxPoolSize * (float) mPercentage);
        long sizeLimitLower = (long) ((float) mMaxPoolSize * (float) (1.0f - (float) mPercentage));

        int count = 0;

        //
        // backward recycle at first.
        //
        for (int i = baseIndex - 1; i >= 0; i--) {

            if (i < mBitmapList.size()) {

                BitmapInfo info = mBitmapList.get(i);

                int size = info.mByteCount;
                sizeLimitLower -= size;
                if (sizeLimitLower < 0 && count >= 2) {
                    if (info.mBitmap != null && info.mLock == false) {
                        info.mBitmap.recycle();
                        info.mBitmap = null;
                    }
                }
                else {
                    //
                    // possible to create.
                    //
                    if (sizeLimitLower < 0) {
                        // Once the lower budget is exhausted, kept backward pages draw on the
                        // forward budget instead.
                        sizeLimitUpper -= size;
                    }

                    if (info.mBitmap == null) {
                        try {
                            info.mBitmap = createBitmap(info.mPath, info.mSampleSize, info.mMediaType);
                        }
                        catch (Exception e) {
                        }
                    }
                }
            }
            else {
                if (debugLog) {
                    Log.d("TESTTEST", "!!! mBitmapList.size() == 0");
                }
            }

            count++;
        }

        count = 0;
        // Walks forward from baseIndex; the first three pages (baseIndex and the next two) are
        // always kept, later ones recycled once the upper budget runs out.
        for (int i = baseIndex; i < mSpineList.size(); i++) {
            if (i < mBitmapList.size()) {
                BitmapInfo info = mBitmapList.get(i);

                int size = info.mByteCount;
                sizeLimitUpper -= size;
                if (sizeLimitUpper < 0 && count >= 3) {
                    if (info.mBitmap != null && info.mLock == false) {
                        info.mBitmap.recycle();
                        info.mBitmap = null;
                    }
                }
                else {

                    if (info.mBitmap == null){
                        try{
                            info.mBitmap = createBitmap(info.mPath, info.mSampleSize, info.mMediaType);
                        }catch(Exception e){
                        }
                    }
                }
            }
            else {
                if (debugLog) {
                    Log.d("TESTTEST", "!!! mBitmapList.size() == 0");
                }
            }
            count++;
        }

        if (debugLog) {
            Log.d("TESTTEST", "[BitmapPool.update]" + " limitMode=" + mLimitation + " mMaxPoolSize=" + mMaxPoolSize
                    + " mMaxTextureSize=" + mMaxTextureSize + " mMaxBytesCount=" + mMaxBytesCount);
            Log.d("TESTTEST", "[BitmapPool.update]" + " count=" + getCurrentPoolCount() + " total size="
                    + getCurrentPoolSize() + " top=" + getTopIndex() + " bottom=" + getBottomIndex());
            Log.d("TESTTEST", "[BitmapPool.update] end update");
            Log.d("TESTTEST", "    ");
            dumpStockedBitmap();
        }

        return true;
    }

    /**
     * get an instance of bitmap with specified path of file in epub.
     * @param path The path of file in the epub file.
     * @return Instance of bitmap.
     */
    public Bitmap getBitmap(String path) {

        for (BitmapInfo info : mBitmapList) {

            if (info != null) {
                // Paths are compared with equals, so an entry with a null mPath throws here.
                if (info.mPath.equals(path)) {

                    // Unlike getBitmap(int), a recycled but non-null bitmap is returned as is.
                    if (info.mBitmap == null) {
                        info.mBitmap = createBitmap(info.mPath, info.mSampleSize, info.mMediaType);
                    }

                    Bitmap bmp = info.mBitmap;
                    info.mLock = true;

                    return bmp;
                }
            }
        }
        return null;
    }

}

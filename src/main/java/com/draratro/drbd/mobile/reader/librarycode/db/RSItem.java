/*
 * Holds the data of one store publication and moves it between Java fields and rows of an SQLite
 * table whose column names match the field names. A full row is read by the Cursor constructor, a
 * short list row by getRSItemForListGrid, and serializeValues writes every field back into
 * ContentValues under the same names, so a column added here must be added to all three paths and
 * to the table definitions. Boolean fields travel as integers and read back as true for any
 * nonzero value. getDrawable turns the stored thumbnail bytes into a drawable for display.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.draratro.drbd.reader.android.util.LogAdapter;

/**
 *  Defines a single Reader Store publication item
 */
@SuppressWarnings({"PMD.ProlongedJump", "PMD.BooleanInversion"})
@SuppressLint("Range")
public class RSItem {
    // Log tag passed to LogAdapter.error by getRSItemForListGrid and by getDrawable.
    public static final String TAG = "RSItem";

    // <xs:documentation>並び替え順</xs:documentation>
    // Sort order
    public int        orderKey;
    // <xs:documentation>最終更新日時</xs:documentation>
    // Last update date/time
    public String     lastUpdateTm;
    // <xs:documentation>作品詳細URL</xs:documentation>
    // Work detail URL
    public String     detailURL;
    // <xs:documentation>閲読版URL</xs:documentation>
    // Read version URL
    public String     sampleURL;
    // <xs:documentation>全ページ版URL</xs:documentation>
    // All page version URL
    public String     mainURL;
    // <xs:documentation>作者</xs:documentation>
    // Author
    public String     authorNms;
    // <xs:documentation>ASIN</xs:documentation>
    public String     aid;
    // <xs:documentation>電子書籍版ASIN</xs:documentation>
    public String     paidVersionAid;
    // <xs:documentation>作品名</xs:documentation>
    // Work name
    public String     contentsNm;
    // <xs:documentation>入荷物のファイルサイズ</xs:documentation>
    // Size of delivered file
    public int        fileSize;
    // <xs:documentation>ページ数</xs:documentation>
    // Number of pages
    public int        pageCount;
    // <xs:documentation>定価</xs:documentation>
    // List price
    public int        priceIncludeTax;
    // <xs:documentation>キャンペーン終了日</xs:documentation>
    // Campaign end date
    public String     promotionEndTm;
    // <xs:documentation>適用金額</xs:documentation>
    // Applied amount
    public int        applyPriceIncludeTax;
    // <xs:documentation>出版社</xs:documentation>
    // Publisher
    public String     publisherNm;
    // <xs:documentation>サムネイルURL</xs:documentation>
    // Thumbnail URL
    public String     rsThumbnail;
    // Encoded image bytes kept in the thumbnailImg BLOB column and decoded by getDrawable; null
    // means there is no image, and getDrawable then returns null.
    public byte[]     thumbnailImg;
    // <xs:documentation>親ASIN</xs:documentation>
    public String     titleId;
    // <xs:documentation>親ASIN内での表示順</xs:documentation>
    // Display order within parent ASIN
    public int        titleIndex;
    // <xs:documentation>親作品名</xs:documentation>
    // Parent work name
    public String     titleNm;
    // <xs:documentation>親作品数</xs:documentation>
    // Number of parent works
    public int        titleCount;
    // <xs:documentation>完結</xs:documentation>
    public boolean    completedFlg;
    // <xs:documentation>開始日</xs:documentation>
    // Start date
    public String     contentsOpenTm;
    // <xs:documentation>配信制限</xs:documentation>
    // Distribution limited
    public boolean    contentsOpenFlg;
    // <xs:documentation>作品概評</xs:documentation>
    public String     titleExplanation;
    // <xs:documentation>閲読版期限</xs:documentation>
    public String     playTimeLimitDt;
    // <xs:documentation>発売日</xs:documentation>
    // Release date
    public String     salesFrom;
    // <xs:documentation>購入可否フラグ(true=予約中可, false=非予約)</xs:documentation>
    // 予約時は1, 非予約時は0
    public boolean    reservation;
    // <xs:documentation>予約済フラグ</xs:documentation>
    // 当該購入者が当該ASINを予約済の場合は1, 未予約ならば0
    public boolean    reservedflg;
    // <xs:documentation>最新巻フラグ（同親作品数内）</xs:documentation>
    // Latest volume flag (within number of parent works)
    public boolean    newestVolume;
    // <xs:documentation>完結巻フラグ（同親作品数内）</xs:documentation>
    // Ending flag (inside number of parent works)
    public boolean    finalVolume;
    // <xs:documentation>現時点のカートに入っている</xs:documentation>
    // Currently in cart
    public boolean    existedInCart;
    // <xs:documentation>現時点のキープリストに入っている</xs:documentation>
    // Currently in keep list
    public boolean    existedInKeepList;
    // <xs:documentation>前巻電子書籍版ASIN</xs:documentation>
    // Previous volume e-book version ASIN
    public String     prevContentsAid;
    // <xs:documentation>前巻電子書籍版URL</xs:documentation>
    // Previous volume e-book version URL
    public String     prevContentsUrl;
    // <xs:documentation>次巻電子書籍版ASIN</xs:documentation>
    // Next volume e-book version ASIN
    public String     nextContentsAid;
    // <xs:documentation>次巻電子書籍版URL</xs:documentation>
    // Next volume e-book version URL
    public String     nextContentsUrl;
    // <xs:documentation>次巻電子書籍有料版ASIN</xs:documentation>
    // Next volume eBook paid version ASIN
    public String     nextPaidContentsAid;
    // <xs:documentation>次巻電子書籍有料版URL</xs:documentation>
    // Next volume e-book paid version URL
    public String     nextPaidContentsUrl;
    // <xs:documentation>サンプル版をダウンロード</xs:documentation>
    // Download sample version
    public boolean    isDownloadSample;
    // <xs:documentation>閲覧版をダウンロード</xs:documentation>
    // Download browsing version
    public boolean    isDownloadMain;

    // Row key read from the _id column; -1 marks an item not read from a row, and while the key is
    // negative serializeValues leaves _id out so the database chooses the key on insert.
    public int        dbKey = -1;

    // Primary key of the book an item was made from (makeRSItemFromBook); -1 when none.
    public int        bookPrimaryKey = -1;

    /**
     * Default production constructor
     */
    public RSItem() {
        // Intentionally blank
    }
    
    // Each accessor below reads or overwrites its field directly with no checks, so null strings,
    // negative counts and any other values are kept exactly as given.
    public int getOrderKey() {
        return orderKey;
    }
    
    public void setOrderKey(int orderKey) {
        this.orderKey = orderKey;
    }

    public String getLastUpdateTm() {
        return lastUpdateTm;
    }

    public void setLastUpdateTm(String lastUpdateTm) {
        this.lastUpdateTm = lastUpdateTm;
    }

    public String getDetailURL() {
        return detailURL;
    }

    public void setDetailURL(String detailURL) {
        this.detailURL = detailURL;
    }

    public String getSampleURL() {
        return sampleURL;
    }

    public void setSampleURL(String sampleURL) {
        this.sampleURL = sampleURL;
    }

    public String getMainURL() {
        return mainURL;
    }

    public void setMainURL(String mainURL) {
        this.mainURL = mainURL;
    }

    public String getAuthorNms() {
        return authorNms;
    }

    public void setAuthorNms(String authorNms) {
        this.authorNms = authorNms;
    }

    public String getAid() {
        return aid;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public String getPaidVersionAid() {
        return paidVersionAid;
    }

    public void setPaidVersionAid(String paidVersionAid) {
        this.paidVersionAid = paidVersionAid;
    }

    public String getContentsNm() {
        return contentsNm;
    }

    public void setContentsNm(String contentsNm) {
        this.contentsNm = contentsNm;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public int getPriceIncludeTax() {
        return priceIncludeTax;
    }

    public void setPriceIncludeTax(int priceIncludeTax) {
        this.priceIncludeTax = priceIncludeTax;
    }

    public String getPromotionEndTm() {
        return promotionEndTm;
    }

    public void setPromotionEndTm(String promotionEndTm) {
        this.promotionEndTm = promotionEndTm;
    }

    public int getApplyPriceIncludeTax() {
        return applyPriceIncludeTax;
    }

    public void setApplyPriceIncludeTax(int applyPriceIncludeTax) {
        this.applyPriceIncludeTax = applyPriceIncludeTax;
    }

    public String getPublisherNm() {
        return publisherNm;
    }

    public void setPublisherNm(String publisherNm) {
        this.publisherNm = publisherNm;
    }

    public String getRsThumbnail() {
        return rsThumbnail;
    }

    public void setRsThumbnail(String rsThumbnail) {
        this.rsThumbnail = rsThumbnail;
    }

    // Returns the array itself, not a copy, so changing its bytes changes what getDrawable and
    // serializeValues later see for this item.
    public byte[] getThumbnailImg() {
        return thumbnailImg;
    }

    // Keeps a reference to the caller's array; later changes the caller makes to it show through
    // in this item.
    public void setThumbnailImg(byte[] thumbnailImg) {
        this.thumbnailImg = thumbnailImg;
    }

    public String getTitleId() {
        return titleId;
    }

    public void setTitleId(String titleId) {
        this.titleId = titleId;
    }

    public int getTitleIndex() {
        return titleIndex;
    }

    public void setTitleIndex(int titleIndex) {
        this.titleIndex = titleIndex;
    }

    public String getTitleNm() {
        return titleNm;
    }

    public void setTitleNm(String titleNm) {
        this.titleNm = titleNm;
    }

    public int getTitleCount() {
        return titleCount;
    }

    public void setTitleCount(int titleCount) {
        this.titleCount = titleCount;
    }

    public boolean getCompletedFlg() {
        return completedFlg;
    }

    public void setCompletedFlg(boolean completedFlg) {
        this.completedFlg = completedFlg;
    }

    public String getContentsOpenTm() {
        return contentsOpenTm;
    }

    public void setContentsOpenTm(String contentsOpenTm) {
        this.contentsOpenTm = contentsOpenTm;
    }

    public boolean isContentsOpenFlg() {
        return contentsOpenFlg;
    }

    public void setContentsOpenFlg(boolean contentsOpenFlg) {
        this.contentsOpenFlg = contentsOpenFlg;
    }

    public String getTitleExplanation() {
        return titleExplanation;
    }

    public void setTitleExplanation (String titleExplanation) {
        this.titleExplanation = titleExplanation;
    }

    public String getPlayTimeLimitDt() {
        return playTimeLimitDt;
    }

    public void setPlayTimeLimitDt(String playTimeLimitDt) {
        this.playTimeLimitDt = playTimeLimitDt;
    }

    public String getSalesFrom() {
        return salesFrom;
    }

    public void setSalesFrom(String salesFrom) {
        this.salesFrom = salesFrom;
    }

    // Backed by the reservation field and column, which is separate from reservedflg, the field
    // isReserved reads.
    public boolean isReservationAvailable() {
        return reservation;
    }

    public void setReservationAvailable(boolean reservation) {
        this.reservation = reservation;
    }

    // The getter and setter names drop the flg suffix that the field and its column keep.
    public boolean isReserved() {
        return reservedflg;
    }

    public void setReserved(boolean reservedflg) {
        this.reservedflg = reservedflg;
    }

    public boolean isNewestVolume() {
        return newestVolume;
    }

    public void setNewestVolume(boolean newestVolume) {
        this.newestVolume = newestVolume;
    }

    public boolean isFinalVolume() {
        return finalVolume;
    }

    public void setFinalVolume(boolean finalVolume) {
        this.finalVolume = finalVolume;
    }

    public boolean isExistedInCart() {
        return existedInCart;
    }

    public void setExistedInCart(boolean existedInCart) {
        this.existedInCart = existedInCart;
    }

    public boolean isExistedInKeepList() {
        return existedInKeepList;
    }

    public void setExistedInKeepList(boolean existedInKeepList) {
        this.existedInKeepList = existedInKeepList;
    }

    public String getPrevContentsAid() {
        return prevContentsAid;
    }

    public void setPrevContentsAid(String prevContentsAid) {
        this.prevContentsAid = prevContentsAid;
    }

    public String getPrevContentsUrl() {
        return prevContentsUrl;
    }

    public void setPrevContentsUrl(String prevContentsUrl) {
        this.prevContentsUrl = prevContentsUrl;
    }

    public String getNextContentsAid() {
        return nextContentsAid;
    }

    public void setNextContentsAid(String nextContentsAid) {
        this.nextContentsAid = nextContentsAid;
    }

    public String getNextContentsUrl() {
        return nextContentsUrl;
    }

    public void setNextContentsUrl(String nextContentsUrl) {
        this.nextContentsUrl = nextContentsUrl;
    }
    
    public String getNextPaidContentsAid() {
        return nextPaidContentsAid;
    }

    public void setNextPaidContentsAid(String nextPaidContentsAid) {
        this.nextPaidContentsAid = nextPaidContentsAid;
    }

    public String getNextPaidContentsUrl() {
        return nextPaidContentsUrl;
    }

    public void setNextPaidContentsUrl(String nextPaidContentsUrl) {
        this.nextPaidContentsUrl = nextPaidContentsUrl;
    }

    // Accessor names keep the field's is prefix, so this getter is getIsDownloadSample and the
    // setter setIsDownloadSample.
    public boolean getIsDownloadSample() {
        return isDownloadSample;
    }

    public void setIsDownloadSample(boolean isDownloadSample) {
        this.isDownloadSample = isDownloadSample;
    }

    public boolean getIsDownloadMain() {
        return isDownloadMain;
    }

    public void setIsDownloadMain(boolean isDownloadMain) {
        this.isDownloadMain = isDownloadMain;
    }

    public int getDbKey() {
        return dbKey;
    }

    // A key set here to zero or more is written as _id by serializeValues; a negative key leaves
    // _id out.
    public void setDbKey(int dbKey) {
        this.dbKey = dbKey;
    }

    // Builds a light item for list and grid views from a cursor that may carry only a few columns:
    // _id, the title, author, sale, promotion and reading-limit dates, applied price and the two
    // reservation flags. Every other field keeps its default of null, 0 or false. The method never
    // returns null; if a read throws, the error is logged and the item comes back with only the
    // fields read before the failure, so a missing _id leaves dbKey at -1 and every later field at
    // its default.
    public static RSItem getRSItemForListGrid(Cursor cursor) {
        RSItem rsitem = new RSItem();
        try {
            // getColumnIndex returns -1 for a column the cursor lacks; the catch below covers the
            // failure that a read at that index raises.
            rsitem.dbKey = cursor.getInt(cursor.getColumnIndex("_id"));

            rsitem.contentsNm = cursor.getString(cursor.getColumnIndex("contentsNm"));
            rsitem.authorNms = cursor.getString(cursor.getColumnIndex("authorNms"));
            rsitem.salesFrom = cursor.getString(cursor.getColumnIndex("salesFrom"));
            rsitem.promotionEndTm = cursor.getString(cursor.getColumnIndex("promotionEndTm"));
            rsitem.playTimeLimitDt = cursor.getString(cursor.getColumnIndex("playTimeLimitDt"));
            rsitem.applyPriceIncludeTax = cursor.getInt(cursor.getColumnIndex("applyPriceIncludeTax"));
            // Flags are stored as integers; 1 or any other nonzero value gives true, and 0 gives
            // false.
            rsitem.reservation = cursor.getInt(cursor.getColumnIndex("reservation")) != 0;
            rsitem.reservedflg = cursor.getInt(cursor.getColumnIndex("reservedflg")) != 0;
        } catch (Exception e) {
            // The exception is logged and not rethrown, so the caller cannot tell a partly filled
            // item from a complete one.
            LogAdapter.error(TAG, "getRSItemForListGrid", e);
        }
        return rsitem;
    }

    /**
     * Constructor that extracts fields from the database cursor
     * @param cursor Cursor with database row
     */
    public RSItem(Cursor cursor) {
        // Reads every column by name with no try/catch, so the cursor must sit on a row that has
        // all of these columns; a missing one fails here and the exception reaches the caller,
        // unlike in getRSItemForListGrid.
        this.dbKey = cursor.getInt(cursor.getColumnIndex("_id"));

        this.orderKey = cursor.getInt(cursor.getColumnIndex("orderKey"));
        this.lastUpdateTm = cursor.getString(cursor.getColumnIndex("lastUpdateTm"));
        this.detailURL = cursor.getString(cursor.getColumnIndex("detailURL"));
        this.sampleURL = cursor.getString(cursor.getColumnIndex("sampleURL"));
        this.mainURL = cursor.getString(cursor.getColumnIndex("mainURL"));
        this.authorNms = cursor.getString(cursor.getColumnIndex("authorNms"));
        this.aid = cursor.getString(cursor.getColumnIndex("aid"));
        this.paidVersionAid = cursor.getString(cursor.getColumnIndex("paidVersionAid"));
        this.contentsNm = cursor.getString(cursor.getColumnIndex("contentsNm"));
        this.fileSize = cursor.getInt(cursor.getColumnIndex("fileSize"));
        this.pageCount = cursor.getInt(cursor.getColumnIndex("pageCount"));
        this.priceIncludeTax = cursor.getInt(cursor.getColumnIndex("priceIncludeTax"));
        this.promotionEndTm = cursor.getString(cursor.getColumnIndex("promotionEndTm"));
        this.applyPriceIncludeTax = cursor.getInt(cursor.getColumnIndex("applyPriceIncludeTax"));
        this.publisherNm = cursor.getString(cursor.getColumnIndex("publisherNm"));
        this.rsThumbnail = cursor.getString(cursor.getColumnIndex("rsThumbnail"));
        // Returns the stored bytes for getDrawable to decode later; a NULL column gives null.
        this.thumbnailImg = cursor.getBlob(cursor.getColumnIndex("thumbnailImg"));
        this.titleId = cursor.getString(cursor.getColumnIndex("titleId"));
        // titleIndex and titleCount are read as ints although RSItemDbHelper declares those
        // columns TEXT; SQLite converts stored text such as "3" back to 3 on this read.
        this.titleIndex = cursor.getInt(cursor.getColumnIndex("titleIndex"));
        this.titleNm = cursor.getString(cursor.getColumnIndex("titleNm"));
        this.titleCount = cursor.getInt(cursor.getColumnIndex("titleCount"));
        // Boolean columns hold the 0 or 1 that serializeValues writes; any nonzero value reads as
        // true.
        this.completedFlg = cursor.getInt(cursor.getColumnIndex("completedFlg")) != 0;
        this.contentsOpenTm = cursor.getString(cursor.getColumnIndex("contentsOpenTm"));
        this.contentsOpenFlg = cursor.getInt(cursor.getColumnIndex("contentsOpenFlg")) != 0;
        this.titleExplanation = cursor.getString(cursor.getColumnIndex("titleExplanation"));
        this.playTimeLimitDt = cursor.getString(cursor.getColumnIndex("playTimeLimitDt"));
        this.salesFrom = cursor.getString(cursor.getColumnIndex("salesFrom"));
        this.reservation = cursor.getInt(cursor.getColumnIndex("reservation")) != 0;
        this.reservedflg = cursor.getInt(cursor.getColumnIndex("reservedflg")) != 0;
        this.newestVolume = cursor.getInt(cursor.getColumnIndex("newestVolume")) != 0;
        this.finalVolume = cursor.getInt(cursor.getColumnIndex("finalVolume")) != 0;
        this.existedInCart = cursor.getInt(cursor.getColumnIndex("existedInCart")) != 0;
        this.existedInKeepList = cursor.getInt(cursor.getColumnIndex("existedInKeepList")) != 0;
        this.prevContentsAid = cursor.getString(cursor.getColumnIndex("prevContentsAid"));
        this.prevContentsUrl = cursor.getString(cursor.getColumnIndex("prevContentsUrl"));
        this.nextContentsAid = cursor.getString(cursor.getColumnIndex("nextContentsAid"));
        this.nextContentsUrl = cursor.getString(cursor.getColumnIndex("nextContentsUrl"));
        this.nextPaidContentsAid = cursor.getString(cursor.getColumnIndex("nextPaidContentsAid"));
        this.nextPaidContentsUrl = cursor.getString(cursor.getColumnIndex("nextPaidContentsUrl"));
        this.isDownloadSample = cursor.getInt(cursor.getColumnIndex("isDownloadSample")) != 0;
        this.isDownloadMain = cursor.getInt(cursor.getColumnIndex("isDownloadMain")) != 0;
    }
    
    /**
     * Converts the object to a database malleable form
     * @param cv Values to fill in
     */
    public void serializeValues(ContentValues cv) {
        // Example: a new item with dbKey -1 is written without _id, so an insert gets a fresh key,
        // while an item read from the row with _id 7 is written with _id 7 and keeps that row
        // identity.
        if (this.dbKey >= 0) {
            cv.put("_id", dbKey);
        }
        // The remaining puts use the same column names the Cursor constructor reads. ContentValues
        // is keyed by name, so the order of these puts has no effect.
        cv.put("orderKey", this.orderKey);
        cv.put("lastUpdateTm", this.lastUpdateTm);
        cv.put("detailURL", this.detailURL);
        cv.put("sampleURL", this.sampleURL);
        cv.put("mainURL", this.mainURL);
        cv.put("authorNms", this.authorNms);
        cv.put("aid", this.aid);
        cv.put("paidVersionAid", this.paidVersionAid);
        cv.put("contentsNm", this.contentsNm);
        cv.put("fileSize", this.fileSize);
        cv.put("pageCount", this.pageCount);
        cv.put("priceIncludeTax", this.priceIncludeTax);
        cv.put("promotionEndTm", this.promotionEndTm);
        cv.put("applyPriceIncludeTax", this.applyPriceIncludeTax);
        cv.put("publisherNm", this.publisherNm);
        cv.put("rsThumbnail", this.rsThumbnail);
        // The byte array is stored as a BLOB, and a null thumbnail is stored as NULL.
        cv.put("thumbnailImg", this.thumbnailImg);
        cv.put("titleId", this.titleId);
        cv.put("titleIndex", this.titleIndex);
        cv.put("titleNm", this.titleNm);
        cv.put("titleCount", this.titleCount);
        // Booleans are put as Boolean objects, which Android stores as integer 1 or 0, so the
        // constructor's nonzero test reads them back unchanged.
        cv.put("completedFlg", this.completedFlg);
        cv.put("contentsOpenTm", this.contentsOpenTm);
        cv.put("contentsOpenFlg", this.contentsOpenFlg);
        cv.put("titleExplanation", this.titleExplanation);
        cv.put("playTimeLimitDt", this.playTimeLimitDt);
        cv.put("salesFrom", this.salesFrom);
        cv.put("reservation", this.reservation);
        cv.put("reservedflg", this.reservedflg);
        cv.put("newestVolume", this.newestVolume);
        cv.put("finalVolume", this.finalVolume);
        cv.put("existedInCart", this.existedInCart);
        cv.put("existedInKeepList", this.existedInKeepList);
        cv.put("prevContentsAid", this.prevContentsAid);
        cv.put("prevContentsUrl", this.prevContentsUrl);
        cv.put("nextContentsAid", this.nextContentsAid);
        cv.put("nextContentsUrl", this.nextContentsUrl);
        cv.put("nextPaidContentsAid", this.nextPaidContentsAid);
        cv.put("nextPaidContentsUrl", this.nextPaidContentsUrl);
        cv.put("isDownloadSample", this.isDownloadSample);
        cv.put("isDownloadMain", this.isDownloadMain);
    }

    // Returns null when there are no thumbnail bytes or when decoding throws. Nothing is cached,
    // so each call decodes the bytes again and returns a new drawable.
    public Drawable getDrawable(Context context) {
        Drawable drawable = null;
        if (null != thumbnailImg) {
            try {
                // BitmapFactory.decodeByteArray returns null instead of throwing for bytes it
                // cannot decode, and the catch covers only thrown errors. The context's resources
                // let the drawable scale to the screen density.
                drawable = new BitmapDrawable(context.getResources(), BitmapFactory.decodeByteArray(thumbnailImg, 0, thumbnailImg.length));
            } catch (Exception e) {
                LogAdapter.error(TAG, "Error converting byte array to Drawable.", e);
                // Reset so that a failure reaches the caller as null, the same result as having no
                // thumbnail.
                drawable = null;
            }
        }
        return drawable;
    }
}

/*
 * Holds one recommendation row in memory and moves it between a cursor and ContentValues, using
 * the column names listed in RecommendationColumns. Stored rows are loaded by the cursor
 * constructor. New entries come from the entry-id constructor with dbKey -1, so serializeValues
 * leaves out _ID. The creator and award getters fall back from the "all" fields to the single
 * ones, and serializeValues stores those fallback results. getRecommendationForListGrid reads only
 * four columns and tolerates read failures other than a missing key.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.draratro.drbd.reader.android.util.LogAdapter;

/**
 * Data class reflecting one line in Recommendation database.
 */
public class Recommendation {

	/**
	 * A negative value keeps serializeValues from writing _ID; the private constructor leaves it
	 * at 0.
	 */
	public int dbKey;

	/**
	 * Neither written by serializeValues nor read by the cursor constructor, so it exists only on
	 * objects built in memory.
	 */
	public String entryId;
	public String linkHref = "";
	public String linkWebpreviewHref = "";
	public String entryTitle  = "";
	public String enhancedContent = "";
	public String categoryTerm = "";
	public String productId = "";
	public String productType = "";
	public String creatorName = "";
	public String allCreatorsName = "";
	public String mediaUrl = "";
	/**
	 * Cover image bytes stored as a blob; null unless set or read from a cursor.
	 */
	public byte[] frontcover;
	public String bookFileSize = "";
	public String publisher = "";
	public String bookType = "";
	public String bookShortDescription = "";
	/**
	 * Used only as the fallback in getAllAwards; it is never persisted or read from a cursor.
	 */
	public String award = "";
	public String allAwards = "";

	private Recommendation() {
	}

	/**
	 * @param entry_id
	 */
	public Recommendation(String entry_id) {
		this.dbKey = -1;
		this.entryId = entry_id;
	}

	/**
	 * A dbKey of 5 writes _id=5, so the write targets that row, while -1 writes no _id. The
	 * creator and award columns receive the getter fallbacks, not the raw fields.
	 */
	public void serializeValues(ContentValues values) {
		if (dbKey >= 0) {
			values.put(RecommendationColumns._ID, dbKey);
		}

		values.put("link_href", getLink_href());
		values.put("link_webpreview_href", getLink_webpreview_href());
		values.put("entry_title", getEntry_title());
		values.put("enhanced_content", getEnhancedContent());
		values.put("category_term", getCategory_term());
		values.put("productID", getProductID());
		values.put("productType", getProductType());
		values.put("creator_name", getCreator_name());
		values.put("media_url", getMedia_url());
		values.put("frontcover", getFrontcover());
		values.put("book_file_size", getBook_file_size());
		values.put("publisher", getPublisher());
		values.put("book_type", getBook_type());
		values.put("book_short_description", getBook_short_description());
		values.put("all_creators_name", getAllCreators_name());
		values.put("all_awards", getAllAwards());
	}

	/**
	 * Reads the current row, so the cursor must already be positioned and must include every
	 * listed column, since getColumnIndex gives -1 for an absent one. entryId and award are left
	 * unset.
	 */
	public Recommendation(Cursor c) {
		dbKey = c.getInt(c.getColumnIndex(RecommendationColumns._ID));
		linkHref = c.getString(c.getColumnIndex("link_href"));
		linkWebpreviewHref = c.getString(c.getColumnIndex("link_webpreview_href"));
		entryTitle  = c.getString(c.getColumnIndex("entry_title"));
		enhancedContent = c.getString(c.getColumnIndex("enhanced_content"));
		categoryTerm = c.getString(c.getColumnIndex("category_term"));
		productId = c.getString(c.getColumnIndex("productID"));
		productType = c.getString(c.getColumnIndex("productType"));
		creatorName = c.getString(c.getColumnIndex("creator_name"));
		allCreatorsName = c.getString(c.getColumnIndex("all_creators_name"));
		mediaUrl = c.getString(c.getColumnIndex("media_url"));
		frontcover = c.getBlob(c.getColumnIndex("frontcover"));
		bookFileSize = c.getString(c.getColumnIndex("book_file_size"));
		publisher = c.getString(c.getColumnIndex("publisher"));
		bookType = c.getString(c.getColumnIndex("book_type"));
		bookShortDescription = c.getString(c.getColumnIndex("book_short_description"));
		allAwards = c.getString(c.getColumnIndex("all_awards")); 

	}

	/**
	 * Make use of Cursor to create Recommendation object.
	 * @param c
	 * @return Recommendation object, or null if the cursor has no _id
	 */
	public static Recommendation getRecommendationForListGrid(Cursor c) {
		// Starts from the private constructor, so fields not read here keep their "" defaults, and
		// entryId stays null.
		Recommendation reco = new Recommendation();
		try {
			reco.dbKey = c.getInt(c.getColumnIndex(RecommendationColumns._ID));
			reco.entryTitle  = c.getString(c.getColumnIndex("entry_title"));
			reco.creatorName = c.getString(c.getColumnIndex("creator_name"));
			reco.enhancedContent = c.getString(c.getColumnIndex("enhanced_content"));

		} catch (Exception ex) {
			LogAdapter.error("Recommendation", "getRecommendationForListGrid", ex); //$NON-NLS-1$ //$NON-NLS-2$

			// After any read failure only the key is retried. If that also fails the result is
			// null; otherwise the object keeps whichever fields were read before the exception.
			try {
				reco.dbKey = c.getInt(c.getColumnIndex(RecommendationColumns._ID));
			} catch (Exception e) {
				LogAdapter.error("Recommendation", "getRecommendationForListGrid -- recommendation cursor without _ID?!", ex); //$NON-NLS-1$ //$NON-NLS-2$
				return null;
			}

		}

		return reco;
	}

	/**
	 * With allAwards "" and award "Prize" this returns "Prize". award is never loaded from a
	 * cursor, so a loaded row with an empty all_awards returns "".
	 */
	public String getAllAwards() {
		if (TextUtils.isEmpty(allAwards)){
			return award; //return productAward if allAwards is empty
		} else {
			return allAwards; //return allProductAwards
		}
	}

	/**
	 * Falls back to creatorName when allCreatorsName is null or empty.
	 */
	public String getAllCreators_name() {
		if (TextUtils.isEmpty(allCreatorsName)) {
			return creatorName;
		}
		return allCreatorsName;
	}

	/**
	 * "Ann\nBo" gives {"Ann", "Bo"}. The result is null only when the fallback creator name is
	 * null as well.
	 */
	public String[] getAllCreators_nameAsArray() {
		String allCreatorsNames = getAllCreators_name();
		if (allCreatorsNames != null) {
			return TextUtils.split(allCreatorsNames, "\n");
		}
		return null;
	}

	public String getBook_file_size() {
		return bookFileSize;
	}

	public String getBook_short_description() {
		return bookShortDescription;
	}

	public String getBook_type() {
		return bookType;
	}

	public String getCategory_term() {
		return categoryTerm;
	}

	public String getCreator_name() {
		return creatorName;
	}

	public int getDbKey() {
		return dbKey;
	}

	/**
	 * Returns null when there are no bytes or when decoding throws; the context's resources set
	 * the drawable's density.
	 */
	public Drawable getDrawable(Context ctx) {
		if (frontcover != null) {
			try {
				return new BitmapDrawable(ctx.getResources(), BitmapFactory.decodeByteArray(frontcover, 0, frontcover.length));       			
			} catch (Exception ex) {
				LogAdapter.error("Recommendation", "Error converting byte array to Drawable.", ex); //$NON-NLS-1$
			}
		}

		return null;
	}

	public String getEnhancedContent() {
		return enhancedContent;
	}

	public String getEntry_id() {
		return entryId;
	}

	public String getEntry_title() {
		return entryTitle;
	}

	public byte[] getFrontcover() {
		return frontcover;
	}

	public String getLink_href() {
		return linkHref;
	}

	public String getLink_webpreview_href() {
		return linkWebpreviewHref;
	}

	/**
	 * Provides detailed information about this particular Recommendation.
	 * @return string for logging only
	 */
	public String getLogString() {
		// Used for logging only, and shows just the key, title and creator.
		return "(RECO: DbKey = " + getDbKey()+", Entry Title: " + getEntry_title() + ", Creator = " + getCreator_name() + ")";
	}

	public String getMedia_url() {
		return mediaUrl;
	}

	public String getProductID() {
		return productId;
	}

	public String getProductType() {
		return productType;
	}

	public String getPublisher() {
		return publisher;
	}

	public void setAllAwards(String allAwards) {
		this.allAwards = allAwards;
	}

	public void setAllCreators_name(String allCreators_name) {
		this.allCreatorsName = allCreators_name;
	}

	public void setAward(String award) {
		this.award = award;
	}

	public void setBook_file_size(String bookFileSize) {
		this.bookFileSize = bookFileSize;
	}

	public void setBook_short_description(String bookShortDescription) {
		this.bookShortDescription = bookShortDescription;
	}

	public void setBook_type(String bookType) {
		this.bookType = bookType;
	}

	public void setCategory_term(String categoryTerm) {
		this.categoryTerm = categoryTerm;
	}

	public void setCreator_name(String creatorName) {
		this.creatorName = creatorName;
	}

	public void setDbKey(int dbKey) {
		this.dbKey = dbKey;
	}

	public void setEnhancedContent(String enhancedContent) {
		this.enhancedContent = enhancedContent;
	}

	public void setEntry_id(String entryId) {
		this.entryId = entryId;
	}

	public void setEntry_title(String entry_title) {
		this.entryTitle = entry_title;
	}

	public void setFrontcover(byte[] frontcover) {
		this.frontcover = frontcover;
	}

	public void setLink_href(String linkHref) {
		this.linkHref = linkHref;
	}

	public void setLink_webpreview_href(String linkWebpreviewHref) {
		this.linkWebpreviewHref = linkWebpreviewHref;
	}

	public void setMedia_url(String mediaUrl) {
		this.mediaUrl = mediaUrl;
	}

	public void setProductID(String productId) {
		this.productId = productId;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

}

/*
 * Describes one home-screen section by its name, numeric id and thumbnail id, plus the collection
 * flag kept in HomeViewSectionBase. getThumbnailDrawable uses sectionId to choose which store to
 * look the thumbnail id up in. It turns the id into a string key and asks the record it finds for
 * its drawable.
 */
package com.draratro.drbd.mobile.reader.librarycode.db.models;
import com.draratro.drbd.mobile.reader.librarycode.db.Recommendation;
import com.draratro.drbd.mobile.reader.librarycode.db.RSItem;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.resources.LogUtil2;

import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.RSItemDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.RecommendationDbOperation;
import com.draratro.drbd.reader.android.util.LogAdapter;

public class HomeViewSection extends HomeViewSectionBase {
    private static final String TAG = "HomeViewSection";

    public String section;
    public int sectionId;
    public int thumbnailId;

    /**
     * Uses -1 for both ids, so getThumbnailDrawable returns null without any lookup. The other
     * constructors that skip an id leave it at Java's default of 0, which does trigger a lookup.
     */
    public HomeViewSection() {
    	super(false);
        section = null;
        sectionId = -1;
        thumbnailId = -1;
    }

    public HomeViewSection(boolean isCollection) {
        super(isCollection);
    }
    public HomeViewSection(String section, int sectionId, int thumbnailId, boolean isCollection) {
        super(isCollection);
        this.section = section;
        this.sectionId = sectionId;
        this.thumbnailId = thumbnailId;
    }

    /**
     * sectionId stays 0 here, so the thumbnail is looked up as a book key; for example,
     * thumbnailId 7 fetches the book with primary key "7".
     */
    public HomeViewSection(String section, int thumbnailId, boolean isCollection) {
        super(isCollection);
        this.section = section;
        this.thumbnailId = thumbnailId;
    }

    public String getSection() {
        return section;
    }

    public int getSectionId() {
        return sectionId;
    }

    /**
     * Returns null for a negative thumbnailId, or when any lookup or drawable call throws; the
     * exception is logged rather than passed to the caller.
     */
    public Drawable getThumbnailDrawable() {
        StringBuilder msg = new StringBuilder("ThumbnailId: ");
        LogUtil2.appendAndLog(thumbnailId, TAG, msg);

        if (thumbnailId >= 0) {

            final Context context = ClientConfigMgr.getAppContext();
            
            try {
            	// 100: recommendations, 101: free books, 102: new publications, otherwise a book
            	if(sectionId == 100){
            		RecommendationDbOperation dbOp = RecommendationDbOperation.getInstance();
            		Recommendation recommendation = dbOp.getRecommendationByKey("" + thumbnailId);
                	return recommendation.getDrawable(context);
            	}else if(sectionId == 101){
            		RSItemDbOperation dbOp = RSItemDbOperation.getInstance();
            		// Sections 101 and 102 both use RSItemDbOperation and differ only in the list
            		// name passed along with the id.
            		RSItem rsitem = dbOp.getRSItemById("" + thumbnailId, "freebooks");
                	return rsitem.getDrawable(context);
            	}else if(sectionId == 102){
            		RSItemDbOperation dbOp = RSItemDbOperation.getInstance();
            		RSItem rsitem = dbOp.getRSItemById("" + thumbnailId, "newpublications");
                	return rsitem.getDrawable(context);
            	}else{
	                BookDbOperation dbOp = BookDbOperation.getInstance();
	                Book book = dbOp.getBookByPrimaryKey("" + thumbnailId);
	                // Book covers are requested at 480 by 640, while recommendation and item
	                // drawables take only the context.
	                Drawable drawable = book.getDrawable(context, 480, 640);
	                return drawable;
            	}
            } catch (Exception e) {
                LogAdapter.error(TAG, "getThumbnail", e);
            }
        }
        return null;
    }

    public int getThumbnailId() {
        return thumbnailId;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public void setSectionId(int sectionId) {
        this.sectionId = sectionId;
    }

    public void setThumbnailId(int thumbnailId) {
        this.thumbnailId = thumbnailId;
    }

}

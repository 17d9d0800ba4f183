/*
 * Serves four summary lists (history, recently added, bookmarked books and highlighted books)
 * through content URIs. query maps each URI to a code, builds the cursor from
 * SummaryViewDbOperation or from annotation and book lookups, and logs the first row. onCreate
 * registers an observer with DbListener that notifies all four URIs on each change it reports, so
 * clients watching them can re-query; shutdown unregisters it. insert, update and delete pass to
 * the base class but report nothing changed.
 */
package com.draratro.drbd.tablet.reader.st.other.summary;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.draratro.drbd.mobile.reader.librarycode.common.SonyBaseContentProvider;
import com.draratro.drbd.mobile.reader.librarycode.db.AnnotationDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.SummaryViewDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.dblistener.DbListener;
import com.draratro.drbd.reader.android.util.LogAdapter;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class SummaryViewContentProvider extends SonyBaseContentProvider {
	
	/**
	 * Path segments listed in the same order as the matcher codes 0 to 3.
	 */
	public static final String[] bookTableNames = {
    	"bookhistory",
    	"bookrecently",
    	"bookbookmark",
    	"bookhighlight"};
	
	public SummaryChangeObserver	observer;
	public static final Uri BOOK_HISTORY_URI = Uri.parse("content://com.draratro.drbd.tablet.reader.st.other.summary/bookhistory");
	public static final Uri BOOK_RECENTLY_URI = Uri.parse("content://com.draratro.drbd.tablet.reader.st.other.summary/bookrecently");
	public static final Uri BOOK_BOOKMARK_URI = Uri.parse("content://com.draratro.drbd.tablet.reader.st.other.summary/bookbookmark");
	public static final Uri BOOK_HIGHLIGHT_URI = Uri.parse("content://com.draratro.drbd.tablet.reader.st.other.summary/bookhighlight");
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private Context context;
    private final static String TAG = "SummaryViewContentProvider";
    static {
        // Only these four paths match; any other URI gives NO_MATCH, and query then returns null.
        uriMatcher.addURI("com.draratro.drbd.tablet.reader.st.other.summary", "bookhistory", 0);
        uriMatcher.addURI("com.draratro.drbd.tablet.reader.st.other.summary", "bookrecently", 1);
        uriMatcher.addURI("com.draratro.drbd.tablet.reader.st.other.summary", "bookbookmark", 2);
        uriMatcher.addURI("com.draratro.drbd.tablet.reader.st.other.summary", "bookhighlight", 3);
    }

    @Override
    public boolean onCreate() {
    	// Kept for SummaryChangeObserver, which needs it to reach the ContentResolver, so
    	// notifications depend on onCreate having run.
    	context = getContext();
    	LogAdapter.verbose(TAG, "onCreate()");
    	
    	observer = new SummaryChangeObserver();
    	// Channel 1 must match the one shutdown passes, or the observer stays registered.
    	DbListener.getInstance().registerObserver(observer,
        1);
        return false;
    }
    
    /**
     * Stop observing changes.
     */
    @Override
    public void shutdown() {
    	DbListener.getInstance().unRegisterObserver(observer, 1);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
    	
        // The base-class cursor is replaced in every matched case and dropped when the URI does
        // not match.
        Cursor c = super.query(uri, projection, selection, selectionArgs, sortOrder);
        
        LogAdapter.verbose(TAG, "Cursor query");

        switch(uriMatcher.match(uri))
        {
            case 0:
                LogAdapter.verbose(TAG, "Cursor TABLE_ID_BOOK_HISTORY");
              
                // History and recently added use list types 1 and 2; bookmarks and highlights
                // below use markup types 1 and 2.
                c = SummaryViewDbOperation.getBookList(1);
                LogAdapter.verbose(TAG, "query uri = "+uri);
                break;
            case 1:
                LogAdapter.verbose(TAG, "Cursor TABLE_ID_BOOK_RECENTLY");
                c = SummaryViewDbOperation.getBookList(2);
                LogAdapter.verbose(TAG, "query uri = "+uri);
                break;
            case 2:
                LogAdapter.verbose(TAG, "Cursor TABLE_ID_BOOK_BOOKMARK");
                c = getSummaryBooksForMarkup(1);
                LogAdapter.verbose(TAG, "query uri = "+uri);
                break;
            case 3:
                LogAdapter.verbose(TAG, "Cursor TABLE_ID_BOOK_HIGHLIGHT");
                c = getSummaryBooksForMarkup(2);
                LogAdapter.verbose(TAG, "query uri = "+uri);
                break;
            default:
                return null;
        }
        if (c != null)
        {
        	LogAdapter.verbose(TAG, " after   return from getBookList c.size = "+c.getCount());
            // Only the first row is logged, and the cursor is handed back positioned on it.
            if ( c.getCount()>0)
            {
                c.moveToFirst();
                LogAdapter.debug(TAG, "now before send corsor to HomeSummary , the cursor data is below:");
                
                String   THUMBNAIL_L_TYPE = c.getString(c.getColumnIndex("thumb_l_type"));
                LogAdapter.debug(TAG, "THUMBNAIL_L_TYPE  = " +THUMBNAIL_L_TYPE);
        	
                String   TITLE = c.getString(c.getColumnIndex("title"));
                LogAdapter.debug(TAG, "TITLE = " + TITLE);
        	
                String   DESCRIPTION = c.getString(c.getColumnIndex("description"));
                LogAdapter.debug(TAG, "DESCRIPTION = " + DESCRIPTION);
        	
                String   INTENT = c.getString(c.getColumnIndex("intent"));
                LogAdapter.debug(TAG, "INTENT = " + INTENT);
        	
                // Each row carries a cover (the default art for a book without one), so the
                // blob lengths can be logged.
                byte[] THUMBNAIL_L_DATA = c.getBlob(c.getColumnIndex("thumb_l_data"));
                LogAdapter.debug(TAG, "THUMBNAIL_L_DATA length  = " +THUMBNAIL_L_DATA.length);
        	
                String   THUMBNAIL_S_TYPE = c.getString(c.getColumnIndex("thumb_s_type"));
                LogAdapter.debug(TAG, "THUMBNAIL_S_TYPE = " +THUMBNAIL_S_TYPE);
        	
                byte[] THUMBNAIL_S_DATA = c.getBlob(c.getColumnIndex("thumb_s_data"));
                LogAdapter.debug(TAG, "THUMBNAIL_S_DATA  ength = " +THUMBNAIL_S_DATA.length);
            }
        }
        return c;
    }
    
    /**
     * Fetches the summary annotations of one markup type and passes them, with the same type, to
     * BookDbOperation, which builds the returned cursor. The empty list created first is replaced
     * at once.
     */
    private Cursor getSummaryBooksForMarkup(final int markUpType) {
    	ArrayList<SummaryMarkupInfo> summaryMarketUpList = new ArrayList<SummaryMarkupInfo>();
    	summaryMarketUpList = AnnotationDbOperation.getInstance().getSummaryAnnotation(markUpType);
    	
    	BookDbOperation dbBook = BookDbOperation.getInstance();
        return dbBook.getSummaryViewBooksForRecentMarkup(summaryMarketUpList, markUpType);
    }
	
	
    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The base class's result is discarded and null returned; delete and update likewise
        // report 0 rows.
        super.insert(uri, values);
        return null;
    }


    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        super.delete(uri, selection, selectionArgs);
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        super.update(uri, values, selection, selectionArgs);
        return 0;
    }

    /**
     * Ignores which table changed and notifies all four URIs with no specific observer, so every
     * client listening on any of them is told.
     */
    public class SummaryChangeObserver implements Observer {
        @Override
        public void update(Observable observable, Object data) {
        	
        	context.getContentResolver().notifyChange(BOOK_HISTORY_URI, null);
        	context.getContentResolver().notifyChange(BOOK_RECENTLY_URI, null);
        	context.getContentResolver().notifyChange(BOOK_BOOKMARK_URI, null);
        	context.getContentResolver().notifyChange(BOOK_HIGHLIGHT_URI, null);
        }
    }

}

/*
 * Builds SQLite query strings against the books table and runs them through BookDbOperation to get
 * cursors for the library list and grid screens and for the thumbnails of home-view sections. The
 * home-view entry points call one small query per section, each taking the `_id` of the first row
 * as its thumbnail and closing its cursor in a finally block. Every getLibrarySectionQuery
 * overload funnels into the eleven-argument version. That version joins a SELECT list, WHERE
 * fragments for section, content source, title filter and series books, an optional grouping
 * subquery, an ORDER BY and a LIMIT. Cursors it returns belong to the caller to close. The class
 * holds no state of its own; its only shared write is to the static LibraryViewConstants.sections
 * list.
 */
package com.draratro.drbd.mobile.reader.librarycode.db.queries;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.common.actionbar.ActionBarManager;
import com.draratro.drbd.mobile.reader.librarycode.common.constants.ActionBarConstants;
import com.draratro.drbd.mobile.reader.librarycode.common.constants.LibraryViewConstants;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.Collection;
import com.draratro.drbd.mobile.reader.librarycode.db.CollectionDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.RSItemDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.RecommendationDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.IcuWindowCompat;
import com.draratro.drbd.mobile.reader.librarycode.db.models.HomeViewSection;
import com.draratro.drbd.reader.AppModule.AppPreferencesIf;
import com.draratro.drbd.reader.android.util.LogAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.resources.ErrorLogUtil;
import app.resources.ResourceIds;

public class DbQueryHelper {
    /**
     * Section ids stored on each HomeViewSection; getWhereConditionBySection, getLimitBySection
     * and getSectionName switch on them, and ids they do not list fall to their defaults.
     */
    public static final int SEC_RECOMMENDATIONS = 100;
    public static final int SEC_FREEBOOKS = 101;
    public static final int SEC_NEWPUBLICATIONS = 102;
    public static final int SEC_RECENTLY_READ_BOOKS = 103;
    public static final int SEC_RECENTLY_PURCHASED_BOOKS = 104;
    public static final int SEC_BOOKS = 105;
    public static final int SEC_MAGAZINES = 106;
    public static final int SEC_COMICS = 107;
    public static final int SEC_USER_COLLECTION = 108;

    /**
     * Any value above SORT_NONE makes getSortByOptionQueryString add an ORDER BY; SORT_RECENT,
     * SORT_DOWNLOAD and SORT_PURCHASED invert the requested direction there.
     */
    public static final int SORT_NONE = 0;
    public static final int SORT_YEAR = 1;
    public static final int SORT_YEAR_DESC = 2;
    public static final int SORT_RECENT = 3;
    public static final int SORT_DOWNLOAD = 4;
    public static final int SORT_PURCHASED = 5;
    public static final int SORT_LOTM = 6;
    public static final int SORT_ALPHABETICAL = 7;
    public static final int SORT_AUTHOR = 8;   // group rows by the given column
    public static final int SORT_SEARCH = 9;   // rows of a single group value

    private static final String DB_QUERY_HELPER = "DbQueryHelper";
    private static final String CLOSING_CURSOR = "closing cursor: caught exception: ";


    public static void addHomeViewDefaultCollections(Resources res, ArrayList<HomeViewSection> sectionList) {
        addHomeViewDefaultCollectionsOption(res, sectionList, true);
    }

    /**
     * Appends sections in a fixed order: recommendations (optional), free books, new publications,
     * recently read, recently purchased, books, comics, then magazines. Each getter runs its own
     * single-row query for the thumbnail, and the label and id are set afterwards. That makes up
     * to eight synchronous database queries per call.
     */
    public static void addHomeViewDefaultCollectionsOption(Resources res, ArrayList<HomeViewSection> sectionList,
                                                           boolean includeRecommendations) {
        if (includeRecommendations) {
            HomeViewSection rSection = getRecommendationHomeViewSection();
            rSection.setSection(res.getString(ResourceIds.STR_RECOMMENDATIONS));
            rSection.setSectionId(SEC_RECOMMENDATIONS);
            sectionList.add(rSection);
        }


        HomeViewSection freeBooksSection = getFreeBooksHomeViewSection();
        freeBooksSection.setSection(res.getString(ResourceIds.STR_FREEBOOKS_LABEL));
        freeBooksSection.setSectionId(SEC_FREEBOOKS);
        sectionList.add(freeBooksSection);

        HomeViewSection nPublicationsSection = getNewPublicationsHomeViewSection();
        nPublicationsSection.setSection(res.getString(ResourceIds.STR_NEWPUBLICATION_LABEL));
        nPublicationsSection.setSectionId(SEC_NEWPUBLICATIONS);
        sectionList.add(nPublicationsSection);


        HomeViewSection recentlyReadSection = getHomeQueryRecentlyRead();
        recentlyReadSection.setSection(res.getString(ResourceIds.STR_RECENTLY_READ));
        recentlyReadSection.setSectionId(SEC_RECENTLY_READ_BOOKS);
        sectionList.add(recentlyReadSection);

        HomeViewSection recentlyPurchSection = getHomeQueryRecentlyPurchased();
        recentlyPurchSection.setSection(res.getString(ResourceIds.STR_RECENTLY_PURCHASED));
        recentlyPurchSection.setSectionId(SEC_RECENTLY_PURCHASED_BOOKS);
        sectionList.add(recentlyPurchSection);

        HomeViewSection bookSection = getColorBookSectionForBookType("book");
        bookSection.setSection(res.getString(ResourceIds.STR_BOOKS));
        bookSection.setSectionId(SEC_BOOKS);
        sectionList.add(bookSection);

        HomeViewSection comicsSection = getColorBookSectionForBookType("comic");
        comicsSection.setSection(res.getString(ResourceIds.STR_COMICS));
        comicsSection.setSectionId(SEC_COMICS);
        sectionList.add(comicsSection);

        HomeViewSection magazineSection = getColorBookSectionForBookType("magazine");
        magazineSection.setSection(res.getString(ResourceIds.STR_MAGAZINES));
        magazineSection.setSectionId(SEC_MAGAZINES);
        sectionList.add(magazineSection);
    }

    public static void addHomeViewUserCollections(Resources res, ArrayList<HomeViewSection> sectionList) {
        // Each collection becomes one section whose thumbnail is the primary key of the first book
        // the home-page listing returns for it.
        ArrayList<Collection> colList = CollectionDbOperation.getInstance().listCollections();
        for (Collection col : colList) {
            ArrayList<Book> bookOfCollection = CollectionDbOperation.getInstance().listBooksInCollectionForHomePage(col);
            // Stays -1 when the listing is null or empty, so a collection with no books still gets
            // a section.
            int bookId = -1;
            if (bookOfCollection != null) {
                if (bookOfCollection.isEmpty() == false) {
                    bookId = bookOfCollection.get(0).getPrimaryKey();
                }
            }
            String colName = col.getName();
            HomeViewSection colSection = new HomeViewSection(colName, SEC_USER_COLLECTION, bookId, true);
            // Also records the name in the static shared section list; this method only appends to
            // it.
            LibraryViewConstants.sections.add(colName);
            sectionList.add(colSection);
        }
    }

    /**
     * Null-safe. A failure to close is logged and swallowed, so when this runs from a finally
     * block it never replaces the value being returned.
     */
    private static void closeCursor(Cursor cursor) {
        try {
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder(CLOSING_CURSOR);
            ErrorLogUtil.appendAndLogError(e, sb, DB_QUERY_HELPER, e);
        }
    }

    /**
     * The collection query must contain a ';': everything from the last one onward is replaced by
     * the ORDER BY clause, and the terminator is re-added. If there is no ';', lastIndexOf gives
     * -1 and substring throws. A null query returns null without touching the database.
     */
    public static Cursor getCollectionsQuery(Collection col, int sortType, boolean isAscending, String typeWhere) {
        String query = CollectionDbOperation.getInstance().getCollectionItemsQuery(col, typeWhere);
        if (query != null) {
            int iPos = query.lastIndexOf(';');
            query = query.substring(0, iPos) + getSortByOptionQueryString(sortType, isAscending);
            query += " ;";

            Cursor cursor = BookDbOperation.getInstance().getBookListCursor(query, null);
            return cursor;
        }
        return null;
    }


    /**
     * Finds the newest book of one book_type for a home thumbnail. The value is placed inside
     * quotes without escaping; the shown callers pass only the literals "book", "comic" and
     * "magazine". "book" matches only that type, unlike the SEC_BOOKS filter, which also accepts
     * 'jbook'.
     */
    private static HomeViewSection getColorBookSectionForBookType(String bookType) {
        LogAdapter.verbose(DB_QUERY_HELPER, "getColorBookSectionForBookType: " + bookType);
        Cursor cursor = null;
        HomeViewSection section = new HomeViewSection();

        StringBuilder whereSB = new StringBuilder();
        whereSB.append("SELECT * FROM books WHERE ");
        whereSB.append("book_type = '").append(bookType).append("' AND ");

        // Filters by whatever content source the action bar currently has, then ANDs the ALL
        // condition, which is always (1=1).
        whereSB.append(getWhereConditionCloudDevice(ActionBarManager.getCurrentContentSource()));
        whereSB.append(" AND ");
        whereSB.append(getWhereConditionCloudDevice(ActionBarConstants.ContentSourceEnum.ALL));

        whereSB.append(" AND ").append(getNonSampleWhereCondition());
        whereSB.append(" AND ").append(getNonHideEntitlementItemsWhereCondition());

        // SORT_DOWNLOAD with true is inverted to descending: ORDER BY created DESC, purchasetime
        // DESC. LIMIT 1 therefore keeps the most recently created book.
        whereSB.append(getSortByOptionQueryString(SORT_DOWNLOAD, true));
        whereSB.append(" LIMIT 1");
        String sqlStr = whereSB.toString();
        LogAdapter.debug(DB_QUERY_HELPER, "getColorBookSectionForBookType: "+bookType+", sqlStr: "+sqlStr);
        try {
            cursor = BookDbOperation.getInstance().getBookListCursor(sqlStr, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    @SuppressLint("Range") int bookId = cursor.getInt(cursor.getColumnIndex("_id"));
                    section.setThumbnailId(bookId);
                }
            }
        } catch(Exception e) {
            LogAdapter.error(DB_QUERY_HELPER, "getColorBookForSection", e);
        } finally {
            closeCursor(cursor);
        }
        return section;
    }


    /**
     * Recursively builds nested SQL CASE expressions that fall through the columns in order. For
     * columns [a, b] and empty name N the result is (CASE WHEN (a='' OR a='...') THEN (CASE WHEN
     * (b='' OR b='...') THEN 'N' ELSE b END) ELSE a END).
     */
    private static String getColumnDisplayName(String emptyGroupName, Iterator<String> iter) {
        String ret = "";
        if (iter != null && iter.hasNext()) {
            String columnName = iter.next();
            // The inner expression is built before this column's CASE wraps it, so the first
            // column in the list ends up outermost and is preferred.
            String childDisplayName = getColumnDisplayName(emptyGroupName, iter);
            ret = (" (CASE WHEN (" + columnName + "='' OR " + columnName + "='...')" +
                    "  THEN " + childDisplayName +
                    " ELSE " + columnName +
                    " END)");
        } else {
            // Base case, reached when the iterator is exhausted or null. It wraps the empty-group
            // name in single quotes as an SQL literal without escaping quotes inside it.
            String quoting = "'";
            emptyGroupName = quoting + emptyGroupName + quoting;
            ret = (emptyGroupName);
        }
        return ret;
    }

    /**
     * Aliases the fall-through expression as displayname. The subquery selects it, and the outer
     * grouping SELECT reads it back as subTable1.displayname.
     */
    private static String getColumnsDisplayName(String emptyGroupName, final List<String> columnsConstraint) {
        String ret = "";

        Iterator<String> iter = columnsConstraint.iterator();
        String mainDisplayName = getColumnDisplayName(emptyGroupName, iter);
        StringBuilder retSB = new StringBuilder();

        retSB.append(mainDisplayName).append(" AS displayname");
        ret = retSB.toString();
        return ret;
    }

    /**
     * Writes the outer SELECT list for grouped mode and opens the subquery with "INNER JOIN
     * (SELECT" plus its column list. The caller then appends " FROM books ", the WHERE clauses and
     * the closing "GROUP BY ... ) subTable1 ON ...", so those filters land inside the subquery.
     */
    private static String getColumnsForGroupingDisplay(String column, String tmpGrpTypeColumn,
                                                       List<String> columnsConstraint) {
        String emptyGroupName = getEmptyGroupName(column);
        StringBuilder ret = new StringBuilder();
        String mainTableNameAlias = "table1";
        String innerJoinTableAlias = "subTable1";
        String groupSizeCol = "groupSizeColumn";
        String groupTypeColumn = getColumnsTmpGroupType(emptyGroupName, column, mainTableNameAlias);

        // table1 is the outer books row and subTable1 the grouped subquery. The size column is the
        // per-group count(*), exposed as size.
        ret.append(mainTableNameAlias).append("._id AS _id, ").append(innerJoinTableAlias)
                .append(".displayname AS displayname, ")
                .append(groupTypeColumn).append(", ")
                .append(innerJoinTableAlias).append(".").append(column).append(" AS ")
                .append(column).append(", ").append("sonypublicationNameID").append(" AS ")
                .append("titleid").append(", ").append(innerJoinTableAlias).append(".")
                .append(groupSizeCol).append(" AS size FROM books ").append(mainTableNameAlias)
                .append(" INNER JOIN (SELECT");
        ret.append(getMaxCreatedInnerJoinQuery(emptyGroupName, column, tmpGrpTypeColumn, columnsConstraint));
        return ret.toString();
    }

    /**
     * The caller passes the grouping column itself as tmpGrpTypeColumn. This gives table1's value
     * with '' and '...' replaced by the empty-group name, aliased groupTypeColumn. It must match
     * the subquery's normalized column so that blank rows join the "none" group.
     */
    private static String getColumnsTmpGroupType(String emptyGroupName, String tmpGrpTypeColumn, String mainTableAlias) {
        StringBuilder returnSB = new StringBuilder();
        returnSB.append("(CASE WHEN (").append(mainTableAlias).append(".").append(tmpGrpTypeColumn).append("='' OR ")
                .append(mainTableAlias).append(".").append(tmpGrpTypeColumn).append("='...' )")
                .append(" THEN '").append(emptyGroupName).append("'")
                .append(" ELSE ").append(mainTableAlias).append(".").append(tmpGrpTypeColumn)
                .append(" END)").append(" AS ").append("groupTypeColumn");
        return returnSB.toString();
    }

    /**
     * Returns the localized "none" label for genre, sort_author, publisher and sort_title. Any
     * other column, or a missing context or resources, gives "".
     */
    public static String getEmptyGroupName(String column) {
        String ret = "";
        Context applicationContext = ReaderApp.instance.getApplicationContext();
        if (applicationContext != null) {
            Resources res= applicationContext.getResources();
            if (res != null) {
                if (column.equals("genre")) {
                    ret = res.getString(ResourceIds.STR_GENRE_NAME_NONE);
                } else if(column.equals("sort_author")) {
                    ret = res.getString(ResourceIds.STR_AUTHOR_NAME_NONE);
                } else if(column.equals("publisher")) {
                    ret = res.getString(ResourceIds.STR_PUBLISHER_NAME_NONE);
                } else if(column.equals("sort_title")) {
                    ret = res.getString(ResourceIds.STR_TITLE_NAME_NONE);
                }
            }
        }
        return ret;
    }

    private static HomeViewSection getFreeBooksHomeViewSection() {
        LogAdapter.verbose(DB_QUERY_HELPER, "getFreeBooksHomeViewSection");
        return getRSItemsHomeViewSection("freebooks");
    }

    /**
     * Runs outside any catch block, so query exceptions reach the caller once the cursor has been
     * closed. A missing cursor or an empty result returns a section with no thumbnail set.
     */
    public static HomeViewSection getHomeQueryRecentlyPurchased() {

        Cursor cursor = null;
        try {
            LogAdapter.verbose(DB_QUERY_HELPER, "getHomeQueryRecentlyPurchased");
            cursor = getRecentlyPurchasedBooksCursor();
            HomeViewSection section = new HomeViewSection();
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    @SuppressLint("Range") int bookId = cursor.getInt(cursor.getColumnIndex("_id"));
                    section.setThumbnailId(bookId);
                }
            }
            return section;
        } finally {
            closeCursor(cursor);
        }
    }

    public static HomeViewSection getHomeQueryRecentlyRead() {

        Cursor cursor = null;
        try {
            LogAdapter.verbose(DB_QUERY_HELPER, "getHomeQueryRecentlyRead");
            HomeViewSection section = new HomeViewSection();
            cursor = getRecentlyReadBooksCursor();
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    @SuppressLint("Range") int bookId = cursor.getInt(cursor.getColumnIndex("_id"));
                    section.setThumbnailId(bookId);
                }
            }
            return section;
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Forwards SORT_NONE and false as sortOption and isAscending. This method's final boolean goes
     * into the includeSeriesBooks position, so the rows are ordered only if the section or
     * grouping mode adds an ORDER BY.
     */
    public static Cursor getLibrarySectionQuery(int section, int sortType, String column, String sortTypeQuery,
                                                ActionBarConstants.ContentSourceEnum dateCloudDevice,
                                                boolean isAscending) {
        return getLibrarySectionQuery(section, sortType, column, sortTypeQuery, SORT_NONE, false,
                dateCloudDevice, isAscending);
    }

    /**
     * Only the two "recent" sections are capped at 100 rows; every other section returns the full
     * result.
     */
    private static String getLimitBySection(int section) {
        switch(section) {
            case DbQueryHelper.SEC_RECENTLY_PURCHASED_BOOKS: {
                return " LIMIT 100 ";
            }
            case DbQueryHelper.SEC_RECENTLY_READ_BOOKS: {
                return " LIMIT 100 ";
            }
        }
        return "";
    }

    /**
     * Builds the subquery's select list: displayname, the column normalized so that '' and '...'
     * become the empty name, and a flag in tmpGrpTypeColumn. The list also has the group size and
     * the newest created value. The flag is 1 for blank, '...' or an exact empty-name value and 0
     * otherwise. The outer ORDER BY sorts on it ascending, so the "none" group comes after all
     * real groups.
     */
    private static String getMaxCreatedInnerJoinQuery(String emptyGroupName, String column,
                                                      String tmpGrpTypeColumn, List<String>columnsConstraint) {
        StringBuilder returnSB = new StringBuilder();
        returnSB.append(getColumnsDisplayName(emptyGroupName, columnsConstraint)).append(", ")
                .append("(CASE WHEN (").append(column).append("='' OR ").append(column)
                .append("='...' )").append(" THEN '").append(emptyGroupName).append("'")
                .append(" ELSE ").append(column).append(" END)").append(" AS ")
                .append(column).append(", ")
                .append("(CASE WHEN (").append(column).append("='' OR ").append(column)
                .append("='...' )THEN 1 WHEN ").append(column).append("='")
                .append(emptyGroupName).append("' THEN 1 ELSE 0 END)").append(" AS ")
                .append(tmpGrpTypeColumn).append(", count(*) AS groupSizeColumn, MAX(created) AS maxCreatedColumn ");
        return returnSB.toString();
    }

    private static HomeViewSection getNewPublicationsHomeViewSection() {
        LogAdapter.verbose(DB_QUERY_HELPER, "getNewPublicationsHomeViewSection");
        return getRSItemsHomeViewSection("newpublications");
    }

    /**
     * Keeps only rows that are not marked hidden and have displaystatus 1.
     */
    public static String getNonHideEntitlementItemsWhereCondition() {
        StringBuilder retStrBuilder = new StringBuilder();
        retStrBuilder.append("(NOT(bookstate = 'hidden' ) AND displaystatus = 1)");
        return retStrBuilder.toString();
    }

    /**
     * Drops only samples whose bookstate is 'download'. Samples in any other state are kept.
     */
    private static String getNonSampleWhereCondition() {
        StringBuilder retStrBuilder = new StringBuilder();
        retStrBuilder.append("(NOT(accrual_method = 'sample'  AND bookstate = 'download' ))");
        return retStrBuilder.toString();
    }


    /**
     * Ranks purchase 0, preorder 1, sample 2, gift 3 and anything else 4, so an ascending sort
     * lists purchased copies first.
     */
    private static String getOrderByStringForAccrualMethod() {
        return " CASE WHEN accrual_method='purchase' THEN 0 "
             + " WHEN accrual_method='preorder' THEN 1 "
             + " WHEN accrual_method='sample' THEN 2 "
             + " WHEN accrual_method='gift' THEN 3 "
             + " ELSE 4 END ";
    }

    /**
     * Sorts on whether the key is empty before the key itself. The test is 1 for an empty key and
     * 0 otherwise, so with " ASC " empty keys go last, and with " DESC " they go first while the
     * keys run descending.
     */
    private static String getOrderByStringWithMaximumWeightageForEmptyRecords(String sonySortKey, String sortString) {
        StringBuilder sb = new StringBuilder();
        sb.append(" (LENGTH(").append(sonySortKey).append(") = 0) ").append(sortString).append(", ");
        sb.append(sonySortKey).append(" ").append(sortString).append(" ");
        return sb.toString();
    }

    /**
     * Takes the `_id` of the first row from the RS-item cursor for the given type as the
     * thumbnail; getFreeBooksHomeViewSection and getNewPublicationsHomeViewSection use it with
     * "freebooks" and "newpublications".
     */
    private static HomeViewSection getRSItemsHomeViewSection(String type) {

        Cursor cursor = null;
        try {
            HomeViewSection section = new HomeViewSection();
            cursor = RSItemDbOperation.getInstance().getRSItemCursorForLibraryView(1, type);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    @SuppressLint("Range") int bookId = cursor.getInt(cursor.getColumnIndex("_id"));
                    section.setThumbnailId(bookId);
                }
            }
            return section;
        } finally {
            closeCursor(cursor);
        }
    }

    private static Cursor getRecentlyPurchasedBooksCursor() {
        LogAdapter.verbose(DB_QUERY_HELPER, "getRecentlyPurchasedBooksCursor");

        StringBuilder whereSB = new StringBuilder();
        whereSB.append("SELECT * FROM books WHERE ");
        // The section filter already requires purchasedcontent = '1', so the PURCHASED source
        // condition repeats it. getSortByOptionQueryString output begins with a space, so no
        // separator is needed before it.
        whereSB.append(getWhereConditionBySection(DbQueryHelper.SEC_RECENTLY_PURCHASED_BOOKS));
        whereSB.append(" AND ");
        whereSB.append(DbQueryHelper.getWhereConditionCloudDevice(ActionBarConstants.ContentSourceEnum.PURCHASED));
        // Inverted to purchasetime DESC, so with LIMIT 1 the newest purchase is the one returned.
        whereSB.append(getSortByOptionQueryString(SORT_PURCHASED, true));
        whereSB.append(" LIMIT 1");

        String sqlStr = whereSB.toString();
        return BookDbOperation.getInstance().getBookListCursor(sqlStr, null);
    }

    private static Cursor getRecentlyReadBooksCursor() {
        LogAdapter.verbose(DB_QUERY_HELPER, "getRecentlyReadBooksCursor");
        StringBuilder whereSB = new StringBuilder();
        whereSB.append("SELECT * FROM books WHERE ");
        // Only books with a non-empty extstorage and a non-zero modified value qualify. ORDER BY
        // modified DESC, created DESC with LIMIT 1 then picks the most recently modified one.
        whereSB.append(getWhereConditionCloudDevice(ActionBarConstants.ContentSourceEnum.DEVICE));
        whereSB.append(" AND ");
        whereSB.append(getWhereConditionBySection(DbQueryHelper.SEC_RECENTLY_READ_BOOKS));

        whereSB.append(getSortByOptionQueryString(SORT_RECENT, true));
        whereSB.append(" LIMIT 1");

        String sqlStr = whereSB.toString();
        return BookDbOperation.getInstance().getBookListCursor(sqlStr, null);
    }

    /**
     * Takes the `_id` of the first recommendation row as the thumbnail. The cursor is closed in
     * finally even when reading it throws.
     */
    private static HomeViewSection getRecommendationHomeViewSection() {
        LogAdapter.verbose(DB_QUERY_HELPER, "getRecommendationHomeViewSection");

        Cursor recommendationCursor = null;
        try {
            HomeViewSection section = new HomeViewSection();

            recommendationCursor = RecommendationDbOperation.getInstance().getRecommendationCursor(1);
            if (recommendationCursor != null) {
                if (recommendationCursor.moveToFirst()) {
                    @SuppressLint("Range") int bookId = recommendationCursor.getInt(recommendationCursor.getColumnIndex("_id"));
                    section.setThumbnailId(bookId);
                }
            }
            return section;
        } finally {
            closeCursor(recommendationCursor);
        }
    }

    /**
     * Used only to label the query log line. SEC_USER_COLLECTION and unlisted ids print UNKNOWN.
     */
    private static String getSectionName(int section) {
        switch(section) {
            case DbQueryHelper.SEC_RECOMMENDATIONS: {
                return "RECOMMENDATIONS";
            }
            case DbQueryHelper.SEC_FREEBOOKS: {
                return "FREE BOOKS";
            }
            case DbQueryHelper.SEC_NEWPUBLICATIONS: {
                return "NEW PUBLICATIONS";
            }
            case DbQueryHelper.SEC_RECENTLY_PURCHASED_BOOKS: {
                return "RECENTLY PURCHASED";
            }
            case DbQueryHelper.SEC_BOOKS: {
                return "BOOKS";
            }
            case DbQueryHelper.SEC_MAGAZINES: {
                return "MAGAZINES";
            }
            case DbQueryHelper.SEC_COMICS: {
                return "COMICS";
            }
            case DbQueryHelper.SEC_RECENTLY_READ_BOOKS: {
                return "RECENTLY READ";
            }
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Returns "" for SORT_NONE or lower, and otherwise a clause starting with " ORDER BY".
     * Example: SORT_RECENT with true gives " ORDER BY modified DESC , created DESC ".
     */
    private static String getSortByOptionQueryString(int sortOption, boolean isAscending) {
        String orderByQueryString = "";

        if (sortOption > SORT_NONE) {
            String orderRelatedSortKeyString = null;
            String orderRelatedAccrualString = null;
            boolean sortBy = isAscending;
            // For these time-based options, true means newest first, so the flag is inverted
            // before the ASC/DESC strings are picked.
            if (sortOption == DbQueryHelper.SORT_RECENT
                    || sortOption == DbQueryHelper.SORT_DOWNLOAD
                    || sortOption == DbQueryHelper.SORT_PURCHASED) {
                sortBy = !sortBy;
            }

            if (sortBy) {   // if sortBy is true => ascending.
                orderRelatedSortKeyString = " ASC ";
                orderRelatedAccrualString = " ASC ";
            } else {
                orderRelatedSortKeyString = " DESC ";
                orderRelatedAccrualString = " DESC ";
            }


            // SORT_YEAR orders by author, title, episode key and accrual rank; no year column
            // appears in it.
            switch (sortOption) {
            case DbQueryHelper.SORT_YEAR:
                StringBuilder sb = new StringBuilder();
                sb.append(" ORDER BY ")
                .append(getOrderByStringWithMaximumWeightageForEmptyRecords("sort_author", orderRelatedSortKeyString))
                .append(", ").append("sort_title").append(orderRelatedSortKeyString).append(", ")
                .append(getOrderByStringWithMaximumWeightageForEmptyRecords("sony_episodeSortKey", orderRelatedSortKeyString))
                .append(", ").append(getOrderByStringForAccrualMethod()).append(orderRelatedAccrualString);
                orderByQueryString = sb.toString();
                break;
            case DbQueryHelper.SORT_RECENT:
                orderByQueryString = " ORDER BY " + "modified" + orderRelatedSortKeyString +
                    ", " + "created" + orderRelatedSortKeyString;
                break;
            case DbQueryHelper.SORT_DOWNLOAD:
                orderByQueryString = " ORDER BY " + "created" + orderRelatedSortKeyString +
                    ", " + "purchasetime" + orderRelatedSortKeyString;
                break;
            case DbQueryHelper.SORT_PURCHASED:
                // Only purchasetime follows the flag. Title, episode key (empty last) and accrual
                // rank are always ascending.
                orderByQueryString = " ORDER BY " + "purchasetime" + orderRelatedSortKeyString +
                        ", " + "sort_title" + " ASC " +
                        ", " + getOrderByStringWithMaximumWeightageForEmptyRecords("sony_episodeSortKey", " ASC ")
                        + ", " + getOrderByStringForAccrualMethod() + " ASC ";
                break;
            // Covers every other positive option, including SORT_ALPHABETICAL, SORT_YEAR_DESC,
            // SORT_LOTM, SORT_AUTHOR and SORT_SEARCH: title, then episode key, then accrual rank,
            // all in the requested direction.
            default:
                StringBuilder orderByStrBuilder = new StringBuilder();

                orderByStrBuilder.append(" ORDER BY ").append("sort_title").append(orderRelatedSortKeyString)
                        .append(", ");
                orderByStrBuilder.append(getOrderByStringWithMaximumWeightageForEmptyRecords("sony_episodeSortKey",
                            orderRelatedSortKeyString));
                orderByStrBuilder.append(", ").append(getOrderByStringForAccrualMethod()).append(orderRelatedAccrualString);
                orderByQueryString = orderByStrBuilder.toString();
                break;
            }
        }
        return orderByQueryString;
    }

    /**
     * Returns the type or state condition for a section, always followed by the non-sample and
     * non-hidden conditions. Example: SEC_COMICS gives "(book_type = 'comic' ) AND
     * (NOT(accrual_method = 'sample'  AND bookstate = 'download' )) AND (NOT(bookstate = 'hidden'
     * ) AND displaystatus = 1)".
     */
    private static String getWhereConditionBySection(int sec) {

        String bySectionBuilderString = "(book_type = 'book'  OR book_type = 'jbook' )";
        switch(sec) {
            case SEC_RECENTLY_PURCHASED_BOOKS: {
                bySectionBuilderString = "(purchasedcontent = '1' AND accrual_method != 'sample')";
                break;
            }
            case SEC_MAGAZINES: {
                bySectionBuilderString = "(book_type = 'magazine' )";
                break;
            }
            case SEC_COMICS: {
                bySectionBuilderString = "(book_type = 'comic' )";
                break;
            }
            case SEC_RECENTLY_READ_BOOKS: {
                bySectionBuilderString = "(modified != 0)";
                break;
            }
            // Recommendations, free books, new publications and user collections have no case of
            // their own and land here with the plain book filter.
            case SEC_BOOKS:
            default: {
                bySectionBuilderString = "(book_type = 'book'  OR book_type = 'jbook' )";
            }
        }
        StringBuilder returnStrBuilder = new StringBuilder();
        if (TextUtils.isEmpty(bySectionBuilderString)) {
            returnStrBuilder.append(" (1=1) ");
        } else {
            returnStrBuilder.append(bySectionBuilderString);
        }

        returnStrBuilder.append(" AND ").append(getNonSampleWhereCondition());
        returnStrBuilder.append(" AND ").append(getNonHideEntitlementItemsWhereCondition());
        return returnStrBuilder.toString();
    }


    /**
     * Maps a content source to a parenthesized condition. DEVICE means a non-empty extstorage, and
     * ALL means (1=1). Any other value, including null, yields an empty string.
     */
    private static String getWhereConditionCloudDevice(ActionBarConstants.ContentSourceEnum dateCloudDevice) {
        String ret = "";

        if (dateCloudDevice == ActionBarConstants.ContentSourceEnum.PURCHASED) {
            ret = "(purchasedcontent = '1' )";
        } else if (dateCloudDevice == ActionBarConstants.ContentSourceEnum.DEVICE) {
            ret  = "(extstorage != '' )";
        } else if (dateCloudDevice == ActionBarConstants.ContentSourceEnum.UNDOWNLOADED) {
            ret = "(bookstate = 'download' OR bookstate = 'downloadingprogress')";
        } else if (dateCloudDevice == ActionBarConstants.ContentSourceEnum.UNREAD) {
            ret = "(bookstate = 'new' )";
        } else if (dateCloudDevice == ActionBarConstants.ContentSourceEnum.ALL) {
            ret = "(1=1)";
        }
            return ret;
    }

    /**
     * Series books are shown only when all of these hold: the column is sort_title, the view
     * groups or searches by value, the content source is ALL, and the stored preference is set. A
     * missing preferences instance counts as not set.
     */
    private static boolean shouldDisplaySeriesBooks(ActionBarConstants.ContentSourceEnum contentSource, int sortType, String column) {
        boolean shouldDisplay = false;
        boolean lastIncludingUnpurchasedSeriesBooks = false;

        AppPreferencesIf pref = AppPreferencesIf.getInstance();

        if (pref != null) {
            lastIncludingUnpurchasedSeriesBooks = pref.getBoolValue("last_including_unpurchased_series_books");
        }

        if (column != null && column.equals("sort_title")) {
            if (((sortType == DbQueryHelper.SORT_AUTHOR) || (sortType == DbQueryHelper.SORT_SEARCH))
                    && contentSource == ActionBarConstants.ContentSourceEnum.ALL
                    && lastIncludingUnpurchasedSeriesBooks == true) {
                shouldDisplay = true;
            }
        }
        return shouldDisplay;
    }

    /**
     * Forwards a null title filter and isSearchWithoutSection false, so the WHERE clause is built
     * from section and content source.
     */
    public static Cursor getLibrarySectionQuery(int section, int sortType, String column, String sortTypeQuery,
                                                int sortOption, boolean isAscending,
                                                ActionBarConstants.ContentSourceEnum dateCloudDevice, boolean includeSeriesBooks) {
        return getLibrarySectionQuery(section, sortType, column, sortTypeQuery, sortOption, isAscending,
                                    dateCloudDevice, null, false, includeSeriesBooks);
    }


    /**
     * Wraps the single column into the list that the grouped display name falls through.
     */
    public static Cursor getLibrarySectionQuery(int section, int sortType, String column, String sortTypeQuery, int sortOption,
                                                boolean isAscending,
                                                ActionBarConstants.ContentSourceEnum dateCloudDevice, String titleFilter,
                                                boolean isSearchWithoutSection, boolean includeSeriesBooks) {
        List<String> filteringColumns = new ArrayList<String>();
        filteringColumns.add(column);
        return getLibrarySectionQuery(section, sortType, column, sortTypeQuery, sortOption,
                isAscending, dateCloudDevice, titleFilter, isSearchWithoutSection,
                filteringColumns, includeSeriesBooks);
    }

    /**
     * Assembles the full library query in order: SELECT list, FROM, WHERE, series exclusion,
     * SORT_SEARCH match, grouping close, ORDER BY, LIMIT. Only the SORT_SEARCH values are passed
     * as bind arguments; everything else is concatenated into the SQL text.
     */
    public static Cursor getLibrarySectionQuery(int section, int sortType, String column, String sortTypeQuery, int sortOption,
            boolean isAscending,
            ActionBarConstants.ContentSourceEnum dateCloudDevice, String titleFilterTemp,
            boolean isSearchWithoutSection, List<String> filteringColumns, boolean includeSeriesBooks) {
        String titleFilter = titleFilterTemp;
        String titleFilterHalfFull = null;
        int sdk = Build.VERSION.SDK_INT;
        if (titleFilter != null) {
            // Doubles single quotes so the filter stays inside the quoted LIKE literal. For
            // example O'Neil becomes O''Neil.
            titleFilter = titleFilter.replaceAll("'", "''");

            // Any non-null filter, even an empty one, switches grouped mode to a flat alphabetical
            // list of books.
            if (sortType == DbQueryHelper.SORT_AUTHOR) {
                sortType = DbQueryHelper.SORT_ALPHABETICAL;
            }

            // On API 30 and above, the raw filter is run through the fullwidth/halfwidth
            // transliterator before its quotes are doubled. The transliterated form is then
            // matched against _TRANS_FWHW applied to each column.
            if (sdk >= Build.VERSION_CODES.R) {
                titleFilterHalfFull = IcuWindowCompat.createFullwidthHalfwidthTransliterator().transliterate(titleFilterTemp).replaceAll("'", "''");
                LogAdapter.verbose(DB_QUERY_HELPER, "getLibrarySectionQuery: " + titleFilter+" -> "+titleFilterHalfFull);
            }
        }

        ActionBarConstants.ContentSourceEnum dateCloudDeviceCS = dateCloudDevice;
        // These two sections ignore the caller's ordering. Recently purchased also forces the
        // PURCHASED source, and passing true makes both time sorts newest first.
        if (section == SEC_RECENTLY_PURCHASED_BOOKS) {
            dateCloudDeviceCS = ActionBarConstants.ContentSourceEnum.PURCHASED;
            sortOption = DbQueryHelper.SORT_PURCHASED;
            isAscending = true;
        }
        if (section == SEC_RECENTLY_READ_BOOKS) {
            sortOption = DbQueryHelper.SORT_RECENT;
            isAscending = true;
        }

        String theGroupSortColumn= "tempGroupSortColumn";

        StringBuilder compoundedQueryBuilder = new StringBuilder();
        compoundedQueryBuilder.append("SELECT ");

        // In grouped mode the SELECT list ends with an open subquery, so the FROM and WHERE below
        // belong to the subquery.
        if (sortType == DbQueryHelper.SORT_AUTHOR) {
            getEmptyGroupName(column);

            compoundedQueryBuilder.append(getColumnsForGroupingDisplay(column, theGroupSortColumn,
                    filteringColumns));
        } else {
            compoundedQueryBuilder.append(Book.getColumnsForListGridDisplay());
        }
        compoundedQueryBuilder.append(" FROM books ");


        // A non-empty filter replaces the content-source condition. It matches author, title or
        // publisher anywhere, within the section's filter or, for a search without section, with
        // only the non-sample and non-hidden conditions.
        if (!TextUtils.isEmpty(titleFilter)) {
            if (isSearchWithoutSection == false) {
                compoundedQueryBuilder.append(" WHERE ");
                compoundedQueryBuilder.append(getWhereConditionBySection(section));
                if (sdk >= Build.VERSION_CODES.R) {
                    compoundedQueryBuilder.append(" AND ("+"_TRANS_FWHW(author)"+" LIKE '%").append(titleFilterHalfFull)
                            .append("%' OR "+"_TRANS_FWHW(title)"+" LIKE '%").append(titleFilterHalfFull)
                            .append("%' OR "+"_TRANS_FWHW(publisher)"+" LIKE '%").append(titleFilterHalfFull);
                } else {
                    compoundedQueryBuilder.append(" AND ("+"author"+" LIKE '%").append(titleFilter)
                            .append("%' OR "+"title"+" LIKE '%").append(titleFilter)
                            .append("%' OR "+"publisher"+" LIKE '%").append(titleFilter);
                }
                // Closes the last LIKE literal and the OR group. For the filter O''Neil the
                // fragment ends in "publisher LIKE '%O''Neil%') ".
                compoundedQueryBuilder.append("%') ");
            } else {
                compoundedQueryBuilder.append(" WHERE ");
                compoundedQueryBuilder.append(getNonSampleWhereCondition());
                compoundedQueryBuilder.append(" AND ");
                compoundedQueryBuilder.append(getNonHideEntitlementItemsWhereCondition());
                if (sdk >= Build.VERSION_CODES.R) {
                    compoundedQueryBuilder.append(" AND ("+"_TRANS_FWHW(author)"+" LIKE '%").append(titleFilterHalfFull)
                        .append("%' OR "+"_TRANS_FWHW(title)"+" LIKE '%").append(titleFilterHalfFull)
                        .append("%' OR "+"_TRANS_FWHW(publisher)"+" LIKE '%").append(titleFilterHalfFull);
                } else {
                    compoundedQueryBuilder.append(" AND ("+"author"+" LIKE '%").append(titleFilter)
                        .append("%' OR "+"title"+" LIKE '%").append(titleFilter)
                        .append("%' OR "+"publisher"+" LIKE '%").append(titleFilter);
                }
                compoundedQueryBuilder.append("%') ");
            }
        } else {
            // With no filter, recently read always uses the DEVICE condition. Other sections use
            // the chosen content source, which is PURCHASED for recently purchased.
            compoundedQueryBuilder.append(" WHERE ");
            compoundedQueryBuilder.append(getWhereConditionBySection(section));
            if (section != SEC_RECENTLY_READ_BOOKS) {
                compoundedQueryBuilder.append(" AND ");
                compoundedQueryBuilder.append(getWhereConditionCloudDevice(dateCloudDeviceCS)).append(' ');
            } else {
                compoundedQueryBuilder.append(" AND ");
                compoundedQueryBuilder.append(getWhereConditionCloudDevice(ActionBarConstants.ContentSourceEnum.DEVICE)).append(' ');
            }
        }

        // Unpurchased and free series entries are left out unless the caller asked for series
        // books and the series-book conditions hold.
        boolean shouldDisplaySeriesBooksResult = shouldDisplaySeriesBooks(dateCloudDeviceCS, sortType, column);
        if (includeSeriesBooks == false || shouldDisplaySeriesBooksResult == false) {
            compoundedQueryBuilder.append(" AND ").append("(NOT(bookstate == 'unpurchased' OR bookstate == 'free' )) ");
        }

        String[] whereArgs = null;
        String whereArgsStr = "";
        // Lists the rows of one group value. The SQL text here starts "AND" with no leading space
        // and relies on each earlier WHERE fragment ending in a space.
        if (sortType == DbQueryHelper.SORT_SEARCH) {
            String emptyStr = getEmptyGroupName(column);
            String param1 = "";
            // An empty query or one equal to the localized "none" label selects books whose column
            // is '' or '...'. Both are passed as bind arguments, and the parentheses keep the
            // earlier AND clauses in force.
            if (TextUtils.isEmpty(sortTypeQuery) || sortTypeQuery.equals(emptyStr)) {
                // The OR is wrapped in parentheses, so the AND clauses before it still apply.
                compoundedQueryBuilder.append("AND (").append(column).append("=? OR ").append(column).append("=?)");
                whereArgs = new String[] {"", "..."};
                param1 = whereArgs[0];
                String param2 = whereArgs[1];
                whereArgsStr = param1 + ", " + param2;
            } else {
                // Any other value must equal the column under the UNICODE collation.
                param1 = sortTypeQuery;
                compoundedQueryBuilder.append("AND ").append(column).append("=? COLLATE UNICODE");
                whereArgs = new String[] {param1};
                whereArgsStr = param1;
            }
        }

        // Closes the subquery grouped by raw column value and joins each group back to the books
        // row whose created time equals the group's newest. The outer GROUP BY leaves one row per
        // value even when several books share that newest time.
        if (sortType == DbQueryHelper.SORT_AUTHOR) {
            compoundedQueryBuilder.append(" GROUP BY ").append(column).append(" COLLATE UNICODE ")
                .append(" ) subTable1 ON ").append("groupTypeColumn").append(" = subTable1.").append(column);
            compoundedQueryBuilder.append(" AND table1.created = subTable1.").append("maxCreatedColumn");
            compoundedQueryBuilder.append(" GROUP BY table1.").append(column).append(" COLLATE UNICODE ");

        }

        // Grouped rows list real values first, then the "none" group, each ordered
        // case-insensitively by the outer column; sortOption is ignored in this mode.
        if (sortType == DbQueryHelper.SORT_AUTHOR) {
            compoundedQueryBuilder.append(" ORDER BY subTable1.").append(theGroupSortColumn).append(" ASC").append(", LOWER(table1.").append(column).append(')');
        } else {
            compoundedQueryBuilder.append(DbQueryHelper.getSortByOptionQueryString(sortOption, isAscending));
        }

        compoundedQueryBuilder.append(getLimitBySection(section));

        compoundedQueryBuilder.append(" ;");

        String compoundedQuery = compoundedQueryBuilder.toString();
        // whereArgsStr exists only for this log line; the actual bind values go in whereArgs,
        // which is null except for SORT_SEARCH.
        LogAdapter.verbose(DB_QUERY_HELPER, "getLibrarySectionQuery():: "+getSectionName(section)+" -> "+compoundedQuery+", args: "+whereArgsStr);
        return BookDbOperation.getInstance().getBookListCursor(compoundedQuery, whereArgs);
    }
}

/*
 * Holds one row of the books table as a mutable object and persists its changes. A book is built
 * with defaults, from a cursor row, from package metadata, or as a copy made by serializing
 * another book into a one-row cursor and reading it back. serializeValues writes the fields under
 * the same column names that the cursor constructor reads, so the two must change together. Many
 * getters return "" in place of null. The state-changing methods (convertTo_*, resetCurrentPos,
 * clearLastImage, updateFileLocation) edit fields and then save through BookDbOperation.update.
 * delete branches on content owner and download state, and hands annotations, collections,
 * thumbnails and external-DB removal to their own singletons.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.db.models.DuplicateBook;
import com.draratro.drbd.mobile.reader.librarycode.extdb.ExternalDBTask;
import com.draratro.drbd.mobile.reader.librarycode.extdb.ExternalDBTaskScheduler;
import com.draratro.drbd.mobile.reader.librarycode.reading2.ThumbMeta;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.android.util.ReaderFileSystem;

import util.BitmapUtil;
import app.storage.ContentFileManager;
import app.mtp.FileRemover;
import app.library.ThumbnailCache;
import util.UserPrefsUtil;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Instances are plain field holders with no locking, and setters change only memory. Nothing
 * reaches the database until a method here calls BookDbOperation.update or delete, or a caller
 * passes the book to serializeValues.
 */
public class Book {
    ////////////////////// static Values ////////////////////////////////////////////

    // Use to indicate an unmodified state for a Timestamp
    public static final java.sql.Timestamp zeroTimestamp = new java.sql.Timestamp(0);


    ////////////////////// Column Values ////////////////////////////////////////////

    /*
     The index of this book in the current booklist
     */
    private int index;

    /**
     * In-memory cover bytes. They are neither serialized nor read from a cursor, so copies and
     * reloaded books start without them. getDrawable checks this array first and falls back to the
     * thumbnail table only when it is null or empty.
     */
    private byte[] frontcover;       /* cover image byte array */

    /**
     * Each constructor sets this to 0, and the copy constructor does so through the cursor
     * constructor. No method shown reads it.
     */
    public int flags;

    private String title;

    private String author;

    /**
     * Stored as epoch milliseconds in the "created" column. A null value is written as 0.
     */
    private java.sql.Timestamp createdDate;

    /**
     * zeroTimestamp (epoch 0) marks "unmodified", as tested by isTimestampUnmodified. A null value
     * is also written as 0 by serializeValues.
     */
    private java.sql.Timestamp modifiedDate;

    /**
     * Besides identifying the book, this string drives getPlayloadFormat, which inspects the four
     * characters starting at index 20. getBookid replaces null with "" in the field itself.
     */
    private String bookid;

    /**
     * Opaque reading-position blob. The metadata constructor fills it from usr:readingPosition.
     * convertTo_* and resetCurrentPos clear it to null.
     */
    private byte[] currentPos;

    private int readLevel;

    private String shortDesc;

    /**
     * State strings used in this class are "new" and "normal" (downloaded), "download" (set by
     * convertTo_NotDownloaded) and "hidden". isDownloaded and isHiddenState call equals on it, so
     * it must be non-null when they run.
     */
    private String bookState;

    private String contentUrl;

    private String thumbnailUrl;

    private String webDetail;

    private String webRelated;

    private String webStreaming;

    private byte[] networkPos;

    /**
     * A value starting with "/" is used as an absolute path. Anything else is resolved against
     * storageId by ContentFileManager.resolvePath. An empty value makes isEntitlementHelper true
     * and makes getAbsolutePath return "".
     */
    private String storagePath;

    /**
     * Identifies the storage that a relative storagePath belongs to. delete_file checks this
     * storage is available before touching files.
     */
    private int storageId;

    private String entitlementBookId;

    private String storeId;

    private String purchaseTime;

    private long readingTime;

    private String readingDeviceName;

    /**
     * Read from the "favourite" column by comparing its string form with "1". Any other value
     * gives false.
     */
    private boolean favourite;

    private String markupSynctime;

    /**
     * Read as true for any "purchasedcontent" value except "0". For example, "2" gives true.
     */
    private boolean purchased;

    private String fileSize;

    private String fileLastModified;

    /**
     * True only when the "displaystatus" column reads as the long 1. The metadata constructor sets
     * it true.
     */
    private boolean displayStatus;

    private int userPrefs;

    private String bookType;

    /**
     * Values used here are "content_owner_preload" (default), "content_owner_external" (metadata
     * constructor), "content_owner_entitlement" and "content_owner_unlinked". delete and the
     * convertTo_* methods branch on whether it equals the entitlement value, and that equals call
     * needs it non-null.
     */
    private String contentOwner;

    private String sortTitle;

    private String sortAuthor;

    private String epubVersion;

    /**
     * Built by makeSyncId from the mime type and the id in the metadata. convertTo_BookState and
     * convertTo_NotDownloaded reset it to "".
     */
    private String syncId;

    private String bookFormat;

    private String sonyPublicationNameId;

    private String prismPublicationName;

    private String publisher;

    /**
     * Kept as a string, but getSeriesOrder parses it as a long.
     */
    private String sonyEpisodeSortKey;

    private String titleSorter;

    private String authorSorter;

    private String publicationNameSorter;

    private String language;

    private String genre;

    private String genreSorter;

    private String accrualMethod;

    private String enhancedContent;

    private String distributionPeriodStart;

    private String distributionPeriodEnd;

    private String readingPeriodStart;

    private String readingPeriodEnd;

    /**
     * Newline-separated author list. getAllAuthors falls back to the single author when this is
     * empty, and the array and single-line helpers split or replace on "\n".
     */
    private String allAuthors;

    private String allAuthorsSorter;

    private String allAwards;

    /**
     * Blob for the "last_image_p" column. It is cleared together with lastImagePathL by
     * clearLastImage and resetCurrentPos.
     */
    private byte[] lastImagePathP;

    private byte[] lastImagePathL;

    private byte[] mediaStatus;

    /**
     * Maps to the column spelled "plice_include_tax". The cursor constructor reads it only when
     * that column exists.
     */
    private String priceIncludeTax;

    /**
     * Written as the string "1" or "0". When read back, either "1" or "true" counts as set.
     */
    private boolean completeFlag;

    /** Download progress in percent, carried by the delta books of download updates (opcode 4). */
    public int downloadProgress;

///////////////////////////////////////////////////////////////////////////////
///////////// ADDITIONAL MEMBERS //////////////////////////////////////////////
///////////////////////////////////////////////////////////////////////////////

    private int opcode;

    /**
     * Not persisted by serializeValues or read from a cursor. It is only the fallback that
     * getAllAwards returns when allAwards is empty.
     */
    private String award;

    /**
     * -1 means the book has no row yet. serializeValues leaves out "_id" while it is negative, and
     * addMarkup and updateMarkup stamp annotations with this value.
     */
    private int primaryKey;

///////////////////// Constructor ////////////////////////////////////////////

    // For client installed object
    public Book(String sqlPath, int storage_id)
    {
        // Client-installed book. It starts with no row (key -1), the given storage location and a
        // creation time of now. Unlike Book(), it leaves syncId and bookFormat at their Java
        // default of null, which their getters turn into "".
        opcode = 0;

        flags = 0;

        primaryKey = -1;

        title = null;

        author = null;

        createdDate = null;

        modifiedDate = null;

        bookid = null;

        currentPos = null;

        readLevel = 0;

        bookState = null;

        webRelated = null;

        webStreaming = null;

        networkPos = null;

        this.storagePath = sqlPath;

        this.storageId = storage_id;

        entitlementBookId = null;

        storeId = null;

        purchaseTime = null;

        readingTime = 0;

        readingDeviceName = null;

        favourite = false;

        markupSynctime = null;

        purchased = false;


        // The type is set before the preferences because the default preferences below are looked
        // up per book type.
        bookType = "book";

        // Set the default user preferences
        userPrefs = 149;
        // The value kept is the default UserPrefsUtil returns for type "book". The literal
        // assigned on the line above is replaced here.
        userPrefs = UserPrefsUtil.getDefaultUserPrefs("book");

        // What we have in our database tells us if it is side-loaded or not.
        contentOwner = "content_owner_preload";

        // A new book is stamped with the current wall-clock time, and serializeValues writes it as
        // milliseconds to "created".
        createdDate =
            new java.sql.Timestamp(System.currentTimeMillis());

        // Empty rather than null, so getLogString and serialized rows carry "" for accrual_method.
        accrualMethod = "";
    }

    /**
     * Default book with no row, no storage (id 0, null path) and a creation time of now.
     * getBookForListGrid and getBookWithPrimaryKey start from this and overwrite only the columns
     * they read.
     */
    public Book() {

        opcode = 0;

        flags = 0;

        // -1 keeps "_id" out of serializeValues until a key is assigned.
        primaryKey = -1;

        title = null;

        author = null;

        createdDate = null;

        modifiedDate = null;

        bookid = null;

        currentPos = null;

        readLevel = 0;

        bookState = null;

        webRelated = null;

        webStreaming = null;

        networkPos = null;

        this.storagePath = null;

        // Storage id 0 with a null path. getAbsolutePath returns "" for such a book because the
        // path is empty.
        this.storageId = 0;

        entitlementBookId = null;

        storeId = null;

        syncId = null;

        bookFormat = null;

        purchaseTime = null;

        readingTime = 0;

        readingDeviceName = null;

        favourite = false;

        markupSynctime = null;

        purchased = false;

        // Set the default user preferences
        userPrefs = UserPrefsUtil.getDefaultUserPrefs("book");

        // What we have in our database tells us if it is side-loaded or not.
        contentOwner = "content_owner_preload";

        createdDate =
            new java.sql.Timestamp(System.currentTimeMillis());

        accrualMethod = "";
    }

    /** A copy of the book's stored values (its row), as the books table would give it back. */
    public Book(Book other) {
        // The copy goes through serializeValues and the cursor constructor, so only persisted
        // columns are copied. frontcover, award, index and downloadProgress keep their defaults,
        // and opcode and flags are reset to 0 by the cursor constructor.
        this(rowOf(other));
        // The owner is set from the source field directly. If the cursor constructor's try block
        // stopped before reaching content_owner, the copy would otherwise keep
        // "content_owner_preload".
        this.contentOwner = other.getContent_owner();
    }

    /**
     * Turns a book into a one-row MatrixCursor whose column names are the ContentValues keys. This
     * lets the copy constructor reuse the exact parsing of the cursor constructor.
     */
    private static Cursor rowOf(Book book) {
        ContentValues cv = new ContentValues();
        book.serializeValues(cv);
        // When the book has no key, serializeValues omits "_id". It is added here with the
        // negative key so the cursor constructor's first read finds the column, and the copy keeps
        // -1.
        if (!cv.containsKey("_id")) {
            cv.put("_id", book.getPrimaryKey());
        }
        String[] columns = cv.keySet().toArray(new String[0]);
        Object[] values = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            Object v = cv.get(columns[i]);
            // Booleans become 1 or 0 because the cursor constructor reads favourite with
            // getString().equals("1") and displaystatus with getLong(). A Boolean true would read
            // as "true" there. Example: favourite true becomes 1, reads back as "1", and gives
            // true.
            values[i] = (v instanceof Boolean) ? Integer.valueOf(((Boolean) v) ? 1 : 0) : v;
        }
        // The capacity is 1 because exactly one row is added.
        android.database.MatrixCursor cursor = new android.database.MatrixCursor(columns, 1);
        cursor.addRow(values);
        // The cursor constructor reads the current row without moving, so the cursor must be on
        // its first row before it is returned.
        cursor.moveToFirst();
        return cursor;
    }

    // Builds a book from a row of the books table.
    @SuppressLint("Range")
    public Book(
            Cursor cur
        )
    {
        // package this cursor's values into the data members.

        contentOwner = "content_owner_preload";

        // Reads every column of the cursor's current row by name; the caller positions the cursor.
        // All reads share one try block. If any read fails, the remaining fields keep their
        // defaults and the error is only logged, so a partly filled book is still returned.
        opcode = 0;

        flags = 0;

        try {
            int n = cur.getColumnIndex("_id");
            // getColumnIndex gives -1 for a missing column, so "_id" must be present for the other
            // reads to run.
            primaryKey   = cur.getInt(n);

            //---- Initialize column values from cur
            n = cur.getColumnIndex("title");
            title            = cur.getString(n);

            n = cur.getColumnIndex("author");
            author           = cur.getString(n);

            n = cur.getColumnIndex("created");
            // "created" and "modified" hold epoch milliseconds and are wrapped back into
            // Timestamps. A stored 0 becomes zeroTimestamp's value.
            createdDate = new Timestamp( cur.getLong(n) );

            n = cur.getColumnIndex("modified");
            modifiedDate = new Timestamp( cur.getLong(n) );

            n = cur.getColumnIndex("bookid");
            bookid           = cur.getString(n);

            n = cur.getColumnIndex("currentpos");
            currentPos       = cur.getBlob(n);

            n = cur.getColumnIndex("readlevel");
            readLevel = cur.getInt(n);

            n = cur.getColumnIndex("shortdesc");
            shortDesc        = cur.getString(n);

            n = cur.getColumnIndex("bookstate");
            bookState        = cur.getString(n);

            n = cur.getColumnIndex("contenturl");
            contentUrl       = cur.getString(n);

            n = cur.getColumnIndex("thumbnailurl");
            thumbnailUrl     = cur.getString(n);

            n = cur.getColumnIndex("webdetail");
            webDetail        = cur.getString(n);

            n = cur.getColumnIndex("webrelated");
            webRelated       = cur.getString(n);

            n = cur.getColumnIndex("webstreaming");
            webStreaming     = cur.getString(n);

            n = cur.getColumnIndex("networkpos");
            networkPos       = cur.getBlob(n);

            n = cur.getColumnIndex("extstorage");
            storagePath      = cur.getString(n);

            n = cur.getColumnIndex("storage_id");
            storageId = cur.getInt(n);

            n = cur.getColumnIndex("entitlementbookid");
            entitlementBookId = cur.getString(n);

            n = cur.getColumnIndex("store_id");
            storeId = cur.getString(n);

            n = cur.getColumnIndex("purchasetime");
            purchaseTime     = cur.getString(n);

            n = cur.getColumnIndex("readingtime");
            readingTime = cur.getLong(n);

            n = cur.getColumnIndex("readingdevicename");
            readingDeviceName= cur.getString(n);

            n = cur.getColumnIndex("favourite");
            // The value must be non-null for equals to run. Only the string "1" makes the book a
            // favourite.
            favourite  = cur.getString(n).equals("1");

            n = cur.getColumnIndex("markup_synctime");
            markupSynctime   = cur.getString(n);

            n = cur.getColumnIndex("purchasedcontent");
            // Everything except "0" counts as purchased. The value must also be non-null here.
            purchased  = ! cur.getString(n).equals("0");

            n = cur.getColumnIndex("filesize");
            fileSize         = cur.getString(n);

            n = cur.getColumnIndex("filelastmodified");
            fileLastModified = cur.getString(n);

            n = cur.getColumnIndex("displaystatus");
            // A long of 1 means shown; 0 or any other number means not shown.
            displayStatus    = (cur.getLong(n) == 1L);  // long==1 means true

            n = cur.getColumnIndex("user_prefs");
            // The stored preference value is taken as is, without the merge that setNewUserPrefs
            // applies.
            userPrefs        = cur.getInt(n);

            n = cur.getColumnIndex("book_type");
            bookType         = cur.getString(n);

            n = cur.getColumnIndex("content_owner");
            contentOwner    = cur.getString(n);

            n = cur.getColumnIndex("sort_title");
            sortTitle        = cur.getString(n);

            n = cur.getColumnIndex("sort_author");
            sortAuthor       = cur.getString(n);

            n = cur.getColumnIndex("epubversion");
            epubVersion      = cur.getString(n);

            n = cur.getColumnIndex("sync_id");
            syncId           = cur.getString(n);

            n = cur.getColumnIndex("format");
            bookFormat           = cur.getString(n);

            n = cur.getColumnIndex("sonypublicationNameID");
            sonyPublicationNameId = cur.getString(n);

            n = cur.getColumnIndex("prismpublicationName");
            prismPublicationName  = cur.getString(n);

            n = cur.getColumnIndex("publisher");
            publisher = cur.getString(n);

            n = cur.getColumnIndex("sony_episodeSortKey");
            sonyEpisodeSortKey = cur.getString(n);

            n = cur.getColumnIndex("title_sorter");
            titleSorter = cur.getString(n);

            n = cur.getColumnIndex("author_sorter");
            authorSorter = cur.getString(n);

            n = cur.getColumnIndex("publication_sorter");
            publicationNameSorter = cur.getString(n);

            n = cur.getColumnIndex("language");
            language  = cur.getString(n);

            n = cur.getColumnIndex("genre");
            genre = cur.getString(n);

            n = cur.getColumnIndex("genre_sorter");
            genreSorter = cur.getString(n);

            n = cur.getColumnIndex("accrual_method");
            accrualMethod = cur.getString(n);

            n = cur.getColumnIndex("enhanced_content");
            enhancedContent = cur.getString(n);

            n = cur.getColumnIndex("distributionperiod_start");
            distributionPeriodStart = cur.getString(n);

            n = cur.getColumnIndex("distributionperiod_end");
            distributionPeriodEnd = cur.getString(n);

            n = cur.getColumnIndex("readingperiod_start");
            readingPeriodStart = cur.getString(n);

            n = cur.getColumnIndex("readingperiod_end");
            readingPeriodEnd = cur.getString(n);

            n = cur.getColumnIndex("authors_all");
            allAuthors = cur.getString(n);

            n = cur.getColumnIndex("authors_all_sorter");
            allAuthorsSorter = cur.getString(n);

            n = cur.getColumnIndex("awards_all");
            allAwards = cur.getString(n);

            n = cur.getColumnIndex("last_image_p");
            lastImagePathP = cur.getBlob(n);

            n = cur.getColumnIndex("last_image_l");
            lastImagePathL = cur.getBlob(n);

            n = cur.getColumnIndex("media_status");
            mediaStatus = cur.getBlob(n);

            // This column is optional. Checking the index keeps a cursor without it from reaching
            // the catch block, and the field then stays null, which getPriceIncludeTax reports as
            // "".
            n = cur.getColumnIndex("plice_include_tax");
            if (n >= 0) {
                priceIncludeTax = cur.getString(n);
            }

            n = cur.getColumnIndex("complete_flag");
            if (n >= 0) {
                // "1" (as written by serializeValues) or "true" means complete. Any other value,
                // including null, leaves the flag false.
                completeFlag = "1".equals(cur.getString(n)) || "true".equals(cur.getString(n));
            }
        }
        catch(Exception e) {

            // The failure is logged and not rethrown, so callers get a book whose fields after the
            // failing column are unset.
            LogAdapter.error("Book","Book object constructor!", e);

        }
    }


    /**
     * Builds an external book from package metadata. The given mime type is the fallback format
     * and also chooses the sync id prefix in makeSyncId. Fields are cleared first so a null meta
     * still yields a usable book with external ownership, although createdDate then stays null and
     * userPrefs stays 0.
     */
    public Book(ThumbMeta.Metadata meta, String mimeType, String transformerLocation)
    {
        opcode = 0;
        flags = 0;
        primaryKey = -1;
        title = null;
        author = null;
        bookid = null;
        currentPos = null;
        readLevel = 0;
        bookState = null;
        contentUrl = null;
        thumbnailUrl = null;
        webDetail = null;
        webRelated = null;
        webStreaming = null;
        networkPos = null;
        storagePath = null;
        storageId = 0;
        entitlementBookId = null;
        storeId = null;
        syncId = null;
        bookFormat = null;
        purchaseTime = null;
        readingTime = 0;
        readingDeviceName = null;
        favourite = false;
        markupSynctime = null;
        purchased = false;
        displayStatus = true;
        userPrefs = 0;
        bookType = "book";
        contentOwner = "content_owner_external";
        accrualMethod = "";
        distributionPeriodStart = null;
        distributionPeriodEnd = null;
        readingPeriodStart = null;
        readingPeriodEnd = null;
        allAwards = null;

        // Without metadata the book keeps only the defaults above. The default preferences and the
        // epub version assigned below are skipped.
        if(meta == null) {
            return;
        }

        LogAdapter.verbose("Book ", "meta: " + meta.toString());

        // Extract the information we'll need from the metadata.  This
        // generally follows the order of the columns in "books"
        // table.

        // title, titleSorter
        title = meta.getElementAtIndex("dc:title", 0);
        // The title's file-as attribute is taken as the title sorter only when a title exists.
        // Otherwise titleSorter stays null and reads as "".
        if(! TextUtils.isEmpty(title)) {
            titleSorter = meta.getElementAttributeAtIndex("dc:title", 0, "file-as");
        }

        // author, authorSorter, allAuthors, allAuthorsSorter
        LinkedHashSet<String> authorsSet = new LinkedHashSet<String>();
        // The two collections stay aligned. The set drops repeated names in insertion order, and a
        // sorter is added only when its name was new, so index i of both refers to the same
        // author. Example: creators A(file-as "a"), B(no attribute), A(file-as "x") give authors
        // [A, B] and sorters ["a", ""].
        ArrayList<String> authorsSorterList = new ArrayList<String>();

        // There can be zero authors.
        int nAuthors = meta.getElementCount("dc:creator");
        // With no dc:creator elements, one empty entry is added so that iterator().next() and
        // get(0) below always have an element.
        if (nAuthors < 1)
        {
            authorsSet.add("");
            authorsSorterList.add("");

        }
        else
        {
            for (int i = 0; i < nAuthors; i++)
            {
                String authorXSB = meta.getElementAtIndex("dc:creator", i);
                String authorSorter = meta.getElementAttributeAtIndex("dc:creator", i, "file-as");

                // do not add duplicated author names.
                if(authorXSB == null)
                {
                    // A missing name becomes "", so several nameless creators collapse into one ""
                    // entry and keep only the first one's sorter.
                    authorXSB="";
                }

                if (authorsSet.add(authorXSB))
                {
                    if (authorSorter == null)
                    {
                        authorSorter="";
                    }
                    authorsSorterList.add(authorSorter);
                }
            }

        }

        // The primary author and its sorter are the first distinct creator.
        author = authorsSet.iterator().next();
        authorSorter = authorsSorterList.get(0);

        // Joining with "\n" produces the format that getAllAuthorsInArray splits and
        // getAllAuthorsInSingleLine rewrites. Example: [A, B] becomes "A\nB".
        allAuthors = TextUtils.join("\n", authorsSet);
        allAuthorsSorter = TextUtils.join("\n", authorsSorterList);


        /*
         * bookFormat: taken from dc:format, falling back to the given
         * mime type when the metadata has none.
         */
        bookFormat = meta.getElementAtIndex("dc:format", 0);
        // A null or empty dc:format falls back to the caller's mime type.
        if ((bookFormat == null) || (bookFormat.isEmpty()))
        {
            bookFormat = mimeType;
        }
        LogAdapter.debug("Book", "Book format " + bookFormat);




        // currentPos: reading position from the metadata, if any
        String usrReadingPosition = meta.getElementAtIndex("usr:readingPosition", 0);
        if (usrReadingPosition != null) 
        {
            // String.getBytes() encodes with the platform default charset.
            currentPos = usrReadingPosition.getBytes();
        }



        // userPrefs
        userPrefs = UserPrefsUtil.getDefaultUserPrefs("book");

        // epubVersion, set 2.0 by default
        epubVersion = meta.getElementAtIndex("epub:version", 0);
        // A missing or empty epub:version is stored as "2.0".
        if (TextUtils.isEmpty(epubVersion))      // default value == 2.0 ;
        {
            epubVersion = "2.0";
        }
        LogAdapter.debug("Book", " this.epub_version : " + epubVersion);




        // Set the booktype according to the data type.
        String dataType = meta.getElementAtIndex("sony:datatype", 0);
        // Both spellings of the key are tried, lower-case first.
        if (dataType == null) {
            // This key can be spelled "dataType" as well as "datatype".
            dataType = meta.getElementAtIndex("sony:dataType", 0);
        }

        if (dataType != null) {

            // Matching ignores case, so "Manga" and "MANGA" both set "manga". An unrecognised type
            // leaves bookType as "book".
            if("magazine".equalsIgnoreCase(dataType)) {
                bookType = "magazine";

            } else if ("comic".equalsIgnoreCase(dataType)) {
                bookType = "comic";

            } else if ("manga".equalsIgnoreCase(dataType)) {
                bookType = "manga";

            } else if ("jbook".equalsIgnoreCase(dataType)) {
                bookType = "jbook";

            }  // else do nothing (bookType will be unchanged as 'book').
        }
        

        // shortDesc
        shortDesc = meta.getElementAtIndex("dc:description", 0);
        LogAdapter.debug("Book", " this.short_desc : " + shortDesc);

        // sonyPublicationNameId
        sonyPublicationNameId = meta.getElementAtIndex("sony:publicationNameID", 0);
        LogAdapter.debug("Book", " this.sonyPublicationNameId : " + sonyPublicationNameId);


        // prismPublicationName, nameSorter
        prismPublicationName = meta.getElementAtIndex("prism:publicationName", 0);
        if(! TextUtils.isEmpty(prismPublicationName)) {
            publicationNameSorter = meta.getElementAttributeAtIndex("prism:publicationName", 0, "file-as");
        }
        LogAdapter.debug("Book", " this.prismPublicationName : " + prismPublicationName);


        // publisher;
        publisher = meta.getElementAtIndex("dc:publisher", 0);
        if (TextUtils.isEmpty(publisher))
        {
            // An empty publisher is stored as the literal "...", so getPublisher never returns ""
            // for metadata-built books.
            publisher = "...";
        }
        LogAdapter.debug("Book", " this.publisher : " + publisher);



        // sonyEpisodeSortKey;
        sonyEpisodeSortKey = meta.getElementAtIndex("sony:episodeSortKey", 0);
        LogAdapter.debug("Book", " this.sonyEpisodeSortKey : " + sonyEpisodeSortKey);

        // language
        language = meta.getElementAtIndex("dc:language", 0);
        LogAdapter.debug("Book", " this.language : " + language);

        // genre
        genre = meta.getElementAtIndex("dc:subject", 0);
        LogAdapter.debug("Book", " this.genre: " + genre);


        /*
         * Generate the synchronization id from the sonyBookId.
         */
        String sonyBookId = meta.getElementAtIndex("sony:ebookID", 0);
        LogAdapter.info("Book", "new: sonyBookId: " + sonyBookId);
        // bookid holds the metadata's ebook id as is. It may be null here, which getBookid later
        // turns into "".
        setBookid(sonyBookId);

        // An empty or missing id gives an empty sync id. Otherwise the prefix depends on the mime
        // type (see makeSyncId).
        String syncBookId = makeSyncId(mimeType, sonyBookId);
        LogAdapter.info("Book", "new: mimeType: " + mimeType + ", sonyBookId: " + sonyBookId + ", syncId: " + syncBookId);
        setSyncBookId(syncBookId);
    }


    ///////////////////////////////////////////////////////////////////////////////

    public void serializeValues(ContentValues cv)
    {
        // _id is written only once the book has a key (0 or more), so a new book's values carry no
        // "_id".
        if (primaryKey >= 0) {
            cv.put("_id", primaryKey);
        }

        cv.put("title",               getTitle());
        cv.put("author",              getAuthor());
        // A null created date is written as 0, and a null modified date as zeroTimestamp's time,
        // which is also 0.
        cv.put("created",        createdDate==null? 0: createdDate.getTime());
        cv.put("modified",       modifiedDate==null?zeroTimestamp.getTime():modifiedDate.getTime());
        // Getters that map null to "" make these columns hold "" rather than NULL. Those that
        // return the raw field (state, epub version, periods, sort keys, blobs) can write NULL.
        cv.put("bookid",             getBookid());
        cv.put("currentpos",         getCurrent_pos());
        cv.put("readlevel",          getRead_level());
        cv.put("shortdesc",          getShort_desc());
        cv.put("bookstate",          getBook_state());
        cv.put("contenturl",         getContent_url());
        cv.put("thumbnailurl",       getThumbnail_url());
        cv.put("webdetail",          getWeb_detail());
        cv.put("webrelated",         getWeb_related());
        cv.put("webstreaming",       getWeb_streaming());
        cv.put("networkpos",         getNetwork_pos());

        cv.put("extstorage",         getStorage_path());
        cv.put("storage_id",          getStorage_id());

        cv.put("entitlementbookid", getEntitlement_book_id());
        cv.put("store_id",            getStoreId());
        cv.put("purchasetime",       getPurchase_time());
        cv.put("readingtime",        getReading_time());
        cv.put("readingdevicename",  getReading_deviceName());
        // Booleans go in as Boolean objects. The cursor constructor reads favourite back by string
        // against "1", purchasedcontent against "0", and displaystatus as a long.
        cv.put("favourite",           isIs_favourite());
        cv.put("markup_synctime",     getMarkup_Synctime());
        cv.put("purchasedcontent",   isIs_purchased());
        cv.put("filesize",            getFile_size());
        cv.put("filelastmodified",   getFile_lastModified());
        cv.put("displaystatus",      getDisplayStatus());
        cv.put("user_prefs",          getUserPrefs());
        cv.put("book_type",           getBookType());
        cv.put("content_owner",       getContent_owner());
        cv.put("sort_title",          getSortTitle());
        cv.put("sort_author",         getSortAuthor());

        // Sync id and epub version are written in the reverse of their reading order; only the
        // column names matter here.
        cv.put("sync_id",          getSyncBookId());
        cv.put("epubversion",        getEpub_version());

        cv.put("format",          getBookFormat());
        cv.put("sonypublicationNameID",      getSonyPublicationNameId());
        cv.put("prismpublicationName",        getPrismPublicationName());
        cv.put("publisher",              getPublisher());
        cv.put("sony_episodeSortKey",               getSonyEpisodeSortKey());
        cv.put("title_sorter",           getTitleSorter());
        cv.put("author_sorter",           getAuthorSorter());
        cv.put("publication_sorter",           getPublicationNameSorter());
        cv.put("language",              getLanguage());
        cv.put("genre",              getGenre());
        cv.put("genre_sorter",              getGenreSorter());
        cv.put("accrual_method",              getAccrual_method());
        cv.put("enhanced_content", getEnhancedContent());

        cv.put("distributionperiod_start", getDistributionPeriod_start());
        cv.put("distributionperiod_end", getDistributionPeriod_end());
        cv.put("readingperiod_start", getReadingPeriod_start());
        cv.put("readingperiod_end", getReadingPeriod_end());
        cv.put("authors_all", getAllAuthors());
        cv.put("authors_all_sorter", getAllAuthorsSorter());
        // Only allAwards is persisted; the separate award fallback field never reaches the row.
        cv.put("awards_all", getAllAwards());

        // The blob columns are written as raw byte arrays or null.
        cv.put("last_image_p", getLastImagePath_p());
        cv.put("last_image_l", getLastImagePath_l());
        cv.put("media_status", getMediaStatus());
        cv.put("plice_include_tax", getPriceIncludeTax());
        // The complete flag is written as the string "1" or "0", which the cursor constructor
        // accepts along with "true".
        cv.put("complete_flag", completeFlag ? "1" : "0");

    }

    ///////////////////////////////////////////////////////////////////////////////


    public void debugDump(String loggerTag)
    {
        // Same dump with no bracketed comment line.
        debugDump(loggerTag, "");
    }

    ///////////////////////////////////////////////////////////////////////////////

    public void debugDumpAll(String loggerTag)
    {
        // Same full dump with no bracketed comment line.
        debugDumpAll(loggerTag, "");
    }

    ///////////////////////////////////////////////////////////////////////////////

    public void debugDump(String loggerTag, String comment)
    {
        logVerbose(loggerTag,    "-----------------------------------------------------");
        // The comment line is printed only when non-empty, and the comment must be non-null for
        // equals to run.
        if (!comment.equals("")) logVerbose(loggerTag, "["+comment+"]");
        logVerbose(loggerTag, "PrimaryKey             : " + getPrimaryKey());
        logVerbose(loggerTag, "Title                  : " + getTitle());
        logVerbose(loggerTag, "Author                 : " + getAuthor());
        logVerbose(loggerTag, "State                  : " + getBook_state());
        logVerbose(loggerTag, "BookType               : " + getBookType());
        logVerbose(loggerTag, "ContentOwner           : " + getContent_owner());
        logVerbose(loggerTag, "StorageId              : " + storageId);
        logVerbose(loggerTag, "Storage_path           : " + getStorage_path());
    }

    ///////////////////////////////////////////////////////////////////////////////

    public void debugDumpAll(String loggerTag, String comment)
    {
        // Logs nearly every field through the getters, so null strings that those getters map to
        // "" show up empty rather than as "null".
        logVerbose(loggerTag,    "-----------------------------------------------------");
        if (!comment.equals("")) logVerbose(loggerTag, "["+comment+"]");
        logVerbose(loggerTag, "Language               : " + getLanguage());
        logVerbose(loggerTag, "Title                  : " + getTitle());
        logVerbose(loggerTag, "TitleSorter            : " + getTitleSorter());
        logVerbose(loggerTag, "AuthorSorter           : " + getAuthorSorter());
        logVerbose(loggerTag, "PublicationNameSorter  : "+ getPublicationNameSorter());
        logVerbose(loggerTag, "SonyEpisodeSortKey     : " + getSonyEpisodeSortKey());
        logVerbose(loggerTag, "Publisher              : " + getPublisher());
        logVerbose(loggerTag, "SonyPublicationNameId  : " + getSonyPublicationNameId());
        logVerbose(loggerTag, "PrismPublicationName   : " + getPrismPublicationName());
        logVerbose(loggerTag, "SyncBookId             : " + getSyncBookId());
        logVerbose(loggerTag, "BookFormat             : " + getBookFormat());
        logVerbose(loggerTag, "Markup                 : " + getMarkup_Synctime());
        logVerbose(loggerTag, "PrimaryKey             : " + getPrimaryKey());
        logVerbose(loggerTag, "Author                 : " + getAuthor());
        logVerbose(loggerTag, "AllAuthors             : " + getAllAuthors());
        logVerbose(loggerTag, "AllAuthorsInSingleLine : "+ getAllAuthorsInSingleLine());
        logVerbose(loggerTag, "AllAuthorsSorter       : " + getAllAuthorsSorter());
        logVerbose(loggerTag, "Genre                  : " + getGenre());
        logVerbose(loggerTag, "GenreSorter            : " + getGenreSorter());
        logVerbose(loggerTag, "Createddate            : " + getCreateddate());
        logVerbose(loggerTag, "Modifieddate           : " + getModifieddate());
        logVerbose(loggerTag, "Bookid                 : " + getBookid());
        logVerbose(loggerTag, "Read                   : " + getRead_level());
        logVerbose(loggerTag, "Book                   : " + getBook_state());
        logVerbose(loggerTag, "Content                : " + getContent_url());
        logVerbose(loggerTag, "Thumbnail              : " + getThumbnail_url());
        logVerbose(loggerTag, "Web detail             : " + getWeb_detail());
        logVerbose(loggerTag, "Web related            : " + getWeb_related());
        logVerbose(loggerTag, "Web steaming           : " + getWeb_streaming());
        logVerbose(loggerTag, "Storage                : " + getStorage_path());
        logVerbose(loggerTag, "Entitlement            : " + getEntitlement_book_id());
        logVerbose(loggerTag, "StoreId                : " + getStoreId());
        logVerbose(loggerTag, "Purchase               : " + getPurchase_time());
        logVerbose(loggerTag, "Reading                : " + getReading_time());
        logVerbose(loggerTag, "Reading device name    : " + getReading_deviceName());
        logVerbose(loggerTag, "File                   : " + getFile_size());
        logVerbose(loggerTag, "File lastModified      : " + getFile_lastModified());
        logVerbose(loggerTag, "Display status         : " + getDisplayStatus());
        logVerbose(loggerTag, "UserPrefs              : " + getUserPrefs());
        logVerbose(loggerTag, "BookType               : " + getBookType());
        logVerbose(loggerTag, "Accrual                : " + getAccrual_method());
        logVerbose(loggerTag, "EnhancedContent        : " + getEnhancedContent());
        logVerbose(loggerTag, "Distribution period start : " + getDistributionPeriod_start());
        logVerbose(loggerTag, "Distribution period end   : " + getDistributionPeriod_end());
        logVerbose(loggerTag, "Reading period start   : " + getReadingPeriod_start());
        logVerbose(loggerTag, "Reading period end     : " + getReadingPeriod_end());
        logVerbose(loggerTag, "Epub                   : " + getEpub_version());
        logVerbose(loggerTag, "Content                : " + getContent_owner());
        logVerbose(loggerTag, "Opcode                 : " + getOpcode());
        logVerbose(loggerTag, "SortAuthor             : " + getSortAuthor());
        logVerbose(loggerTag, "SortTitle              : " + getSortTitle());
        logVerbose(loggerTag, "AllAwards              : " + getAllAwards());
        logVerbose(loggerTag, "Index                  : " + getIndex());
    }

    ///////////////////////////////////////////////////////////////////////////////



    public String getAbsolutePath(Context c) {

        // Returns "" when there is no storage path. An absolute path such as "/x/book.epub" is
        // returned unchanged; a relative one is resolved by ContentFileManager against storageId.
        String s = "";
        if(! TextUtils.isEmpty(storagePath) ) {
            if(storagePath.startsWith("/")) {
                // An absolute storage path is used as it is.

                s = storagePath;

            } else {
                // A relative storage path is resolved against its storage.

                s = ContentFileManager.resolvePath(getStorage_path(), storageId, c);

            }
        }
        return s;
    }

    public String getAccrual_method() {
        return accrualMethod;
    }

    public String[] getAllAuthorsInArray()
    {
        // Splits the newline list. With no authors at all this gives a one-element array holding
        // "", because "".split("\n") returns [""].
        return getAllAuthors().split("\n");
    }

    public String getAllAuthorsInSingleLine()
    {
        // Example: "A\nB" becomes "A, B".
        return getAllAuthors(", ");
    }

    public String getAllAuthorsSorter() {
        // When no multi-author sorter is stored, the single author's sorter is returned, which is
        // never null.
        if (TextUtils.isEmpty(allAuthorsSorter)) {
            return getAuthorSorter();
        } else {
            return allAuthorsSorter;
        }
    }

    public String[] getAllAuthorsSorterInArray()
    {
        return getAllAuthorsSorter().split("\n");
    }

    public String getAllAwardsInSingleLine()
    {
        return getAllAwards(", ");
    }

    public String getAllAuthors() {
        // Falls back to the single author, which getAuthor turns into "" when null.
        if (TextUtils.isEmpty(allAuthors)) {
            return getAuthor();
        } else {
            return allAuthors;
        }
    }

    public String getAllAwards() {
        // Falls back to the in-memory award field, which is never persisted.
        if (TextUtils.isEmpty(allAwards)) {
            return getAward();
        } else {
            return allAwards;
        }
    }

    public String getAuthor() {
        return (author == null) ? "" : author;
    }

    public String getAuthorSorter() {
        return (authorSorter == null) ? "" : authorSorter;
    }

    public String getAward() {
        return (award == null) ? "" : award;
    }

    public String getBookFormat() {
        return (bookFormat == null) ? "" : bookFormat;
    }

    public String getBookType() {
        return bookType;
    }

    public String getBook_state() {
        return bookState;
    }

    public String getBookid() {
        // The "" replacement is written back into the field. After the first call bookid is
        // non-null, so getPlayloadFormat then sees "" and reports Unknown.
        return (bookid == null) ? (bookid = "") : bookid;
    }

    public String getContent_owner() {
        return contentOwner;
    }

    public String getContent_url() {
        return (contentUrl == null) ? "" : contentUrl;
    }

    public java.sql.Timestamp getCreateddate() {
        return createdDate;
    }

    public byte[] getCurrent_pos() {
        return currentPos;
    }

    public boolean getDisplayStatus() {
        return displayStatus;
    }

    public String getDistributionPeriod_end() {
        return distributionPeriodEnd;
    }

    public String getDistributionPeriod_start() {
        return distributionPeriodStart;
    }

    public ArrayList<DuplicateBook> getDuplicateBooks() {
        // Duplicates are looked up by the book id, so a book with an empty id queries with "".
        return BookDbOperation.getInstance().getDuplicateBooksBySonyid(getBookid());
    }

    public String getEnhancedContent() {
        return (enhancedContent == null) ? "" : enhancedContent;
    }

    public String getEntitlement_book_id() {
        return (entitlementBookId == null) ? "" : entitlementBookId;
    }

    public String getEpub_version() {
        return epubVersion;
    }

    public String getFile_lastModified() {
        return fileLastModified;
    }

    public String getFile_size() {
        return (fileSize == null) ? "" : fileSize;
    }

    public byte[] getFrontcover() {
        return frontcover;
    }

    public String getGenre() {
        return (genre == null) ? "" : genre;
    }

    public String getGenreSorter() {
        return (genreSorter == null) ? "" : genreSorter;
    }

    public int getIndex() {
        return index;
    }

    public String getLanguage() {
        return (language == null) ? "" : language;
    }

    public byte[] getLastImagePath_l() {
        return lastImagePathL;
    }

    public byte[] getLastImagePath_p() {
        return lastImagePathP;
    }

    public String getLogString() {
        return "(BOOK: " + getPrimaryKey() + ", " + getBookid() + ", "
            + getTitle() + ", " + getAuthor() + ", "
            + getAccrual_method() + ")";
    }

    public String getMarkup_Synctime() {
        return (markupSynctime == null) ? "" : markupSynctime;
    }

    public byte[] getMediaStatus() {
        return mediaStatus;
    }

    public java.sql.Timestamp getModifieddate() {
        return modifiedDate;
    }

    public byte[] getNetwork_pos() {
        return networkPos;
    }

    public int getOpcode() {
        return opcode;
    }

    // Which encoding of the book payload is this?
    enum PayloadFormat {
        Epub,
        Xmdf,
        Dotbook,
        Unknown
    };

    /**
     * Needs a bookid of at least 26 characters and reads the four characters starting at index 20.
     * "9002" gives Epub, "9000" Xmdf, "9001" Dotbook, and anything else or a shorter id gives
     * Unknown.
     */
    public Book.PayloadFormat getPlayloadFormat() {
        if (bookid == null || bookid.length() < 26) {
            return PayloadFormat.Unknown;
        } else if (bookid.startsWith("9002", 20)) {
            return PayloadFormat.Epub;
        } else if (bookid.startsWith("9000", 20)) {
            return PayloadFormat.Xmdf;
        } else if (bookid.startsWith("9001", 20)) {
            return PayloadFormat.Dotbook;
        } else {
            return PayloadFormat.Unknown;
        }
    }

    public int getPrimaryKey() {
        return primaryKey;
    }


    public String getPrismPublicationName() {
        return (prismPublicationName == null) ? "" : prismPublicationName;
    }

    public String getPublicationNameSorter() {
        return (publicationNameSorter == null) ? "" : publicationNameSorter;
    }

    public String getPublisher() {
        return (publisher == null) ? "" : publisher;
    }

    public String getPurchase_time() {
        return (purchaseTime == null) ? "" : purchaseTime;
    }

    public int getRead_level() {
        return readLevel;
    }

    public String getReadingPeriod_end() {
        return readingPeriodEnd;
    }

    public String getReadingPeriod_start() {
        return readingPeriodStart;
    }

    public String getReading_deviceName() {
        return readingDeviceName;
    }

    public long getReading_time() {
        return readingTime;
    }

    public String getShort_desc() {
        return (shortDesc == null) ? "" : shortDesc;
    }



    public String getSonyEpisodeSortKey() {
        return (sonyEpisodeSortKey == null) ? "" : sonyEpisodeSortKey;
    }

    public String getSonyPublicationNameId() {
        return (sonyPublicationNameId == null) ? "" : sonyPublicationNameId;
    }

    public String getSortAuthor() {
        return sortAuthor;
    }

    public String getSortTitle() {
        return sortTitle;
    }

    public int getStorage_id() {
        return storageId;
    }

    public String getStorage_path() {
        return (storagePath == null) ? "" : storagePath;
    }

    public String getStoreId() {
        return (storeId == null) ? "" : storeId;
    }

    public String getSyncBookId() {
        return (syncId == null) ? "" : syncId;
    }

    public String getThumbnail_url() {
        return (thumbnailUrl == null) ? "" : thumbnailUrl;
    }

    public String getTitle() {
        return (title == null) ? "" : title;
    }

    public String getTitleSorter() {
        return (titleSorter == null) ? "" : titleSorter;
    }

    public int getUserPrefs() {
        return userPrefs;
    }

    public String getWeb_detail() {
        return (webDetail == null) ? "" : webDetail;
    }

    public String getWeb_related() {
        return (webRelated == null) ? "" : webRelated;
    }

    public String getWeb_streaming() {
        return (webStreaming == null) ? "" : webStreaming;
    }

    public Boolean hasLegacyFormatPayload() {
        final PayloadFormat fmt = this.getPlayloadFormat();
        // Legacy means Xmdf or Dotbook. Epub and Unknown both give false.
        return ((fmt == PayloadFormat.Xmdf) || (fmt == PayloadFormat.Dotbook));
    }

    public boolean isContentOwner_Entitlement() {
        // The content owner must be non-null here because equals is called on it.
        return (getContent_owner().equals("content_owner_entitlement"));
    }

    public boolean isContentOwner_NotEntitlement() {
        return (!isContentOwner_Entitlement());
    }

    public boolean isContentOwner_Unlinked() {
        return (getContent_owner().equals("content_owner_unlinked"));
    }

    public boolean isDownloaded() {
        // Only "new" and "normal" count as downloaded, so "download" and "hidden" are not
        // downloaded.
        return (getBook_state().equals("new") ||getBook_state().equals("normal"));
    }

    public boolean isEntitlementHelper() {
        // True for a null or empty storage path, since getStorage_path maps null to "". The
        // convertTo_* methods make it true by clearing the path.
        return TextUtils.isEmpty(getStorage_path());
    }

    public boolean isHiddenState() {
        return (getBook_state().equals("hidden"));
    }

    public boolean isIs_favourite() {
        return favourite;
    }

    public boolean isIs_purchased() {
         return purchased;
    }

    public boolean isNotDownloaded() {
        return !isDownloaded();
    }

    public void setAccrual_method(String value) {
        accrualMethod = value;
    }

    public void setAllAuthors(String allAuthors) {
        this.allAuthors = allAuthors;
    }

    public void setAllAuthorsSorter(String allAuthorsSorter) {
        this.allAuthorsSorter = allAuthorsSorter;
    }

    public void setAllAwards(String allAwards) {
        this.allAwards = allAwards;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setAuthorSorter(String sort) {
        this.authorSorter = sort;
    }

    public void setAward(String award) {
        this.award = award;
    }

    public void setBookFormat(String value) {
        bookFormat = value;
    }

    public void setBookType(String value) {
        bookType = value;
    }

    public void setBook_state(String value) {
        // Logs the old and new state before changing it, which helps trace state transitions.
        LogAdapter.verbose("Book","setBook_state() book.title: " + this.title +
            " cur_state: " + this.bookState +
            " new_state: " + value);
        this.bookState = value;
    }

    public void setBookid(String sonyBookId) {
        bookid = sonyBookId;
    }

    public void setContent_owner(String value) {
        contentOwner = value;
    }

    public void setContent_url(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public void setCreateddate(Timestamp value) {
        createdDate = value;
    }

    public void setCurrent_pos(byte[] currentPos) {
        this.currentPos = currentPos;
    }

    public void setDisplayStatus(boolean displayStatus) {
        this.displayStatus = displayStatus;
    }

    public void setDistributionPeriod_end(String value) {
        distributionPeriodEnd = value;
    }

    public void setDistributionPeriod_start(String value) {
        distributionPeriodStart = value;
    }

    public void setEnhancedContent(String enhancedContent) {
        this.enhancedContent = enhancedContent;
    }

    public void setEntitlement_book_id(String value) {
        entitlementBookId = value;
    }

    public void setEpub_version(String value) {
        epubVersion = value;
    }

    public void setFile_lastModified(String value) {
        fileLastModified = value;
    }

    public void setFile_size(String value) {
        fileSize = value;
    }

    public void setFrontcover(byte[] frontcover) {
        this.frontcover = frontcover;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public void setGenreSorter(String genreSorter) {
        this.genreSorter = genreSorter;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setIs_favourite(boolean value) {
        favourite = value;
    }

    public void setIs_purchased(boolean value) {
        purchased = value;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setLastImagePath_l(byte[] lastImagePath_l) { this.lastImagePathL = lastImagePath_l;}

    public void setLastImagePath_p(byte[] lastImagePath_p) { this.lastImagePathP = lastImagePath_p;}

    public void setMarkup_Synctime(String value) {
        markupSynctime = value;
    }

    public String getPriceIncludeTax() {
        return priceIncludeTax == null ? "" : priceIncludeTax;
    }

    public void setPriceIncludeTax(String priceIncludeTax) {
        this.priceIncludeTax = priceIncludeTax;
    }

    public boolean getCompleteFlag() {
        return completeFlag;
    }

    public void setCompleteFlag(boolean completeFlag) {
        this.completeFlag = completeFlag;
    }

    public void setMediaStatus(byte[] mediaStatus) {
        this.mediaStatus = mediaStatus;
    }

    public void setModifieddate(java.sql.Timestamp value) {
        modifiedDate = value;
    }

    public void setNetwork_pos(byte[] networkPos) {
        this.networkPos = networkPos;
    }

    public void setNewUserPrefs(int value) {
        // The merged value comes from UserPrefsUtil, which is given both the new value and this
        // book.
        userPrefs = UserPrefsUtil.mergeUserPrefs(value, this);
    }

    public void setOpcode(int opcode) {
        this.opcode = opcode;
    }

    public void setPrimaryKey(int primaryKey) {
        this.primaryKey = primaryKey;
    }

    public void setPrismPublicationName(String prismPublicationName) {
        this.prismPublicationName = prismPublicationName;
    }

    public void setPublicationNameSorter(String publicationNameSorter) {
        this.publicationNameSorter = publicationNameSorter;
    }

    public void setPublisher(String value) {
        publisher = value;
    }

    public void setPurchase_time(String value) {
        purchaseTime = value;
    }

    public void setRead_level(int readLevel) {
        this.readLevel = readLevel;
    }

    public void setReadingPeriod_end(String value) {
        readingPeriodEnd = value;
    }



    public void setReadingPeriod_start(String value) {
        readingPeriodStart = value;
    }

    public void setReading_deviceName(String readingDeviceName) {
        this.readingDeviceName = readingDeviceName;
    }

    public void setReading_time(long readingTime) {
        this.readingTime = readingTime;
    }

    public void setShort_desc(String shortDesc) {
        this.shortDesc = shortDesc;
    }

    public void setSonyEpisodeSortKey(String value) {
        sonyEpisodeSortKey = value;
    }

    public void setSonyPublicationNameId(String sonyPublicationNameId) {
        this.sonyPublicationNameId = sonyPublicationNameId;
    }

    public void setSortAuthor(String sortAuthor) {
        this.sortAuthor = sortAuthor;
    }

    public void setSortTitle(String sortTitle) {
        this.sortTitle = sortTitle;
    }

    public void setStorage_id(int value) {
        storageId = value;
    }

    public void setStorage_path(String storagePath) {
        this.storagePath = storagePath;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public void setSyncBookId(String str) {
        this.syncId = str;
    }

    public void setThumbnail_url(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleSorter(String value) {
        titleSorter = value;
    }

    public void setUserPrefs(int value) {
        userPrefs = value;
    }

    public void setWeb_detail(String webDetail) {
        this.webDetail = webDetail;
    }

    public void setWeb_related(String webRelated) {
        this.webRelated = webRelated;
    }

    public void setWeb_streaming(String webStreaming) {
        this.webStreaming = webStreaming;
    }

    //////////////////// ADDITIONAL MEMBER FUNCTIONS /////////////////////////

    public void addMarkup(Annotation anno, boolean dblistenerUpdate) {
        // A null annotation is ignored. The annotation is stamped with this book's primaryKey
        // before it is added, so the book should already have a row key. Errors are logged and not
        // rethrown.
        if (anno == null) return;
        try {
            anno.setBooksDbId(primaryKey);
            AnnotationDbOperation.getInstance().add(anno, dblistenerUpdate, this);
        }
        catch (Exception e) {
            LogAdapter.error("BookaddMarkup"," exception : " + e.toString(), e);
        }
    }

    public void deleteMarkup(Annotation anno, boolean dblistenerUpdate) {
        if (anno == null) return;
        LogAdapter.verbose("BookdeleteMarkup",
            " anno: " + anno.getBookmark_id() + " anno.getPrimaryKey(): " + anno.getPrimaryKey());
        // Unlike addMarkup, this has no try/catch, so exceptions from the delete reach the caller.
        AnnotationDbOperation.getInstance().delete(anno, dblistenerUpdate, this);
    }

    /////////////////////////////////////////////////////////////////////////////////////////

    // Clears the cached last-page images and saves the book.

    public void clearLastImage() {
        // Both orientation images are cleared before the update so they are saved together. The
        // update passes true for the listener flag.
        setLastImagePath_p(null);
        setLastImagePath_l(null);
        BookDbOperation.getInstance().update(this, true);
    }
    /////////////////////////////////////////////////////////////////////////////////////////

    public Book convertTo_BookState(String newState, boolean dblistenerUpdate) {

        LogAdapter.verbose(
            "Book",
            "convertTo_NotDownloaded()"
                + "\n dblistenerUpdate : " + dblistenerUpdate
                + "\n title            : " + getTitle()
        );

        // A non-entitlement book is only logged here, and the conversion still runs and saves.
        if(isContentOwner_NotEntitlement()) {
            // Should never call this with a non-entitlement.
            LogAdapter.error("Book","!!!!!! called for not entitlement " + getTitle() + " !!!!!!");
        }

        // Resets reading progress, download location and format data to the not-downloaded
        // defaults. The preferences are reset to the defaults for the current book type.
        setModifieddate(zeroTimestamp);
        setCurrent_pos(null);
        setRead_level(0);
        setBook_state(newState);
        setContent_url("");
        setNetwork_pos(null);
        setReading_time(0L);
        setUserPrefs(UserPrefsUtil.getDefaultUserPrefs(getBookType()));
        setSyncBookId("");
        setBookFormat("");

        // Clearing the path makes isEntitlementHelper true and getAbsolutePath return "". For this
        // reason delete removes files before calling this.
        setStorage_path("");

        // Saves the reset row and returns this same object for chaining.
        BookDbOperation.getInstance().update(this, dblistenerUpdate);

        return this;
    }

    /**
     * Same reset as convertTo_BookState, with the state fixed to "download".
     */
    public Book convertTo_NotDownloaded(boolean dblistenerUpdate) {

        LogAdapter.verbose(
                "Book",
                "convertTo_NotDownloaded()"
                        + "\n dblistenerUpdate : " + dblistenerUpdate
                        + "\n title            : " + getTitle()
        );

        if(isContentOwner_NotEntitlement()) {
            // Should never call this with a non-entitlement.
            LogAdapter.error("Book","!!!!!! called for not entitlement " + getTitle() + " !!!!!!");
        }

        // zeroTimestamp marks the modified date as unmodified for isTimestampUnmodified.
        setModifieddate(zeroTimestamp);
        setCurrent_pos(null);
        setRead_level(0);
        setBook_state("download");
        setContent_url("");
        setNetwork_pos(null);
        setReading_time(0L);
        setUserPrefs(UserPrefsUtil.getDefaultUserPrefs(getBookType()));
        setSyncBookId("");
        setBookFormat("");

        setStorage_path("");

        BookDbOperation.getInstance().update(this, dblistenerUpdate);

        return this;
    }



    public Book convertTo_Unlinked() {

        LogAdapter.verbose(
            "Book",
            "convertTo_Unlinked() : " + getTitle()
        );

        // Unlike the other conversions, a non-entitlement book is returned unchanged and nothing
        // is saved.
        if(isContentOwner_NotEntitlement()) {
            // Should never call this with a non-entitlement.
            LogAdapter.error("Book","not entitlement. cannot convert to unlinked : " + getTitle());
            return this;
        }

        // Once the owner is unlinked, isContentOwner_Entitlement is false, so a later delete takes
        // the non-entitlement branch and removes the row.
        setContent_owner("content_owner_unlinked");

        setIs_purchased(false);

        setThumbnail_url("");
        setWeb_detail("");
        setWeb_streaming("");
        setContent_url("");

        // Purchase flag and store links are cleared in memory and then saved in a single update.
        BookDbOperation.getInstance().update(this, true);

        return this;
    }



    //////////////////////////////////////////////////////////////////////////////////////////


    public void debugDumpLine(String loggerTag)
    {
        // One tab-separated line per book (key, state, owner, type, title, author), suited to
        // dumping a whole list.
        logVerbose(loggerTag, getPrimaryKey()
            + "\t | " + getBook_state()
            + "\t | " + getContent_owner()
            + "\t | " + getBookType()
            + "\t | " + getTitle()
            + "\t | " + getAuthor());
    }

    //////////////////////////////////////////////////////////////////////////////////////////


    public void delete(boolean dblistenerUpdate, boolean removeFromDb) {
        // Deletes in one of three ways. A not-downloaded, visible entitlement is only hidden.
        // Other entitlements lose their files and are reset to "download", or stay "hidden", with
        // the row removed only when removeFromDb is true. Any other owner loses its row, file and
        // thumbnail.
        LogAdapter.debug(
            "Book",
                    "delete()"
                + "\n this.title()     : " + getTitle()
                + "\n dblistenerUpdate : " + dblistenerUpdate
        );

        Context c = ClientConfigMgr.getAppContext();

        // Layout cache and annotations are removed first, whichever branch follows.
        delete_layoutCache();
        delete_annotation();

        if (isContentOwner_Entitlement())
        {
            // If book is not still downloaded, just hide it.
            if(isNotDownloaded() && (! isHiddenState())  && (getDisplayStatus())) {

                LogAdapter.debug("Book", "not downloaded entitlement. just hide item.");

                setBook_state("hidden");

                BookDbOperation.getInstance().update(this, dblistenerUpdate);

                // Records an analytics event with no parameters for this hide-only case.
                FirebaseAnalytics.getInstance(c).logEvent("delete_book_tobe_hidden", new Bundle());
                LogAdapter.verbose("Book", "FA event: " + "delete_book_tobe_hidden");

            } else {

                // The file, MTP entry and collection memberships are removed before the conversion
                // below. That conversion clears storagePath, which getAbsolutePath needs to find
                // the file.
                delete_file(c);
                delete_fromMTP(c);
                delete_fromCollection();

                // entitlement: unlink duplicate book.
                final ArrayList<DuplicateBook> list = getDuplicateBooks();
                for(DuplicateBook elem : list) {
                    elem.delete();
                }

                // A hidden book keeps the "hidden" state through the reset. Any other state
                // becomes "download".
                if(isHiddenState()) {
                    convertTo_BookState("hidden", dblistenerUpdate);
                } else {
                    convertTo_NotDownloaded(dblistenerUpdate);
                }
                delete_fromExternalBookDB();

                // Only when removeFromDb is true are the row and the stored thumbnail also
                // dropped.
                if (removeFromDb) {
                    delete_fromBookDB(dblistenerUpdate);
                    delete_thumbnail();
                }
            }

        } else {

            // other than entitlement: delete from booksDB
            delete_fromBookDB(dblistenerUpdate);

            // delete file, MTP entry, collections and thumbnail

            delete_file(c);
            // Deleting the row does not touch this object's fields, so getAbsolutePath still finds
            // the file for the file, MTP and thumbnail steps.
            delete_fromMTP(c);
            delete_fromCollection();
            delete_thumbnail();
        }
    }
    public void delete(boolean dblistenerUpdate) {
        // The one-argument form never removes an entitlement's row; it always passes false.
        delete(dblistenerUpdate, false);
    }

    //////////////////////////////////////////////////////////////////////////////////////////

    private void delete_annotation()
    {
        LogAdapter.verbose("Book","delete_annotation()");
        // Removes all annotations recorded for this book.
        AnnotationDbOperation.getInstance().deleteAnnotation(this);
    }
    private void delete_file(Context c)
    {
        LogAdapter.verbose("Book", "delete_file()");

        // Files are touched only when the book's storage is available. Otherwise both the file and
        // its cached thumbnails are left in place and only a log line is written.
        if (com.draratro.drbd.mobile.reader.librarycode.util.StorageUtil.isStorageAvailable(getStorage_id(), c)) {

            final String fname = getAbsolutePath(c);

            // Deletes the file at String fname.
            ContentFileManager.deleteFile(fname);
            // Deletes the file thumbnail.
            ThumbnailCache.getInstance().deleteThumbnails(c, fname, false);

        } else {
            LogAdapter.verbose("Book","Storage is not available.");
        }
    }

    ///////////////////////////////////////////

    private void delete_fromExternalBookDB()
    {
        LogAdapter.verbose("Book", "delete_fromExternalBookDB()");

        // Queue removal of this book from the external book database.
        ExternalDBTask task =
                new ExternalDBTask(1);
        // The task is only queued here; the scheduler gets this book object and the storage path
        // it holds when the task is built.
        task.setDbloc(getStorage_path());
        task.setDbType(0);
        task.setObj(this);
        ExternalDBTaskScheduler.getInstance().addTask(task);
    }

    ///////////////////////////////////////////

    private void delete_fromMTP(Context c)
    {
        LogAdapter.verbose("Book","delete_fromMTP()");
        // The path is resolved with the given context, while the removal call itself uses the
        // application context.
        FileRemover.removeFile(
                ClientConfigMgr.getAppContext(),
                getAbsolutePath(c)
        );
    }

    private void delete_fromBookDB(boolean dblistenerUpdate) {
        LogAdapter.verbose("Book","delete_fromBookDB()");
        // A failed delete is only logged. The caller's remaining delete steps still run.
        if (!BookDbOperation.getInstance().delete(this, dblistenerUpdate)) {
            LogAdapter.info(
                    "Book",
                    "Failed to delete side-loaded book: " + getBookid() );
        }
    }

    private void delete_fromCollection()
    {
        LogAdapter.verbose("Book","delete_fromCollection()");
        // Removes the book from every collection, passing false to the collection operation.
        CollectionDbOperation.getInstance().removeBookFromAllCollections(this, false);
    }

    private void delete_layoutCache()
    {
        LogAdapter.verbose("Book", "delete_layoutCache()");
        ContentFileManager.deleteLayoutCache(this);
    }

    private void delete_thumbnail()
    {
        LogAdapter.verbose("Book", "delete_thumbnail()");
        ThumbnailDbOperation.getInstance().removeThumbnail(this);
    }

    //////////////////////////////////////////////////////////////////////////////////////////


    public ArrayList<Annotation> getAllMarkupVector(boolean tobeposted)
    {

        // The boolean is concatenated as text, so the query compares to_be_posted with the string
        // 'true' or 'false'. Example: true gives "... AND to_be_posted == 'true' ".
        String sqlstr = "SELECT * FROM annotations" +
            " WHERE books_db_id == " + getPrimaryKey() +
            " AND to_be_posted == '" + tobeposted + "' ";

        return AnnotationDbOperation.getInstance().getAnnList(sqlstr, null);
    }

    //////////////////////////////////////////////////////////////////////////////////////////

    public Drawable getDrawable(int w, int h) {
        // Uses the application context from ReaderApp when the caller has none.
        ReaderApp ilsApp = ReaderApp.getInstance();
        Context ctx = ilsApp.getApplicationContext();
        return getDrawable(ctx, w, h);
    }
    public Drawable getDrawable(Context ctx, int w, int h) {

        // Looks for cover bytes in order: the in-memory frontcover, then the thumbnail table. When
        // neither has them, it starts a fetch and returns null. The caller gets a drawable only
        // when cached bytes decode.
        byte[] dbMeta = frontcover;
        // An empty array is treated the same as a missing cover.
        if (dbMeta == null || dbMeta.length == 0 ) {

            dbMeta = ThumbnailDbOperation.getInstance().getThumbnailImage(this);
        }

        // No cached cover: fetch it from the thumbnail URL, or for a
        // non-entitlement book request it from the local file.
        
        if (dbMeta == null) {

            LogAdapter.verbose(
                "Book",
                "Book cover not in DB. Fetch request sent..." + getLogString()
            );

            final String thumbnail_url = getThumbnail_url();

            // With no thumbnail URL, only non-entitlement books can get a cover, and only from
            // their local file. Entitlements without a URL get null and no request is made.
            if(TextUtils.isEmpty(thumbnail_url)) {

                if(isContentOwner_NotEntitlement()) {
                    // OK: the only thing left to try it is to load the item from a local file.

                    String path = this.getAbsolutePath(ctx);
                    File file = new File(path);
                    if (!file.exists()) {
                        // On Android Q and later with legacy external storage and storage
                        // permission, a missing file is copied from the legacy reader folder. The
                        // source path is built by replacing the scoped folder prefix in the book's
                        // path with the legacy folder path. A failed copy is only logged.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                                Environment.isExternalStorageLegacy()) {

                            if (permission.PermissionUtil.hasStoragePermission(ctx)) {
                                try {
                                    String legacyPath = ReaderFileSystem.getLegacyReaderFolderPath(ctx);
                                    String scopedStorageFilePath = path.replace(ReaderFileSystem.getScopedReaderFolderPath(ctx), legacyPath);
                                    ContentFileManager.copyFile(scopedStorageFilePath, path);
                                } catch (IOException e) {
                                    LogAdapter.warn("Book", "getDrawable:copy content from legacy to scoped storage path is failed");
                                }
                            }
                        }
                    }
                    // The same File object is checked again, so a successful copy above lets the
                    // cover request go ahead.
                    if (file.exists()) {
                        ReaderApp ilsApp = ReaderApp.getInstance();
                        app.library.BookThumbnailServiceProvider loader = ilsApp.getSessionStore();
                        if (loader != null) {
                            loader.requestCover(this); // Request cover art/title retrieval.
                        }
                    }
                }
                // otherwise nothing else to try! Just return empty cover.

            } else {

                // A book with a thumbnail URL hands the fetch to ThumbnailProcessor, and this call
                // still returns null.
                final Thumbnail thumbnail = new Thumbnail(this);
                ThumbnailProcessor.getInstance().process(thumbnail_url, thumbnail);
            }
        } else
        // otherwise thumbnail was retrieved from db.
        {
            try {
                // Decode the cached cover at the requested size.
                Bitmap bmp = BitmapUtil.decodeScaled(dbMeta, w, h, Bitmap.Config.RGB_565);
                if (bmp != null) {
                    return new BitmapDrawable(ctx.getResources(), bmp);
                }
                // The cached image could not be decoded; drop it.
                ThumbnailDbOperation.getInstance().removeThumbnail(this);
            }
            catch (Exception e) {
                LogAdapter.error("Book", "Error converting byte array received from Thumbnail class to Drawable.", e);
            }
        }
        return null;
    }

    public String getAllAuthors(String delimiter)
    {
        String returnVal = getAllAuthors();
        if (delimiter != null) {
            // A null delimiter returns the newline-separated form unchanged.
            returnVal = returnVal.replace("\n", delimiter);
        }
        return returnVal;
    }

    public String getAllAwards(String delimiter)
    {
        String returnVal = getAllAwards();
        if (delimiter != null) {
            // Same rule as getAllAuthors: each "\n" becomes the delimiter, and a null delimiter
            // leaves the text as is.
            returnVal = returnVal.replace("\n", delimiter);
        }
        return returnVal;
    }

    //////////////////////////////////////////////////////////////////////////////////////////

    public ArrayList<Annotation> getAllMarkupVector()
    {
        // Returns this book's annotations of every type and posting state.
        String sqlstr = "SELECT * FROM annotations"
                + " WHERE books_db_id == "
                + getPrimaryKey() ;

        return AnnotationDbOperation.getInstance().getAnnList(sqlstr, null);
    }

    //////////////////////////////////////////////////////////////////////////////////////////

    public ArrayList<Book> getSeriesBooks() {
        // Series lookups are all delegated to BookDbOperation with this book as the key.
        return BookDbOperation.getInstance().getSeriesBooks(this);
    }


    //////////////////////////////////////////////////////////////////////////////////////////

    public Book getNextBookInSeries() {
        return (BookDbOperation.getInstance().getNextBookInSeries(this));
    }

    //////////////////////////////////////////////////////////////////////////////////////////

    public Book getPrevBookInSeries() {
        return (BookDbOperation.getInstance().getPrevBookInSeries(this));
    }

    //////////////////////////////////////////////////////////////////////////////////////////

    public long getSeriesOrder() {
        // The episode sort key must be a decimal long. An empty key (the getter's null value) or
        // any other text throws NumberFormatException.
        return Long.parseLong(getSonyEpisodeSortKey());
    }

    //////////////////////////////////////////////////////////////////////////////////////////

    public ArrayList<Annotation> getMarkupVector(final int markup_type)
    {
        // Return this book's annotations of the given type, ordered by page.
        String sqlstr =
            "SELECT * FROM annotations" +
                " WHERE books_db_id = " +
                getPrimaryKey() +
                " AND anno_type = " +
                markup_type +
                " ORDER BY page_number";

        LogAdapter.verbose("Book", "getMarkupVector   markup_type = " + markup_type) ;
        LogAdapter.verbose("Book", "getMarkupVector   sqlstr = " + sqlstr) ;

        // The type is an int concatenated into the SQL, and results are ordered by page number.
        return AnnotationDbOperation.getInstance().getAnnList(sqlstr, null);
    }

    //////////////////////////////////////////////////////////////////////////////////////////

    public void updateFileLocation(int storage_id, String storage_path) {
        // Both storage fields are set before a single update saves them.
        setStorage_id(storage_id);
        setStorage_path(storage_path);
        BookDbOperation.getInstance().update(this, true);
    }


    public void updateMarkup(Annotation anno, boolean dblistenerUpdate) {
        if (anno == null) return;
        // The annotation is stamped with this book's key before it is updated. A null annotation
        // is ignored, as in addMarkup.
        anno.setBooksDbId(this.primaryKey);
        AnnotationDbOperation.getInstance().update(anno, dblistenerUpdate, this);
    }

    public static boolean isTimestampUnmodified(final Timestamp ts) {
        // Null and epoch 0 both count as unmodified. Timestamp.equals also compares nanoseconds,
        // so only an exact epoch 0 matches.
        return (ts == null || ts.equals(Book.zeroTimestamp));
    }

    public Book resetCurrentPos() {
        // Clears the reading position, read level, both last-page images and media status, then
        // saves with the listener flag set. It returns this object.
        LogAdapter.verbose("Book","resetCurrentPos() : " + getTitle());
        setCurrent_pos(null);
        setRead_level(0);
        setLastImagePath_p(null);
        setLastImagePath_l(null);
        setMediaStatus(null);
        BookDbOperation.getInstance().update(this, true);
        return this;
    }

    private void logVerbose(String tag, String msg) {
        LogAdapter.verbose(tag, msg);
    }

    // Construct the syncId property of the book that we add to our database.
    public static String makeSyncId(final String mimeType, final String sonyBookId)
    {
        // Returns "" for a null or empty id. Otherwise the prefix depends only on whether the mime
        // type is exactly "application/vnd.sony.mnb". Example: ("application/vnd.sony.mnb", "X")
        // gives "mnh:sonybookid:1:X", and ("application/epub+zip", "X") gives
        // "epub:sonybookid:1:X".
        String syncId = "";
        if (!TextUtils.isEmpty(sonyBookId)) {
            if ("application/vnd.sony.mnb".equals(mimeType)) {
                    syncId = "mnh:sonybookid:1:" + sonyBookId;
            } else {
                    syncId = "epub:sonybookid:1:" + sonyBookId;
            }

        }
        LogAdapter.debug("Book",
        "makeSyncId: mimeType: " + mimeType + ", sonyBookId: " + sonyBookId + ", returning: " + syncId);
        return syncId;
    }

    //////////////////////////////////////////////////////////////////////////////////////////

    // Builds a book holding only the columns needed by the list and grid views.
    @SuppressLint("Range")
    public static Book getBookForListGrid(Cursor cur)
    {
        // Reads only the columns listed by getColumnsForListGridDisplay; all other fields keep the
        // Book() defaults. If any read fails, the book is reduced to its key, and a cursor without
        // a readable "_id" gives null.
        Book book = new Book();
        try {
            book.primaryKey       = cur.getInt(cur.getColumnIndex("_id"));
            book.title            = cur.getString(cur.getColumnIndex("title"));
            book.author           = cur.getString(cur.getColumnIndex("author"));
            book.publisher        = cur.getString(cur.getColumnIndex("publisher"));
            book.bookType         = cur.getString(cur.getColumnIndex("book_type"));
            book.bookState        = cur.getString(cur.getColumnIndex("bookstate"));
            book.accrualMethod    = cur.getString(cur.getColumnIndex("accrual_method"));
            book.enhancedContent  = cur.getString(cur.getColumnIndex("enhanced_content"));
            book.contentOwner     = cur.getString(cur.getColumnIndex("content_owner"));
            book.storageId        = cur.getInt(cur.getColumnIndex("storage_id"));
            book.readingPeriodEnd = cur.getString(cur.getColumnIndex("readingperiod_end"));
        }
        catch (Exception e) {
            LogAdapter.error("Book", "getBookForListGrid", e);
            try {
                book.primaryKey = cur.getInt(cur.getColumnIndex("_id"));
            }
            catch (Exception e2) {
                LogAdapter.error("Book", "getBookForListGrid -- book cursor without _ID?!", e);
                return null;
            }
        }
        return book;
    }

    @SuppressLint("Range")
    public static Book getBookWithPrimaryKey(Cursor cur)
    {
        // Returns a default book carrying only the row key. If reading "_id" fails, the logged
        // book is still returned, with key -1.
        Book book = null;
        try {
            book = new Book();
            book.primaryKey = cur.getInt(cur.getColumnIndex("_id"));
        }
        catch (Exception e) {
            LogAdapter.error("Book", "getBookWithId", e);
        }
        return book;
    }

    public static final String getColumnsForListGridDisplay()
    {
        // This projection must name every column that getBookForListGrid reads. The leading and
        // trailing spaces let it be concatenated directly into a SELECT.
        return " _id, title, author, publisher, book_type, accrual_method, enhanced_content, bookstate, content_owner, storage_id, readingperiod_end ";
    }

    public static ArrayList<Book> getListFromCursor(Cursor cur)
    {
        ArrayList<Book> list = new ArrayList<Book>();
        // A null or empty cursor gives an empty list. Otherwise each row becomes a full Book
        // through the cursor constructor, which reads whatever row the loop has moved to.
        if (cur != null && cur.moveToFirst()) {
            do {
                list.add(new Book(cur));
            } while (cur.moveToNext());
        }
        return list;
    }

}

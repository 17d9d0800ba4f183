package com.draratro.drbd.mobile.reader.librarycode.db;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * URIs and the column list for the books table. The order of columnNames differs from the CREATE
 * TABLE order, so a cursor built from this array must be read by name, not by position.
 */
public class BookColumns implements BaseColumns {

    /*
     * constants for content processing
     */
    public static final String BOOKS_CONTENT = "content://com.draratro.drbd.mobile.reader.librarycode.db.books/books";
    /**
     * Parsed once when the class is loaded and shared by all users.
     */
    public static final Uri BOOKS_CONTENT_URI = Uri.parse(BOOKS_CONTENT);

    /*
     * constants for thumbnails content processing
     */
    public static final String SEARCH_THUMBNAILS_CONTENT = "content://com.draratro.drbd.mobile.reader.librarycode.db.books/search";
    public static final Uri SEARCH_THUMBNAILS_CONTENT_URI = Uri.parse(SEARCH_THUMBNAILS_CONTENT);

    /**
     * Column names.
     */
    public static final String columnNames[] = {
        _ID, // ID
        "title",
        "sort_title",
        "author",
        "sort_author",
        "created",
        "modified",
        "bookid",
        "currentpos",
        "readlevel",
        "shortdesc",
        "bookstate",
        "contenturl",
        "thumbnailurl",
        "webdetail",
        "webrelated",
        "webstreaming",
        "networkpos",
        "extstorage", // Path to the extended storage file
        "entitlementbookid",
        "store_id",
        "purchasetime",
        "readingtime",
        "readingdevicename",
        "displaystatus",
        "favourite",
        "markup_synctime",
        "purchasedcontent", // Purchased content, JSON string
        "filesize", // Size of the book in bytes
        "filelastmodified",
        "user_prefs",
        "book_type",
        "content_owner", // Indicates the content owner
        "epubversion",
        "sonypublicationNameID",
        "prismpublicationName",

        "sync_id",
        "format",
        "publisher",
        "sony_episodeSortKey",

        /* Metadata for Sorting  */
        "title_sorter",
        "author_sorter",
        "publication_sorter",
        "language",
        "genre",
        "genre_sorter",
        "accrual_method",
        "enhanced_content",
        "distributionperiod_start",
        "distributionperiod_end",
        "readingperiod_start",
        "readingperiod_end",
        "authors_all",
        "authors_all_sorter",
        "awards_all",
        "storage_id", // which SD card the book will be stored on.
        "last_image_p",
        "last_image_l",
        "media_status", // media_status from SD
        "plice_include_tax", // priceIncludeTax
        "complete_flag" // current Complete Flag
    };
}

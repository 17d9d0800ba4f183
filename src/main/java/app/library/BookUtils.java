/*
 * Static helpers that bring book files from device storage into the library database and keep
 * library records in step with the files. The main path is addBookFromFileNameHelper2. It checks
 * the file in a fixed order: path, duplicate table, existing book, canOpenBook, metadata, book id.
 * It then either repoints an existing entitlement, records a duplicate, or builds a new Book
 * through setSideLoadedProperties and queues it on the shared thumbnail service. Callers learn
 * each early outcome through notifyCallback. Shared static state consists of a lazily fetched
 * thumbnail service and lazily built MIME-to-extension and suffix caches, guarded by the class
 * lock. Other helpers merge the external book database, reset book states, clean up series data
 * and derive MIME types from file names.
 */
package app.library;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.activities.SonyActivity;
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.BookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.ExternalBookDbOperation;
import com.draratro.drbd.mobile.reader.librarycode.db.models.DuplicateBook;
import com.draratro.drbd.mobile.reader.librarycode.reading2.ReaderErrors;
import com.draratro.drbd.mobile.reader.librarycode.reading2.ReadingEnums;
import com.draratro.drbd.mobile.reader.librarycode.reading2.ThumbMeta;
import com.draratro.drbd.reader.AppModule.AppPreferencesIf;
import com.draratro.drbd.reader.android.util.LogAdapter;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import app.callbacks.BookAddCallback;
import app.mtp.FileRemover;
import app.storage.ContentFileManager;
import app.resources.DebugLogger;
import app.resources.GuiOperations;
import app.resources.ResourceIds;
import legacyservice.LegacyServiceIf;
import legacyservice.LegacyServiceProxy;

public abstract class BookUtils {
    /**
     * Thumbnail service used by every add path; it is taken from ReaderApp's session store the
     * first time a book needs thumbnailing, then reused.
     */
    public static BookThumbnailServiceProvider thumbnailManager = null;
    /**
     * Extensions taken from getMimeToExtensionMap's values, built once under the class lock by
     * isSupportedSuffix2 and never rebuilt.
     */
    public static String[] supportedSuffixes = null;
    /**
     * Maps MIME type to extension with its leading dot; it is built lazily from
     * ClientConfigMgr.supportedMediaTypes under the class lock.
     */
    public static HashMap mediaTypeMap = null;
    public static String[] suffixCache;

    /**
     * Entry point without a callback; the helper takes its arguments in a different order, with
     * the side-load flag before the entitlement key.
     */
    public static boolean addBookFromFileName2(Context context, String str, String str2, String str3, boolean z) {
        LogAdapter.verbose("BookUtils", "addBookFromFileName()");
        return addBookFromFileNameHelper2(context, str, str2, z, str3, null);
    }

    /**
     * Adds the file at absolute path str2 as a library book, using str as its file name. Returns
     * true only when the book is queued for thumbnailing or an existing entitlement is repointed
     * to this file. Every other outcome returns false after reporting a BookStatus. A non-null
     * str3 is a known entitlement primary key whose book id is reused for this file.
     */
    public static boolean addBookFromFileNameHelper2(Context context, String str, String str2, boolean z, String str3, BookAddCallback bookLoadCallback) {
        LogAdapter.info("BookUtils", "addBookFromFileNameHelper()\n filename                   : " + str + "\n ext_storage_abs_path       : " + str2 + "\n isSideLoad                 : " + z + "\n knownEntitlementPrimaryKey : " + str3 + "\n callbacklistener           : " + bookLoadCallback);
        FileRemover.check(context, str2);
        // An empty or null path is rejected before any database lookup.
        if (TextUtils.isEmpty(str2)) {
            LogAdapter.warn("BookUtils", "skipping invalid path: " + str2);
            notifyCallback(bookLoadCallback, BookStatus.ERROR_INVALID_PATH);
            return false;
        }
        // A path already recorded in the duplicate table is refused; mount paths are compared
        // case-insensitively, so /sdcard/A.epub matches /SDCARD/a.epub.
        Iterator<DuplicateBook> it = BookDbOperation.getInstance().getDuplicateBooksByPath(str2).iterator();
        while (it.hasNext()) {
            if (it.next().getMountPath(context).equalsIgnoreCase(str2)) {
                DebugLogger.log("skipping duplicate: ", str2, "BookUtils");
                notifyCallback(bookLoadCallback, BookStatus.STATUS_BOOKPATH_EXITS_IN_DUPLICATE);
                return false;
            }
        }
        Book bookByAbsolutePath = BookDbOperation.getInstance().getBookByAbsolutePath(str2);
        // A book already at this path is never added again. A side-loaded book (not an
        // entitlement) added without a known key still gets its thumbnail regenerated. Either way
        // the caller sees STATUS_BOOKPATH_EXISTS_IN_BOOKS.
        if (bookByAbsolutePath != null) {
            if (str3 == null && bookByAbsolutePath.isContentOwner_NotEntitlement()) {
                LogAdapter.verbose("BookUtils", "skipping existing book: " + str2 + ", but not a purchased book, so refreshing thumbnail");
                if (thumbnailManager == null) {
                    thumbnailManager = ReaderApp.instance.getSessionStore();
                }
                BookThumbnailServiceProvider bookThumbnailServiceProvider = thumbnailManager;
                bookThumbnailServiceProvider.getClass();
                bookThumbnailServiceProvider.addToProcessingList2(new BookThumbnailRequest(bookByAbsolutePath));
                bookThumbnailServiceProvider.restartServiceIfNeeded();
            } else {
                DebugLogger.log("skipping existing book: ", str2, "BookUtils");
            }
            notifyCallback(bookLoadCallback, BookStatus.STATUS_BOOKPATH_EXISTS_IN_BOOKS);
            return false;
        }
        // canOpenBook may query the legacy viewer service; a file it rejects is reported as not
        // playable.
        boolean canOpenBook = canOpenBook(context, str2);
        if (!canOpenBook) {
            LogAdapter.verbose("BookUtils", "skipping un-openable book: " + str2 + "\ncanOpen : " + canOpenBook);
            notifyCallback(bookLoadCallback, BookStatus.ERROR_BOOK_NOT_PLAYABLE);
            return false;
        }
        DebugLogger.log("ok book does not exist: ", str2, "BookUtils");
        Book book = null;
        boolean idTracked = false;
        try {
            // The MIME type comes from the extension alone, so both the metadata probe and the
            // fallback below depend on the file name.
            String mimeType = getMimeType(str2);
            ThumbMeta.Metadata metadata = ThumbMeta.metadata(ClientConfigMgr.getAppContext(), str2, mimeType, null);
            // Without metadata, only PDF, dotbook and XMDF files still become books, built from
            // path and storage id. Any other type raises an error toast with message code 51 and
            // the file is skipped.
            if (metadata == null) {
                LogAdapter.verbose("BookUtils", "metadata not found");
                if ("application/pdf".equals(mimeType) || mimeType.equals("application/x-dotbook") || mimeType.equals("application/xmdf")) {
                    book = new Book(str2, com.draratro.drbd.mobile.reader.librarycode.util.StorageUtil.getStorageId(ClientConfigMgr.getAppContext(), str2));
                } else {
                    LogAdapter.verbose("BookUtils", "skipping non-existing non-PDF book with no metadata: " + str2);
                    GuiOperations.getInstance().getClass();
                    Message message = new Message();
                    message.what = 51;
                    Context appContext2 = ClientConfigMgr.getAppContext();
                    if (appContext2 == null) {
                        appContext2 = ReaderApp.instance.getApplicationContext();
                    }
                    // Falls back to the application context when ClientConfigMgr has none, so the
                    // skip message can still be resolved from resources.
                    message.obj = appContext2.getString(ResourceIds.STR_MSG_SCAN_SKIPPED, str2);
                    GuiOperations.showToastError(message);
                    notifyCallback(bookLoadCallback, BookStatus.ERROR_FILE_SCAN_SKIPPED);
                    return false;
                }
            } else {
                LogAdapter.verbose("BookUtils", "metadata found");
                // Metadata carrying a sony:internalerror entry aborts the add.
                if (metadata.getRawData().get("sony:internalerror") != null) {
                    LogAdapter.verbose("BookUtils", "skipping book with bad metadata: " + str2);
                    notifyCallback(bookLoadCallback, BookStatus.ERROR_SONY_INTERNAL_ERROR);
                    return false;
                }
                book = new Book(metadata, mimeType, str2);
            }
            // The book counts as having an id when it is not a PDF and metadata supplied one. A
            // known entitlement key can also supply the id, even for a PDF, replacing the metadata
            // value.
            boolean z2 = !"application/pdf".equals(mimeType) && !TextUtils.isEmpty(book.getBookid());
            if (str3 != null) {
                Book bookByPrimaryKey = BookDbOperation.getInstance().getBookByPrimaryKey(str3);
                if (bookByPrimaryKey != null && !TextUtils.isEmpty(bookByPrimaryKey.getBookid())) {
                    book.setBookid(bookByPrimaryKey.getBookid());
                    z2 = true;
                }
            }
            // The id is registered with IdTracker before the lookups. Every return inside this
            // block, and the catch below, removes it again; the path that goes on to the thumbnail
            // queue leaves it registered.
            if (z2) {
                LogAdapter.verbose("BookUtils", "has sonyBookID : " + book.getBookid());
                IdTracker idTracker = IdTracker.INSTANCE;
                idTracker.addId("BookUtils", book.getBookid());
                idTracked = true;
                Book bookByID = BookDbOperation.getInstance().getBookByID(book.getBookid());
                if (bookByID != null) {
                    // An existing entitlement that is not side-loaded takes this file as its
                    // storage location and is saved, with no new row created. This is the only
                    // success that skips the thumbnail queue.
                    if (!bookByID.isContentOwner_NotEntitlement() && bookByID.isEntitlementHelper()) {
                        LogAdapter.verbose("BookUtils", "found existing entitlement by id: " + book.getBookid() + ", " + str2);
                        updateStoragePath(bookByID, str2);
                        BookDbOperation.getInstance().update(bookByID, true);
                        idTracker.removeIds("BookUtils", new String[]{book.getBookid()});
                        notifyCallback(bookLoadCallback, BookStatus.SUCCESS);
                        return true;
                    }
                    // Same id stored at a different path: this file is recorded only as a
                    // DuplicateBook row carrying the book id, its storage path and its storage id.
                    if (!bookByID.getAbsolutePath(context).equals(str2)) {
                        LogAdapter.verbose("BookUtils", "found duplicate at: " + bookByID.getStorage_path());
                        String storagePath = ContentFileManager.toStoragePath(str2);
                        BookDbOperation.getInstance().addDuplicateBook(new DuplicateBook(book.getBookid(), storagePath, com.draratro.drbd.mobile.reader.librarycode.util.StorageUtil.getStorageId(ClientConfigMgr.getAppContext(), str2)));
                        idTracker.removeIds("BookUtils", new String[]{book.getBookid()});
                        notifyCallback(bookLoadCallback, BookStatus.STATUS_SONY_BOOK_DUPLICATE);
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception while reading metadata or querying the database is reported as not
            // playable. book is non-null whenever idTracked is true, because tracking starts only
            // after the book exists.
            LogAdapter.error("BookUtils", "Exception: ", e);
            if (idTracked) {
                IdTracker.INSTANCE.removeIds("BookUtils", new String[]{book.getBookid()});
            }
            notifyCallback(bookLoadCallback, BookStatus.ERROR_BOOK_NOT_PLAYABLE);
            return false;
        }
        // Reaching here means a new book: fill in the side-load fields, then queue it for
        // asynchronous thumbnail work.
        LogAdapter.verbose("BookUtils", "Set other book properties for:  " + book.getTitle());
        setSideLoadedProperties(book, str, str2);
        LogAdapter.verbose("BookUtils", "Starting Async Thumbnail service process");
        if (thumbnailManager == null) {
            thumbnailManager = ReaderApp.instance.getSessionStore();
        }
        BookThumbnailServiceProvider bookThumbnailServiceProvider2 = thumbnailManager;
        // The caller's callback goes into the request's processor; on this success path this
        // method sets no status on it.
        BookProcessingCallback resultNotifier = new BookProcessingCallback(bookLoadCallback);
        bookThumbnailServiceProvider2.getClass();
        BookThumbnailRequest bookThumbnailRequest = new BookThumbnailRequest(book);
        bookThumbnailRequest.processor = resultNotifier;
        bookThumbnailServiceProvider2.addToProcessingList2(bookThumbnailRequest);
        bookThumbnailServiceProvider2.restartServiceIfNeeded();
        return true;
    }

    /**
     * The properties the storage scan gives a side-loaded book at path str2; with no title of its
     * own the book takes its file name str.
     */
    public static void setSideLoadedProperties(Book book, String str, String str2) {
        book.setCreateddate(new Timestamp(System.currentTimeMillis()));
        book.setModifieddate(Book.zeroTimestamp);
        // With no title, the name drops everything up to and including the first " - ", so "Author
        // - Story.epub" becomes "Story.epub"; a name without the separator is used whole. The book
        // id is then cleared, so a book without a title never keeps a metadata id.
        if (book.getTitle() == null || book.getTitle().length() <= 0) {
            try {
                int indexOf = str.indexOf(" - ");
                if (indexOf >= 0) {
                    str = str.substring(indexOf + 3, str.length());
                }
            } catch (Exception unused) {
            }
            LogAdapter.verbose("BookUtils", "title " + str);
            book.setTitle(str);
            book.setBookid("");
        }
        // The storage fields, not-purchased flag, state "new" and external content owner mark the
        // book as side-loaded. Its orientation preference comes from the device's current
        // orientation.
        String storagePath2 = ContentFileManager.toStoragePath(str2);
        int storageId = com.draratro.drbd.mobile.reader.librarycode.util.StorageUtil.getStorageId(ClientConfigMgr.getAppContext(), str2);
        book.setStorage_path(storagePath2);
        book.setStorage_id(storageId);
        book.setIs_purchased(false);
        book.setBook_state("new");
        book.getBookType();
        book.setUserPrefs(getDefaultOrientationFlag());
        book.setContent_owner("content_owner_external");
        book.setDisplayStatus(true);
    }

    /**
     * Repoints an existing book to file str: it resets the created date, storage path and storage
     * id and sets the state to "new", leaving title, ownership and book id as they were. Callers
     * must save the book themselves, as addBookFromFileNameHelper2 does.
     */
    public static void updateStoragePath(Book book, String str) {
        book.setCreateddate(new Timestamp(System.currentTimeMillis()));
        String storagePath = ContentFileManager.toStoragePath(str);
        int storageId = com.draratro.drbd.mobile.reader.librarycode.util.StorageUtil.getStorageId(ClientConfigMgr.getAppContext(), str);
        book.setStorage_path(storagePath);
        book.setStorage_id(storageId);
        book.setBook_state("new");
    }

    /**
     * Clears the duplicate table first, then calls convertTo_NotDownloaded(false) on every
     * physical Sony book.
     */
    public static void markSdBooksNotDownloaded() {
        LogAdapter.verbose("BookUtils", "DB doSDRemove: START");
        BookDbOperation.getInstance().resetDupesDBTable();
        Iterator<Book> it = BookDbOperation.getInstance().getAllSonyPhysicalBooks().iterator();
        while (it.hasNext()) {
            it.next().convertTo_NotDownloaded(false);
        }
    }

    /**
     * Returns true for None, DrmExpired and PasswordRequired. For other errors, MNB, dotbook and
     * XMDF files are retried through the legacy metadata service of the current SonyActivity.
     * Failing that, only an MNB file whose error is TryLegacyViewer is accepted. Example: an XMDF
     * file with TryLegacyViewer that the service rejects returns false, while an MNB file with the
     * same error returns true.
     */
    public static boolean canOpenBook(Context context, String str) {
        boolean z;
        LogAdapter.verbose("BookUtils", "getCanOpen() : " + str);
        ReaderErrors.DocumentOpenErrors playable = ThumbMeta.checkPlayableContent(context, str);
        LogAdapter.info("BookUtils", "error : " + playable.toString());
        if (playable != ReaderErrors.DocumentOpenErrors.None && playable != ReaderErrors.DocumentOpenErrors.DrmExpired && playable != ReaderErrors.DocumentOpenErrors.PasswordRequired) {
            ReadingEnums.DocumentType fromFileName = ReadingEnums.DocumentType.getTypeFromFileName(str);
            AppCompatActivity currentActivity;
            if ((fromFileName == ReadingEnums.DocumentType.MNB || fromFileName == ReadingEnums.DocumentType.DOTBOOK || fromFileName == ReadingEnums.DocumentType.XMDF)
                    && (currentActivity = ReaderApp.getCurrentActivity2()) instanceof SonyActivity) {
                LogAdapter.verbose("BookUtils", "check playable by LegacyViewer");
                LegacyServiceIf legacyServiceIf = ((SonyActivity) currentActivity).getLegacyServiceIf();
                if (legacyServiceIf != null) {
                    // The call is built by hand: interface token, then the path, sent as
                    // transaction code 2. The reply carries any remote exception and then an int,
                    // where non-zero means the service can open the file. Both parcels are
                    // recycled whether the call succeeds or throws.
                    try {
                        LegacyServiceProxy legacyServiceProxy = (LegacyServiceProxy) legacyServiceIf;
                        Parcel obtain = Parcel.obtain();
                        Parcel obtain2 = Parcel.obtain();
                        // Ask the legacy metadata service whether it can open the file
                        try {
                            obtain.writeInterfaceToken("com.draratro.drbd.mobile.reader.librarycode.services.ILegacyMetadataService");
                            obtain.writeString(str);
                            legacyServiceProxy.remote.transact(2, obtain, obtain2, 0);
                            obtain2.readException();
                            z = obtain2.readInt() != 0;
                        } catch (Throwable th) {
                            obtain2.recycle();
                            obtain.recycle();
                            throw th;
                        }
                        obtain2.recycle();
                        obtain.recycle();
                        LogAdapter.verbose("BookUtils", "canLegacyViewerOpen ? " + z);
                    } catch (RemoteException e) {
                        z = false;
                    }
                } else {
                    LogAdapter.info("BookUtils", "couldn't get serviceIf");
                    z = false;
                }
                if (z) {
                    return true;
                }
            } else {
                z = false;
            }
            // z is always false at this point, because a true answer has already returned.
            return !z && playable == ReaderErrors.DocumentOpenErrors.TryLegacyViewer && fromFileName == ReadingEnums.DocumentType.MNB;
        }
        return true;
    }

    /**
     * Maps the configuration orientation to a stored preference value: portrait (1) gives 5456,
     * landscape (2) gives 5520, anything else gives 0. A missing app context is treated as
     * portrait.
     */
    public static int getDefaultOrientationFlag() {
        int i = 1;
        try {
            i = ClientConfigMgr.getAppContext().getResources().getConfiguration().orientation;
        } catch (NullPointerException unused) {
        }
        return i == 1 ? 5456 : i == 2 ? 5520 : 0;
    }

    public static ThumbMeta.Metadata getMetadata(Activity activity, String str, String str2) {
        return ThumbMeta.metadata(activity, str, str2, null);
    }

    /**
     * The lookup uses the extension only and ignores case. Unknown extensions fall back to EPUB,
     * so "notes.txt" yields application/epub+zip. The .zip and .cbz types never appear in
     * getMimeToExtensionMap.
     */
    public static String getMimeType(String str) {
        String str2;
        if (str.toLowerCase().endsWith(".pdf")) {
            str2 = "application/pdf";
        } else if (str.toLowerCase().endsWith(".epub")) {
            str2 = "application/epub+zip";
        } else if (str.toLowerCase().endsWith(".zbf")) {
            str2 = "application/xmdf";
        } else if (str.toLowerCase().endsWith(".book")) {
            str2 = "application/x-dotbook";
        } else if (str.toLowerCase().endsWith(".mnh")) {
            str2 = "application/vnd.sony.mnb";
        } else if (str.toLowerCase().endsWith(".cbz")) {
            str2 = "application/cbz";
        } else {
            str2 = str.toLowerCase().endsWith(".zip") ? "application/zip" : "application/epub+zip";
        }
        LogAdapter.verbose("BookUtils", "getMimetypeFromPath: " + str2);
        return str2;
    }

    /**
     * Built once, so later changes to the configured media types are not picked up. Types other
     * than epub, pdf, zbf, book and mnh are logged and left out, so the map can hold fewer entries
     * than the configuration lists.
     */
    public static synchronized HashMap getMimeToExtensionMap() {
        synchronized (BookUtils.class) {
            if (mediaTypeMap == null) {
                mediaTypeMap = new HashMap();
                for (String str : ClientConfigMgr.supportedMediaTypes()) {
                    String sb = "." + str;
                    if (sb.equals(".epub")) {
                        mediaTypeMap.put("application/epub+zip", ".epub");
                    } else if (sb.equals(".pdf")) {
                        mediaTypeMap.put("application/pdf", ".pdf");
                    } else if (sb.equals(".zbf")) {
                        mediaTypeMap.put("application/xmdf", ".zbf");
                    } else if (sb.equals(".book")) {
                        mediaTypeMap.put("application/x-dotbook", ".book");
                    } else if (sb.equals(".mnh")) {
                        mediaTypeMap.put("application/vnd.sony.mnb", ".mnh");
                    } else {
                        LogAdapter.error("BookUtils", "invalid  : " + sb);
                    }
                }
            }
        }
        return mediaTypeMap;
    }

    /**
     * Suffix test that ignores case: "Book.EPUB" is lowercased and matches ".epub" when EPUB is
     * configured. The cached array is read under the class lock and scanned outside it.
     */
    public static boolean isSupportedSuffix2(String str) {
        boolean z;
        String lowerCase = str.toLowerCase();
        String[] strArr;
        synchronized (BookUtils.class) {
            if (supportedSuffixes == null) {
                supportedSuffixes = (String[]) getMimeToExtensionMap().values().toArray(new String[0]);
            }
            strArr = supportedSuffixes;
        }
        int length = strArr.length;
        int i = 0;
        while (true) {
            if (i >= length) {
                z = false;
                break;
            }
            if (lowerCase.endsWith(strArr[i])) {
                z = true;
                break;
            }
            i++;
        }
        LogAdapter.verbose("BookUtils", "isSupportedSuffix() filePath : " + str + " support : " + z);
        return z;
    }

    /**
     * If any purchased book in the series is not hidden while this book is displayed, the method
     * returns without changes. Otherwise it deletes every unpurchased book in the series and
     * clears that series id from the completed_series_title_ids preference. It also resets the
     * long preference stored under that id to 0.
     */
    public static void cleanupSeriesBooks(Book book) {
        ArrayList<Book> allPurchasedSeriesBooks = BookDbOperation.getInstance().getAllPurchasedSeriesBooks(book);
        if (allPurchasedSeriesBooks.size() > 0) {
            Iterator<Book> it = allPurchasedSeriesBooks.iterator();
            while (it.hasNext()) {
                if (!it.next().isHiddenState() && book.getDisplayStatus()) {
                    return;
                }
            }
        }
        ArrayList<Book> unpurchasedSeriesBooks = BookDbOperation.getInstance().getUnpurchasedSeriesBooks(book);
        // The series id comes from the first unpurchased book only, and is null when there are
        // none.
        String sonyPublicationNameId = unpurchasedSeriesBooks.size() > 0 ? unpurchasedSeriesBooks.get(0).getSonyPublicationNameId() : null;
        Iterator<Book> it2 = unpurchasedSeriesBooks.iterator();
        while (it2.hasNext()) {
            it2.next().delete(false);
        }
        if (sonyPublicationNameId != null && !sonyPublicationNameId.isEmpty()) {
            Set<String> stringSetValue = AppPreferencesIf.getInstance().getStringSetValue("completed_series_title_ids");
            if (stringSetValue != null && stringSetValue.size() > 0) {
                stringSetValue.remove(sonyPublicationNameId);
            }
        }
        // The preference set is re-read, and written back only if it is still non-empty after the
        // removal.
        Set<String> stringSetValue2 = AppPreferencesIf.getInstance().getStringSetValue("completed_series_title_ids");
        if (stringSetValue2 != null && stringSetValue2.contains(sonyPublicationNameId)) {
            stringSetValue2.remove(sonyPublicationNameId);
            if (stringSetValue2.size() > 0) {
                AppPreferencesIf.getInstance().setStringSetValue("completed_series_title_ids", stringSetValue2);
            }
        }
        AppPreferencesIf.getInstance().setLongValue(sonyPublicationNameId, 0L);
    }

    /**
     * Sets the book with entitlement key str back to state "download" and saves it; an unknown key
     * is only logged.
     */
    public static void resetEntitlementToDownload(String str) {
        LogAdapter.verbose("BookUtils", "resetEntitlementToDownlad() entPrimaryKey : " + str);
        Book bookByPrimaryKey = BookDbOperation.getInstance().getBookByPrimaryKey(str);
        if (bookByPrimaryKey != null) {
            bookByPrimaryKey.setBook_state("download");
            BookDbOperation.getInstance().update(bookByPrimaryKey, false);
            return;
        }
        LogAdapter.verbose("BookUtils", "book returned from getBookByPrimaryKey for primaryKey=" + str + " is NULL.");
    }

    /**
     * Stores the status in the callback's AtomicReference and wakes one thread waiting on that
     * reference's monitor, holding the monitor as Object.notify requires. A null callback is
     * ignored.
     */
    public static void notifyCallback(BookAddCallback bookLoadCallback, BookStatus bookStatus) {
        if (bookLoadCallback != null) {
            synchronized ((AtomicReference) bookLoadCallback.result) {
                LogAdapter.verbose("BookUtils", "Notifying: " + bookStatus.toString());
                ((AtomicReference) bookLoadCallback.result).set(bookStatus);
                ((AtomicReference) bookLoadCallback.result).notify();
            }
        }
    }

    /**
     * Merges the external book database into book.db after its sanity check. A book unknown by
     * both path and id is added; an entitlement is added only if canOpenBook accepts its path. A
     * book already stored at the same path instead takes the external web detail, modified date
     * and state.
     */
    public static void syncFromExtDB2() {
        Book bookByAbsolutePath;
        LogAdapter.verbose("BookUtils", "syncFromExtDB() start");
        ExternalBookDbOperation.getInstance().performSanityCheck();
        Iterator<Book> it = ExternalBookDbOperation.getInstance().getAll().iterator();
        while (it.hasNext()) {
            Book next = it.next();
            // Each external book carries primary key -1, not its external key, into the lookups
            // and inserts below.
            next.setPrimaryKey(-1);
            LogAdapter.verbose("BookUtils", next.getTitle() + "\n isPurchased : " + next.isIs_purchased() + "\n contentOwner : " + next.getContent_owner());
            if (next.isContentOwner_NotEntitlement()) {
                LogAdapter.verbose("BookUtils", "not entitlement");
                bookByAbsolutePath = BookDbOperation.getInstance().getBookByAbsolutePath(next.getAbsolutePath(ClientConfigMgr.getAppContext()));
                if (bookByAbsolutePath == null) {
                    if (BookDbOperation.getInstance().getBookByID(next.getBookid()) == null) {
                        LogAdapter.verbose("BookUtils", "Adding Book from extDB:");
                        BookDbOperation.getInstance().addBook(next);
                    }
                    continue;
                }
                LogAdapter.verbose("BookUtils", "Exist in book.db. CopyCustomization from extDB");
                bookByAbsolutePath.setWeb_detail(next.getWeb_detail());
                bookByAbsolutePath.setModifieddate(next.getModifieddate());
                bookByAbsolutePath.setBook_state(next.getBook_state());
                BookDbOperation.getInstance().update(bookByAbsolutePath, false);
            } else {
                LogAdapter.verbose("BookUtils", "entitlement");
                String absolutePath = next.getAbsolutePath(ClientConfigMgr.getAppContext());
                bookByAbsolutePath = BookDbOperation.getInstance().getBookByAbsolutePath(absolutePath);
                if (bookByAbsolutePath == null) {
                    boolean canOpenBook = canOpenBook(ClientConfigMgr.getAppContext(), absolutePath);
                    if (BookDbOperation.getInstance().getBookByID(next.getBookid()) == null && canOpenBook) {
                        LogAdapter.verbose("BookUtils", "Adding book from extDB:");
                        BookDbOperation.getInstance().addBook(next);
                    }
                    continue;
                }
                LogAdapter.verbose("BookUtils", "Exist in book.db. CopyCustomization from extDB");
                bookByAbsolutePath.setWeb_detail(next.getWeb_detail());
                bookByAbsolutePath.setModifieddate(next.getModifieddate());
                bookByAbsolutePath.setBook_state(next.getBook_state());
                BookDbOperation.getInstance().update(bookByAbsolutePath, false);
            }
        }
        LogAdapter.verbose("BookUtils", "syncFromExtDB() end");
    }
}

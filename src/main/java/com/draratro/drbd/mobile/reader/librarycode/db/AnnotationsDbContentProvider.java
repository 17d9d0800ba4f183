/*
 * Exposes the annotations table as a content provider, routing each URI by its matcher code: 1
 * carries a book path, 2 carries a row id, and anything else uses the caller's selection. Reads
 * and writes go through the AnnotationDbOperation singleton, and books are looked up through
 * BookDbOperation. When the URI has request_sync=true, insert queues a remote create, delete
 * queues a remote delete for each removed row, and a book-scoped query starts a background pull.
 * The cloud-sync error handler is built in onCreate, rebuilt when a pull switches to another book,
 * and shared with the pull thread under a lock.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.draratro.drbd.mobile.reader.librarycode.ReaderKit2.AppMarkupStore;
import com.draratro.drbd.mobile.reader.librarycode.externalif.BookmarksIf;
import com.draratro.drbd.mobile.reader.librarycode.externalif.CloudSyncErrorHandler;
import com.draratro.drbd.mobile.reader.librarycode.externalif.ExternalTask;
import com.draratro.drbd.mobile.reader.librarycode.externalif.ExternalTaskScheduler;
import com.draratro.drbd.mobile.reader.librarycode.externalif.HandleBookmarks;
import com.draratro.drbd.mobile.reader.librarycode.externalif.ICloudSyncErrorHandler;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.webapi.WebApiConstants;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AnnotationsDbContentProvider extends ContentProvider {
	public boolean deleteByAnno = false;
	public ICloudSyncErrorHandler cloudSyncErrorHandler;
	/**
	 * Sync id of the book last pulled, starting empty; a pull compares against it to decide
	 * whether to rebuild the error handler.
	 */
	public String syncBookId = "";
	/**
	 * Guards cloudSyncErrorHandler, which is written on the caller's thread and read on the pull
	 * executor's thread.
	 */
	public final Object lock = new Object();

	/**
	 * Decodes a position blob with the platform default charset and normalises it as a CFI string.
	 * A null blob, or text equal to "(null)" in any case, yields null, so callers can tell a point
	 * annotation (no end) from a range.
	 */
	private String getCfiFromByte(byte[] txt)
	{
		if(txt != null)
		{
			String strFromBlob = new String(txt);
			strFromBlob = AppMarkupStore.NormalizeCfiString(strFromBlob);
			if("(null)".equalsIgnoreCase(strFromBlob))
			{
				return null;
			}
			else
			{
				return strFromBlob;
			}
		}
		return null;
	}


	/**
	 * Queues the remote delete first, from the annotation already in memory, then removes the row
	 * by primary key and returns the count plainDelete reports.
	 */
	private int deleteAnnoByAnno(Annotation anno, boolean requestSync) {
		if (requestSync)
			requestMarkupSyncDeleteProc(anno);
		return AnnotationDbOperation.getInstance().plainDelete("annotations",
				AnnotationColumns._ID + "=?", new String[]{Integer.toString(anno.getPrimaryKey())});
	}

	/**
	 * Nothing is held open here, so there is nothing to release.
	 */
	@Override
	public void shutdown() {
	}

	/**
	 * Returns no MIME type for any URI.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public boolean onCreate() {
		LogAdapter.verbose("AnnotationsDbContentProvider", "onCreate()");
		// Sets up the handler here so it exists before any query can start a pull.
		setupCloudSyncErrorHandling();
		return true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		LogAdapter.verbose("AnnotationsDbContentProvider", "delete()");

		// Sync is requested only when the parameter is exactly "true"; "True" or "1" leaves it
		// off.
		Boolean requestSync = false;
		final String requestSyncString = uri.getQueryParameter("request_sync");
		if (requestSyncString != null && requestSyncString.equals("true"))
			requestSync = true;

		LogAdapter.debug("AnnotationsDbContentProvider", "delete: requestSync: "+requestSync+", "+uri+", "+selection+", "+Arrays.toString(selectionArgs));

		int count = 0;
		boolean byAnno = true;
		String where;
		ArrayList<Annotation> listAnno = null;
		String query;
		String[] args;
		switch (AnnotationDbContentDescriptor.uriMatcher.match(uri)) {
			// Book-path URI: rows of that book are matched against CFIs in selectionArgs rather
			// than all being deleted, and selection is ignored. An unknown path leaves listAnno
			// null, so the call returns 0.
			case 1:
				deleteByAnno = byAnno = false;
				String bookPath = uri.getLastPathSegment();
				Book book = BookDbOperation.getInstance().getBookByAbsolutePath(bookPath);
				if(book != null)
				{
					query = "SELECT * from annotations WHERE books_db_id=?";
					listAnno = AnnotationDbOperation.getInstance().getAnnList(query,
							new String[]{String.valueOf(book.getPrimaryKey())});
				}
				break;
			// The last path segment is bound as the _id value, so at most the row with that id is
			// loaded.
			case 2:
				deleteByAnno = byAnno = true;
				String last_seg = uri.getLastPathSegment();
				query = "SELECT * from annotations WHERE _id=?";
				args = new String[]{last_seg};
				listAnno =  AnnotationDbOperation.getInstance().getAnnList(query, args);
				break;
			default:
				deleteByAnno = byAnno = true;
				// The caller's selection is appended to the SELECT and selectionArgs are bound to
				// it; a null selection loads, and so deletes, every annotation.
				if (selection!=null) {
					where = "SELECT * FROM annotations WHERE " + selection;
					listAnno = AnnotationDbOperation.getInstance().getAnnList(where, selectionArgs);
				} else
					listAnno =  AnnotationDbOperation.getInstance().getAnnList("SELECT * FROM annotations", null);
				break;
		}

		if (listAnno != null) {
			for(int i = 0; i!= listAnno.size(); i++)
			{
				Annotation anno = listAnno.get(i);
				if(byAnno) {
					count += deleteAnnoByAnno(anno, requestSync);
				} else {
					String single_cfi = this.getCfiFromByte(anno.getStartPos());
					String double_cfi = this.getCfiFromByte(anno.getEnd_pos());
					// Point annotation: only its start CFI is compared, case-insensitively, with
					// selectionArgs[0]. Every matching row is deleted and added to count. A null
					// or empty selectionArgs deletes nothing in this mode.
					if(single_cfi != null && double_cfi == null &&
							selectionArgs != null && selectionArgs.length > 0) {
						if (single_cfi.equalsIgnoreCase(selectionArgs[0])) {
							LogAdapter.debug("AnnotationsDbContentProvider", "Match markup");
							// Delete the annotation
							count += deleteAnnoByAnno(anno, requestSync);
						}
					} else if(single_cfi != null && double_cfi != null &&
						selectionArgs != null && selectionArgs.length > 1) {
						if(single_cfi.equalsIgnoreCase(selectionArgs[0])
							&& double_cfi.equalsIgnoreCase(selectionArgs[1])) {
							LogAdapter.debug("AnnotationsDbContentProvider", "Match markup");
							return deleteAnnoByAnno(anno, requestSync);
						}
					}
				}
			}
		}
		return count;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		LogAdapter.verbose("AnnotationsDbContentProvider", "insert()");
		//Generate MARKUP__ID string for each record
		Timestamp ts = new Timestamp((new Date()).getTime());
		// Any markupid the caller supplied is replaced by the current time as Timestamp text.
		values.put("markupid", ts.toString());
		long _id = -1;
		switch (AnnotationDbContentDescriptor.uriMatcher.match(uri)) {
			// The book's primary key is written into books_db_id. If the path names no book,
			// nothing is inserted and _id stays -1.
			case 1:
				String bookPath = uri.getLastPathSegment();
				Book book = BookDbOperation.getInstance().getBookByAbsolutePath(bookPath);
				if (book != null) {
					values.put("books_db_id", book.getPrimaryKey());
					_id = AnnotationDbOperation.getInstance().plainInsert("annotations", null, values);
				}
				break;
			case 2:
				// Integer.valueOf throws NumberFormatException if the last segment is not numeric,
				// so nothing is inserted.
				values.put(AnnotationColumns._ID, Integer.valueOf(uri.getLastPathSegment()));
				_id = AnnotationDbOperation.getInstance().plainInsert("annotations", null, values);
				break;
			default:
				_id = AnnotationDbOperation.getInstance().plainInsert("annotations", null, values);
				break;
		}

		Boolean requestSync = false;
		final String requestSyncString = uri.getQueryParameter("request_sync");
		if (requestSyncString != null && requestSyncString.equals("true"))
			requestSync = true;

		LogAdapter.debug("AnnotationsDbContentProvider", "insert: requestSync: "+requestSync+", "+uri+", values: "+values);

		// A create sync is queued only when a row was actually inserted and request_sync was set.
		if (-1 != _id && requestSync)
			requestMarkupSyncCreateProc((int) _id);

		// Built from the new id, or from -1 when no row was inserted.
		Uri result = AnnotationDbContentDescriptor.getURI((int)_id, false);

		return result;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		LogAdapter.verbose("AnnotationsDbContentProvider", "query()");

		Cursor cursor = null;
		switch (AnnotationDbContentDescriptor.uriMatcher.match(uri)) {
			// A pull is started before the local query, but it runs on another thread and is not
			// waited for. An unknown book path returns a null cursor, and selection and
			// selectionArgs are ignored here.
			case 1:
				String bookPath = uri.getLastPathSegment();

				Boolean requestSync = false;
				final String requestSyncString = uri.getQueryParameter("request_sync");
				if (requestSyncString != null && requestSyncString.equals("true"))
					requestSync = true;

				Book book = BookDbOperation.getInstance().getBookByAbsolutePath(bookPath);

				if (requestSync && book != null)
					requestMarkupSyncPullProc(book);

				if (book != null) {
					cursor = AnnotationDbOperation.getInstance().plainQuery("annotations", projection, "books_db_id=?", new String[]{String.valueOf(book.getPrimaryKey())}, null, null, sortOrder);

				}
				break;
			case 2:
				// The id comes from the path, and the caller's selection and selectionArgs are
				// ignored.
				String query = AnnotationColumns._ID + "=?";
				String[] arg = {uri.getLastPathSegment()};
				cursor = AnnotationDbOperation.getInstance().plainQuery("annotations", projection, query, arg, null, null, sortOrder);
				break;
			default:
				cursor = AnnotationDbOperation.getInstance().plainQuery("annotations", projection, selection, selectionArgs, null, null, sortOrder);
				break;
		}

		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// No rows are changed; values and selection are ignored and 0 is returned.
		return 0;
	}

	private ICloudSyncErrorHandler getCloudSyncErrorHandler() {
		synchronized (lock) {
			return cloudSyncErrorHandler;
		}
	}

	private void setCloudSyncErrorHandler(ICloudSyncErrorHandler cloudSyncErrorHandler) {
		synchronized (lock) {
			this.cloudSyncErrorHandler = cloudSyncErrorHandler;
		}
	}

	/**
	 * Builds a fresh handler with network error display off and a replacement from
	 * NetworkMarkupSyncFailed to NetworkReadPosSyncFailed. Replacing the shared instance resets
	 * whatever state the previous one carried.
	 */
	private void setupCloudSyncErrorHandling() {
		LogAdapter.verbose("AnnotationsDbContentProvider", "setupCloudSyncErrorHandling()");
		final ICloudSyncErrorHandler cloudSyncErrorHandler = new CloudSyncErrorHandler();
		cloudSyncErrorHandler.setShowNetworkError(false);
		cloudSyncErrorHandler.addNetworkErrorReplacement(WebApiConstants.Errors.NetworkMarkupSyncFailed, WebApiConstants.Errors.NetworkReadPosSyncFailed);
		setCloudSyncErrorHandler(cloudSyncErrorHandler);
	}

	private void requestMarkupSyncPullProc(Book book) {
		// The handler is rebuilt only when the book changes, so repeated pulls of the same book
		// share one handler and its once-only error display.
		if (!syncBookId.equals(book.getSyncBookId()))
			setupCloudSyncErrorHandling();
		syncBookId = book.getSyncBookId();

		// Do the Bookmark network sync on another thread so that we do not kill the main one
		AnnotationsDbContentProvider.markupSyncPullTask bgTask = new AnnotationsDbContentProvider.markupSyncPullTask();
		bgTask.book = book;
		ExecutorService executor = Executors.newSingleThreadExecutor();
		// The runnable is an inner class of bgTask, so it needs bgTask.new to reach the book and
		// this provider's handler.
		executor.submit(bgTask.new markupSyncPullTaskRunnable());

	}

	/**
	 * Reads the new row back so the Annotation carries every stored column, including the
	 * generated _id and books_db_id. It then queues a type-2 task with opcode 1 for the remote
	 * create. sync_status is set to "true" only on this in-memory copy, and RuntimeExceptions are
	 * logged so insert still returns its URI.
	 */
	private void requestMarkupSyncCreateProc(int anno_id) {
		// pick up data from new row
		Cursor creCu = AnnotationDbOperation.getInstance().plainQuery("annotations", null, AnnotationColumns._ID + "=?", new String[]{Integer.toString(anno_id)}, null, null, null);

		if (creCu != null && creCu.moveToFirst()) {
			Annotation ann = null;
			ann = new Annotation(creCu);
			Book usedBook = BookDbOperation.getInstance().getBookByPrimaryKey(String.valueOf(ann.getBooksDbId()));
			creCu.close();

			try {
				ann.setSync_status("true");

				BookmarksIf biIf = new BookmarksIf();
				biIf.setAnn(ann);
				biIf.setmAnnotationDbOperation(AnnotationDbOperation.getInstance());
				biIf.setOpcode(1);
				biIf.setBook(usedBook);

				ExternalTask mymarkupCreate = new ExternalTask(2);
				mymarkupCreate.setObj(biIf);
				ExternalTaskScheduler.getInstance().addTask(mymarkupCreate);

			} catch (RuntimeException e) {
				LogAdapter.verbose("ReadingActivity BackgroundTask: ", "exception: " + e.toString());
			}
		}
	}

	/**
	 * Same pattern as the create request but with opcode 3. It works from the annotation object
	 * because the row is deleted right after this call.
	 */
	private void requestMarkupSyncDeleteProc(Annotation ann) {
		Book usedBook = BookDbOperation.getInstance().getBookByPrimaryKey(String.valueOf(ann.getBooksDbId()));
		ann.setSync_status("true");

		BookmarksIf biIf = new BookmarksIf();
		biIf.setAnn(ann);
		biIf.setmAnnotationDbOperation(AnnotationDbOperation.getInstance());
		biIf.setOpcode(3);
		biIf.setBook(usedBook);

		ExternalTask mymarkupDelete = new ExternalTask(2);
		mymarkupDelete.setObj(biIf);
		ExternalTaskScheduler.getInstance().addTask(mymarkupDelete);
	}

	/**
	 * Holds the book for the pull; the runnable is an inner class so it can read that book and the
	 * provider's shared error handler.
	 */
	public class markupSyncPullTask {
		public Book book;
		public class markupSyncPullTaskRunnable implements Runnable {
			/**
			 * Bound to the main looper, so it can be built on whatever thread calls query.
			 */
			public final Handler handler = new Handler(Looper.getMainLooper());
			@Override
			public void run() {
				// Read through the lock because the provider thread may replace it at any time.
				// The pull is opcode 0 and needs only the book, not an annotation.
				ICloudSyncErrorHandler cloudSyncErrorHandler = getCloudSyncErrorHandler();
				BookmarksIf biIf = new BookmarksIf();
				biIf.setBook(book);
				biIf.setOpcode(0);
				biIf.setMarkupSyncErrorHandler(cloudSyncErrorHandler);
				ExternalTask mymarkupPull = new ExternalTask(2);
				mymarkupPull.setObj(biIf);

				// Now do the network sync
				HandleBookmarks future = new HandleBookmarks(mymarkupPull);
				// Make sure the error message is shown only once per run
				// persisting through more than one call of the sync
				cloudSyncErrorHandler.showLastNetworkErrorOnce();

				// Post an empty callback to the main thread
				final Runnable r = new Runnable() {
					@Override
					public void run() {
					}
				};
				handler.post(r);
			}
		}
	}

}

/*
 * Starts one book download through the native service bridge and answers the bridge's callbacks
 * for it. download() stores the task and its Download in two static fields, checks that the chosen
 * storage is present and has room, then calls the bridge's Download with the resolved URL and a
 * size limit. While the transfer runs, onStart, onProgress and onError read the same static fields
 * to tell the bridge to continue or cancel, and onProgress sends progress notifications to the
 * download's handler. sendResult reports the outcome to the book database and the handler, then
 * clears the current download.
 */
package com.draratro.drbd.reader.servicenwif;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.draratro.drbd.mobile.reader.librarycode.util.StorageUtil;

import com.draratro.drbd.java.net.UrlDecoder;
import com.draratro.drbd.reader.android.util.FlenameUtil;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.java.drm.DRMTools;
import com.draratro.drbd.reader.java.drm.DRMType;
import com.draratro.drbd.reader.servicedb.ServiceSidePref;
import com.draratro.drbd.reader.servicejniif.EventListener;
import com.draratro.drbd.reader.servicejniif.ReaderServiceBridge;
import com.draratro.drbd.reader.servicejniif.ServiceCoreCallBack;
import com.draratro.drbd.reader.webapi.WebApiConstants;

import java.io.File;
import java.util.HashMap;

import app.resources.ErrorLogUtil;

import platform.PlatformInterface;

public class HandleDownload {

	/*
	 * --------------------------------------------------------------------
	 * The following variables are set when a download starts. The current
	 * download is cleared once its result has been sent.
	 * --------------------------------------------------------------------
	 */
	public static ServiceTask currentTask = null;
	/**
	 * Both are single static slots shared by download(), the callbacks and sendResult, so a new
	 * download() call replaces whatever download was current.
	 */
	public static Download currentDownload = null;


	/**
	 * Starts the download carried by the task. Failures before the native call are reported
	 * through sendResult; exceptions are printed and also reported as a failed result.
	 */
	public static void download(ServiceTask serviceTask)
	{
		ServiceCoreCallBack serviceCB = new ServiceCoreCallBack(serviceTask.getPlatformInterface());

		currentTask = serviceTask;
		// The task's payload must be a Download; any other type throws ClassCastException here,
		// before the try block, so it reaches the caller instead of sendResult.
		currentDownload = (Download) serviceTask.getObj();

		serviceCB.setHandler(currentDownload.getHandler());
		try {
			long book_size = currentDownload.getDownloadFileSizeBytes();
			int storageID = currentDownload.getDownloadStorageId();
			// Only a non-zero storage id, meaning storage other than internal, is checked for
			// presence; a missing one ends the download with E_IO_MEMORY_CARD_NOT_FOUND.
			if (storageID != 0) {
				Context context = currentDownload.getContext();
				if ((storageID == 0 && !StorageUtil.isInternalStorageAvailable())
						|| (storageID != 0 && !StorageUtil.isStorageAvailable(storageID, context))) {
					sendResult(currentDownload.getHandler(),
							currentDownload.getUrl(), "", false, 0, "E_IO_MEMORY_CARD_NOT_FOUND");
					return;
				}
			}
			if(!isStorageAvailableToDownloadBook(book_size,storageID,currentDownload.getContext())) {
				sendResult(currentDownload.getHandler(),
						currentDownload.getUrl(), "", false, 0, "E_IO_OUT_OF_DISK_SPACE");
				return;
			}

			long limitsize_disk = 0;
			try {
				limitsize_disk = serviceTask.getPlatformInterface().getContentDownloadLimitSizeBytes();
			} catch (Exception ex) {}
			LogAdapter.verbose("Service Module HandleDownload ", "limitsize_disk: " + limitsize_disk);

			// The bridge always gets a positive limit: a zero, negative or unreadable limit (the
			// catch above leaves 0) becomes 1.
			if (limitsize_disk <= 0)
				limitsize_disk = 1;


			// A URL the platform already records as a book skips both native calls below.
			boolean double_book = ServiceSidePref.getInstance().getpIf().checkDoubleBookByUrl(currentDownload.getUrl());

			String url = currentDownload.getUrl();
			String full_file_loc;

			if (url.startsWith("http%3A%2F%2F") || url.startsWith("https%3A%2F%2F")) {
				url = UrlDecoder.decode(url);
				LogAdapter.verbose("Service Module HandleDownload ", "url decoded: " + url);
			}

			if (double_book == false) {
				// Under Marlin the download directory is created if absent and exported to native
				// code as ADOBE_DE_DOC_FOLDER before the call, and a full target file name is
				// built inside it; other DRM types pass an empty target path.
				if (DRMTools.getInstance().getDRMType() == DRMType.MARLIN) {
					String directory = currentDownload.getDownloadDirectory();

					File f = new File(directory);
					if (!f.exists()) {
						f.mkdirs();
					}
					ReaderServiceBridge.nativeSetenv("ADOBE_DE_DOC_FOLDER", directory);

					full_file_loc = FlenameUtil.createFileName(url, currentDownload.getAccrualMethod(), currentDownload.getBook_name(), currentDownload.getAuthor(), directory);

					serviceCB.GetRemoteServiceBridge().Download(currentDownload.getDrmType(),
							url,
							null,
							currentDownload.getServiceID(),
							currentDownload.getActionTokenUrl(),
							limitsize_disk,
							currentDownload.getData(),
							full_file_loc);
				}else{
					serviceCB.GetRemoteServiceBridge().Download(currentDownload.getDrmType(),
							url,
							null,
							currentDownload.getServiceID(),
							currentDownload.getActionTokenUrl(),
							limitsize_disk,
							currentDownload.getData(),
							"");
				}
			}

		} catch (Exception e1) {
			// Any exception above is reported as a failed result whose error text is the
			// exception's toString().
			e1.printStackTrace();
			if (currentDownload != null) {
				sendResult(currentDownload.getHandler(),
						currentDownload.getUrl(), "", false, 0, String.valueOf(e1));
			}
		}

	}

	private static final String TAG = "HandleDownload";

	/**
	 * Free space must strictly exceed a 5242880-byte margin plus the needed size. Internal target:
	 * a 10485760-byte book needs more than 5242880 + 2 × 10485760 = 26214400 bytes. Other target:
	 * the same book needs more than 15728640 bytes on both that storage and internal storage;
	 * exactly equal space fails.
	 */
	private static boolean isStorageAvailableToDownloadBook(long bookSize,
			int selectedStorageId, Context context) {
		boolean isStorageAvailable = false;

		try {
			if (selectedStorageId == 0) //save in internal storage
			{
				long memory_size = StorageUtil.getFreeSpace(selectedStorageId, context);
				//internal storage needs 5 MB plus twice the file size
				long requiredSpaceToDownloadFileInBytes = 5242880L + (bookSize * 2);
				LogAdapter.verbose(TAG, "Book FileSize is " + bookSize + " bytes, Required File Space to download book is " + requiredSpaceToDownloadFileInBytes + " bytes.");
				isStorageAvailable = (memory_size > requiredSpaceToDownloadFileInBytes);
				if(!isStorageAvailable) {
					LogAdapter.verbose(TAG, "Required File Space of " + requiredSpaceToDownloadFileInBytes + " bytes to download book is less than the Available Internal Storage Space of " + memory_size + " bytes.");
				}
			}
			else//save in external storage
			{
				long ext_space = 0;
				ext_space = StorageUtil.getFreeSpace(selectedStorageId, context);
				long int_space = 0;
				int_space = StorageUtil.getFreeSpace(0, context);
				//both storages need 5 MB plus the file size
				long requiredSpaceToDownloadFileInBytes = 5242880L + bookSize;
				LogAdapter.verbose(TAG, "Book FileSize is " + bookSize + " bytes, Required File Space to download book is " + requiredSpaceToDownloadFileInBytes + " bytes.");
				isStorageAvailable = (ext_space > requiredSpaceToDownloadFileInBytes && int_space > requiredSpaceToDownloadFileInBytes);
				if(!isStorageAvailable) {
					LogAdapter.verbose(TAG, "Required File Space of " + requiredSpaceToDownloadFileInBytes + " bytes to download book is less than the Available External Storage Space of " + ext_space + " bytes and Internal Storage Space of " + int_space + " bytes.");
				}
			}
			return isStorageAvailable;
		}
		catch(Exception ex) {
			ErrorLogUtil.appendAndLogError(ex, new StringBuilder("Caught exception: "), TAG, ex);
		}
		return true; // storage is treated as available when the check fails
	}

	/**
	 * Decides only from cancellation state: C_CANCEL when the Download is canceled or its task's
	 * cancelled flag is set, otherwise C_CONTINUE, also when no download is current.
	 */
	public static EventListener.Command onError(String event, int errno, String text) {

		if (currentDownload == null) {
			LogAdapter.verbose(TAG+"::onError", "downloadObj is null, returning.");
			return EventListener.Command.C_CONTINUE;
		}

		if (currentDownload.isCanceled()) {
			LogAdapter.verbose(TAG+"::onError", "DOWNLOAD CANCELED!!!!");
			return EventListener.Command.C_CANCEL;
		}

		boolean task_was_canceled = false;
		synchronized (currentTask) {
			task_was_canceled = currentTask.cancelled;
		}

		if (task_was_canceled) {
			LogAdapter.verbose(TAG+"::onError", "DOWNLOAD TASK CANCELED!!!!");
			return EventListener.Command.C_CANCEL;
		}

		return EventListener.Command.C_CONTINUE;
	}

	/**
	 * Cancellation only sets the reply here; the progress steps below still run. A value above
	 * 100, or any call after 100 was recorded, returns C_CONTINUE without notifying, even when
	 * canceled.
	 */
	public static EventListener.Command onProgress(int progress, String state) {

		EventListener.Command cmd = EventListener.Command.C_CONTINUE;

		if (currentDownload == null ) {
			LogAdapter.verbose(TAG+"::onProgress", "downloadObj is null, returning.");
			return EventListener.Command.C_CONTINUE;
		}

		if (currentDownload.isCanceled()) {
			LogAdapter.verbose(TAG+"::onProgress", "DOWNLOAD CANCELED!!!!");
			cmd = EventListener.Command.C_CANCEL;
		}

		boolean task_was_canceled = false;
		synchronized (currentTask) {
			task_was_canceled = currentTask.cancelled;
		}

		if (task_was_canceled) {
			LogAdapter.verbose(TAG+"::onProgress", "DOWNLOAD TASK CANCELED!!!!");
			cmd = EventListener.Command.C_CANCEL;
		}

		boolean content_download_started = currentDownload.getContentDownloadStarted();

		LogAdapter.verbose(TAG+"::onProgress", "progress=" + progress);
		LogAdapter.verbose(TAG+"::onProgress", "content_download_started=" + content_download_started);
		LogAdapter.verbose(TAG+"::onProgress", "state=" + state);

		// Under Marlin, reports are ignored until one has state "content download complete"; that
		// report only sets the flag, so notifications begin with the next one. Other DRM types set
		// the flag on the first report.
		if (content_download_started == false) {
			if(DRMTools.getInstance().getDRMType()==DRMType.MARLIN) {
				if (state != null && state.equals("content download complete")) {
					currentDownload.setContentDownloadStarted(true);
				}
				return cmd;
			} else {
				currentDownload.setContentDownloadStarted(true);
			}

		}
		int last_progress = currentDownload.getLastProgress();
		LogAdapter.verbose(TAG+"::onProgress", "last_progress=" + last_progress);

		if(progress > 100)
		{
			LogAdapter.verbose(TAG+"::onProgress", "WARNING: Progress value is " + progress + "%. Returning C_CONTINUE.");
			return EventListener.Command.C_CONTINUE;
		}
		if(last_progress == 100)
			return EventListener.Command.C_CONTINUE;

		// Only strictly rising values or 100 get through: with last_progress 40, a report of 40 or
		// 35 returns here, 41 is recorded and notified.
		if (progress != 100 && progress < last_progress + 1)
			return cmd;

		currentDownload.setLastProgress(progress);

		// The notification carries the previous update time, read before it is overwritten with
		// now.
		long last_time = currentDownload.getLastProgressUpdateTime();
		long current_time = System.currentTimeMillis();

		LogAdapter.verbose(TAG+"::onProgress", "last_time=" + last_time);
		LogAdapter.verbose(TAG+"::onProgress", "current_time=" + current_time);

		currentDownload.setLastProgressUpdateTime(current_time);

		String url = currentDownload.getUrl();
		LogAdapter.verbose(TAG+"::onProgress", "url=\"" + url +"\", progress=" + progress);

		Handler service_handler = currentDownload.getHandler();

		if (service_handler == null) {
			LogAdapter.verbose(TAG+"::onProgress", "service_handler=null");
			return cmd;
		}

		String book_name = currentDownload.getBook_name();
		if(TextUtils.isEmpty(book_name) || book_name.equals(url))
			book_name = "";

		// Message 17 is given to handleMessage directly, so it runs synchronously on the calling
		// thread rather than through the handler's queue.
		Message notification = service_handler.obtainMessage(17);
		HashMap<String, Object> hash = new HashMap<>();
		hash.put("NotificationID", currentDownload.getNotification_id());
		hash.put("downloadBookUrl", url);
		hash.put("downloadBookName", book_name);
		hash.put("downloadBookPrimaryKey", currentDownload.getPrimary_key());
		hash.put("Progress", progress);
		hash.put("LastUpdateTime", last_time);
		hash.put("downloadBookAccrualMethod", currentDownload.getAccrualMethod());
		notification.obj = hash;
		service_handler.handleMessage(notification);

		return cmd;
	}

	/**
	 * Same checks and replies as onError.
	 */
	public static EventListener.Command onStart(String drm_type) {
		if (currentDownload == null ) {
			LogAdapter.verbose(TAG+"::onStart", "downloadObj is null, returning.");
			return EventListener.Command.C_CONTINUE;
		}

		if (currentDownload.isCanceled()) {
			LogAdapter.verbose(TAG+"::onStart", "DOWNLOAD CANCELED!!!!");
			return EventListener.Command.C_CANCEL;
		}

		boolean task_was_canceled = false;
		synchronized (currentTask) {
			task_was_canceled = currentTask.cancelled;
		}

		if (task_was_canceled) {
			LogAdapter.verbose(TAG+"::onStart", "DOWNLOAD TASK CANCELED!!!!");
			return EventListener.Command.C_CANCEL;
		}

		return EventListener.Command.C_CONTINUE;
	}

	/**
	 * Reads currentDownload throughout, so it must run while that download is still current; the
	 * url argument is only used for logging and the book-name check.
	 */
	public static void sendResult(Handler service_handler, String url, String file_loc,
			boolean result, int error_code, String error) {
		LogAdapter.verbose(TAG, "sendResult: url: " + url + ", filePath: " + file_loc + ", result: " + result + ", error_code: " + error_code + ", error: " + error + ", primary_key: " + currentDownload.getPrimary_key());
		// This path leaves the database, the handler and currentDownload untouched.
		if(error_code == -9999)
		{  //return before the current download information is cleared
			ServiceTaskHandler.processPrvTask();
			return;
		}

		try {
			if (file_loc != null && file_loc.length() > 0) {
				if(file_loc.startsWith("file://")){
					file_loc = file_loc.substring(7);
				}
				String debug = file_loc;
				LogAdapter.verbose(TAG, "brokerComplete download_file_path: "+debug);
			}
		} catch (Exception ex) {
			LogAdapter.error(TAG, "brokerComplete exception", ex);
		}

		WebApiConstants.Errors err = WebApiConstants.Errors.NothingToSeeMoveAlong;

		// Failures map by error text: E_CANCELED to Canceled, E_INCOMPATIBLE_ACTIVATION to
		// AuthorizedByAnotherUser, anything else, such as E_IO_OUT_OF_DISK_SPACE, to
		// GeneralSystemFailure; the raw text still travels as ErrorString.
		if(result == false)
		{
			if(error.equals("E_CANCELED"))
				err = WebApiConstants.Errors.Canceled;
			else if(error.equals("E_INCOMPATIBLE_ACTIVATION"))
				err = WebApiConstants.Errors.AuthorizedByAnotherUser;
			else
				err = WebApiConstants.Errors.GeneralSystemFailure;
		}
		PlatformInterface pif = ServiceSidePref.getInstance().getpIf();
		try {
			// A database failure is ignored and the handler is still notified.
			pif.updateBookDB(currentDownload.getUrl(), file_loc, result, err,currentDownload.getPrimary_key(),currentDownload.getIsArchive());
		} catch (Exception e) {
		}

		Handler download_handler = currentDownload.getHandler();
		if (download_handler == null) { //If handler is null, we return here.
			return;
		}

		String book_name = currentDownload.getBook_name();
		if(TextUtils.isEmpty(book_name) || book_name.equals(url))
			book_name = "";
		Message notification = download_handler.obtainMessage(3);
		HashMap<String, Object> hash = new HashMap<>();
		hash.put("NotificationID", currentDownload.getNotification_id());
		hash.put("Result", result);
		hash.put("Error", err);
		hash.put("downloadBookUrl", currentDownload.getUrl());
		hash.put("downloadBookName", book_name);
		hash.put("downloadBookFileLoc", file_loc);
		hash.put("downloadBookPrimaryKey",currentDownload.getPrimary_key());
		hash.put("isSonyContent", currentDownload.getIsSonyContent());
		hash.put("ErrorString", error);
		hash.put("ErrorCode", String.valueOf(error_code));
		hash.put("isDownloadArhive", currentDownload.getIsArchive());
		hash.put("MobileNetworkDownloadLimitSizeBytes",currentDownload.getMobileNetworkDownloadLimitSizeBytes());
		hash.put("downloadBookAccrualMethod",currentDownload.getAccrualMethod());
		notification.obj = hash;
		download_handler.handleMessage(notification);

		// Only reached when a handler exists; with a null handler the download stays current.
		currentDownload = null;
	}

}

/*
 * Runs one ExternalDBTask against ExternalBookDbOperation through a lazily created singleton that
 * setInstance can swap or clear. Execute does nothing while external storage is not mounted.
 * Otherwise it dispatches on the task type and acts only when the database type is 0. It then
 * records the external database's last-modified time, even when the operation threw or the type
 * matched no case.
 */
package com.draratro.drbd.mobile.reader.librarycode.extdb;

import android.os.Environment;

import com.draratro.drbd.mobile.reader.librarycode.activities.ResourceUtils;
import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.mobile.reader.librarycode.db.Book;
import com.draratro.drbd.mobile.reader.librarycode.db.ExternalBookDbOperation;
import com.draratro.drbd.reader.android.util.LogAdapter;

/**
 * Executes queued tasks against the external book database.
 */
public class ExternalDBTaskHandler {
	
	
	public static ExternalDBTaskHandler instance = null;

	/** private constructor */
	private ExternalDBTaskHandler() {

	}
	
	/**
	 * Creates a singleton instance if it is null or returns it
	 * 
	 * @return an instance
	 */
	public static ExternalDBTaskHandler getInstance() {
		// Locking on the class object makes concurrent first calls through getInstance share one
		// instance.
		synchronized (ExternalDBTaskHandler.class) {
		if (instance == null)
			instance = new ExternalDBTaskHandler();
	}
	return instance;
	}
	
	/**
	 * setInstance replaces the singleton instance
	 */
	public static void setInstance(ExternalDBTaskHandler edth) {
		instance = edth;
	}
	
	public void Execute(ExternalDBTask task) {

		int type = task.getTaskType();
		ResourceUtils.logVerbose("type: ", type, "ExternalDBTaskHandler Execute: ");

		try {
			if (!Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState())) {
				LogAdapter.verbose("ExternalDBTaskHandler Execute: ",
						"Media is not mounted");
				return;
			}

			// Type 1 deletes the payload Book by path; types 2 and 0 both call updateOrAdd, so
			// adding an existing book updates it. Any other type goes straight to the timestamp
			// save.
			switch (type) {

			case 1:

				LogAdapter.verbose("ExternalDBTaskHandler DB_DELETE: ", "");
				if (task.getDbType() == 0) {
					// A payload that is not a Book throws ClassCastException, which the catch
					// below logs before the timestamp is still saved.
					Book book = (Book) task.getObj();
					ExternalBookDbOperation.getInstance().deleteByPath(book);
					
				}
				break;

			case 2:
				LogAdapter.verbose("ExternalDBTaskHandler DB_UPDATE: ", "");
				if (task.getDbType() == 0) {
					Book book = (Book) task.getObj();
					ExternalBookDbOperation.getInstance().updateOrAdd(book);
					

				}
				break;

			case 0:
				LogAdapter.verbose("ExternalDBTaskHandler DB_ADD: ", "");
				if (task.getDbType() == 0) {
					Book book = (Book) task.getObj();
					ExternalBookDbOperation.getInstance().updateOrAdd(book);
				}
				break;
				
			default:
				break;
			}
		} catch (Exception e) {
			LogAdapter.error("ExternalDBTaskHandlerupdate", "SQLException:"
					+ e.toString());
		}

		ClientConfigMgr.getInstance().saveExternalDbLastModifiedTime();
	}

}

/*
 * Describes one job for the external database queue: a fixed integer type, an object payload, an
 * integer database type and a folder path derived from a file location. setDbloc maps a location
 * to a folder ending in Reader, using getIndex to find the end of the first directory after a
 * five-character prefix. When the location is empty, matches neither branch or fails to parse,
 * dbloc keeps its previous value.
 */
package com.draratro.drbd.mobile.reader.librarycode.extdb;

import android.text.TextUtils;


import com.draratro.drbd.mobile.reader.librarycode.configdb.ClientConfigMgr;
import com.draratro.drbd.reader.android.util.LogAdapter;
import com.draratro.drbd.reader.android.util.ReaderFileSystem;

import app.resources.LogUtil2;

public class ExternalDBTask {
	public Object obj;
	public final int taskType;
	public String dbloc = "";
	public int dbType;
	
	public int getTaskType() {
		return taskType;
	}
	
	public ExternalDBTask(int type) {
		taskType = type;
	}
	
	public Object getObj() {
		return obj;
	}
	
	public void setObj(Object o) {
		obj = o;
	}
	
	public int getDbType() {
		return dbType;
	}
	
	public void setDbType(int type) {
		dbType = type;
	}

	/**
	 * For /mnt/sdcard/books/a.epub, the text after the first five characters is
	 * sdcard/books/a.epub, with '/' at 6; adding 5 back and 1 to pass the slash returns 12. A null
	 * path, or one shorter than five characters, throws and gives -1.
	 */
	public int getIndex(String path) {

		int returnIndex;

		try {
			String tempPath = path.substring(5);

			LogAdapter.verbose("ExternalDBTask: ",
					"getIndex path: " + tempPath);

			returnIndex = tempPath.indexOf('/');

		} catch (Exception e) {
			LogAdapter.error("ExternalDBTask: ", new StringBuilder("Exception: ").append(e).toString(), e);
			return -1;
		}
		// Add back the five characters removed from tempPath
		// and eventually add 1 to return the index after '/'
		return returnIndex + 6;
	}

	public void setDbloc(String location) {
		
		LogAdapter.verbose("ExternalDBTask: ", "setDbloc dbloc: " + location);
		
		if (TextUtils.isEmpty(location)) {
			return;
		}

		try {

			if (location.startsWith("/mnt")) {
				int index = getIndex(location);
				if (index == -1) {
					return;
				}
				dbloc = location.substring(0, index) + "Reader";

			} else if (location.contains(ReaderFileSystem.getSdCardPath(ClientConfigMgr.getAppContext()))) {

				// SD-card locations are rewritten to start with mnt/sdcard, with no leading slash;
				// getIndex then skips mnt/s, finds '/' at 5 in the rest and returns 11, so dbloc
				// becomes mnt/sdcard/Reader.
				String newDbLoc = location.replaceAll(ReaderFileSystem.getSdCardPath(ClientConfigMgr.getAppContext()), "mnt/sdcard");

				int index = getIndex(newDbLoc);
				if (index == -1) {
					return;
				}
				
				dbloc = newDbLoc.substring(0, index) + "Reader";
			}
		} catch (Exception e) {
			LogAdapter.error("ExternalDBTask: ", new StringBuilder("setDbloc Exception: ").append(e).toString(), e);
		}

		LogUtil2.appendAndLog(new StringBuilder("setDbloc dbloc: "), dbloc, "ExternalDBTask: ");
	}

	public String getDbloc() {
		return dbloc;
	}
	
	/**
	 * No task on the queue is treated as high priority.
	 */
	public boolean getIsHighPriority() {
		return false;	
	}
}

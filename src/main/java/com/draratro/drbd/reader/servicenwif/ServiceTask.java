/*
 * Describes one unit of work for the scheduler: a fixed type code plus an optional URL, platform
 * interface, payload object and priority flag. The cancel flag is set under the task's own
 * monitor, for code that checks it during a run. The scheduler attaches its wake lock when the
 * task is enqueued. Only type 3 tasks acquire and release that lock, so tasks of other types leave
 * it untouched.
 */
package com.draratro.drbd.reader.servicenwif;

import com.draratro.drbd.java.util.power.IWakeLock;

import platform.PlatformInterface;

public class ServiceTask {

	/**
	 * The scheduler selects, filters and cancels tasks by this code, so it is fixed at
	 * construction.
	 */
	public final int taskType;
	public String url;
	public PlatformInterface platformInterface;
	public Object obj;
	public boolean isHighPriority = false;

	// To cancel a task while in execution
	public boolean cancelled = false;

	/**
	 * While this is null, acquireWakeLock and releaseWakeLock do nothing.
	 */
	public IWakeLock wakeLock = null;

	public ServiceTask(int t) {
		taskType = t;
		
	}

	// Only download tasks (type 3) hold the wake lock
	public void acquireWakeLock() {

		if (wakeLock != null) {
			if (taskType == 3)
				wakeLock.acquire();
		}
	}

	public void cancel() {
		synchronized (this) {
			cancelled = true;
		}
	}
 
	public boolean getIsHighPriority() {
		return isHighPriority;
	}

	public Object getObj() {
		return obj;
	}
 
	public PlatformInterface getPlatformInterface() {
		return platformInterface;
	}
 
	public int getTaskType() {
		return taskType;
	}
 
	public String getUrl() {
		return url;
	}

	public void releaseWakeLock() {

		if (wakeLock != null) {
			if (taskType == 3)
				wakeLock.release();
		}
	}
  
	public void setObj(Object obj) {
		this.obj = obj;
	}
  
	public void setPlatformInterface(PlatformInterface platformInterface) {
		this.platformInterface = platformInterface;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setWakeLock(IWakeLock wakeLock) {
		this.wakeLock = wakeLock;
	}

	public void setisHighPriority(boolean isHighPriority) {
		this.isHighPriority = isHighPriority;
	}

}

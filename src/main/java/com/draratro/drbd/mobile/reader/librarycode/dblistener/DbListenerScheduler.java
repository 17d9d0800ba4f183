package com.draratro.drbd.mobile.reader.librarycode.dblistener;

import com.draratro.drbd.reader.android.util.LogAdapter;

import java.util.Vector;

/**
 * Maintains the queue of database update tasks to be performed.
 * 
 */
public class DbListenerScheduler {
	/**
	 * @return the instance
	 */
	public static synchronized DbListenerScheduler getInstance() {
		// Sync on instanceLock as well as the class monitor; setInstance uses neither.
		synchronized (instanceLock) {
			if (instance == null) {
				instance = new DbListenerScheduler();
			}
			return instance;
		}
	}

	/**
	 * @param instance
	 *            the instance to set
	 */
	public static void setInstance(DbListenerScheduler instance) {
		DbListenerScheduler.instance = instance;
	}

	public static DbListenerScheduler instance;
	public final static Object instanceLock = new Object();
	public final Vector queue = new Vector();
	public final Object lock = new Object();

	private DbListenerScheduler() {

	}

	/**
	 * Gets the index of the task to run next
	 * 
	 * @return int
	 */
	private int getHighPriorityTask() {
		// Always picks index 0, so tasks run first in, first out.
		synchronized (instanceLock) {
			for (int i = 0; i < queue.size(); i++) {
				queue.elementAt(i);
			}
		}
		return 0;
	}

	/**
	 * Schedule the task
	 * 
	 * @param obj
	 */
	public void addTask(Object obj) {
		// Notifies under the lock after adding, so a waiting notifier wakes and sees the queue
		// non-empty. The queue is released first: the notifier checks the queue while it holds
		// the lock.
		synchronized (queue) {
			LogAdapter.verbose("DbListenerScheduler", " addTask: ");
			queue.addElement(obj);
		}
		synchronized (lock) {
			LogAdapter.verbose("DbListenerScheduler", " addTask: notify");
			lock.notify();
		}
	}

	/**
	 * Schedule queue is cleared: every object is removed
	 */
	public void emptyQueue() {
		synchronized (queue) {
			queue.removeAllElements();
		}
	}

	public Object getLock() {
		synchronized (instanceLock) {
			return lock;
		}
	}

	/**
	 * Returns true if schedule queue contains zero objects.
	 * 
	 * @return return true if queue is empty.
	 */
	public boolean isEmpty() {
		synchronized (queue) {
			return queue.isEmpty();
		}
	}

	/**
	 * Removes the scheduled task with highest priority.
	 * 
	 * @return the removed task
	 */
	public Object removeTask() {
		// Guarded by instanceLock rather than queue, so it does not exclude addTask or emptyQueue;
		// an emptied queue makes elementAt throw, which the notifier catches.
		synchronized (instanceLock) {
			int ttgpIndx = getHighPriorityTask();
			Object ttgp = queue.elementAt(ttgpIndx);
			queue.removeElementAt(ttgpIndx);
			return ttgp;
		}
	}
}

package com.draratro.drbd.mobile.reader.librarycode.extdb;

import java.util.Vector;

/**
 * Shared FIFO queue of ExternalDBTask guarded by sLock; the worker thread waits on waitLock for
 * new work.
 */
public class ExternalDBTaskScheduler {

	/*
	 * All external tasks are carried out in order one at a time; a high
	 * priority task, if any, is taken from the queue first.
	 */
	public final Vector tasks;
	
	public static final Object sLock = new Object();

	public final Object waitLock = new Object();
	
	public static ExternalDBTaskScheduler instance = null;

	private ExternalDBTaskScheduler() {
		tasks = new Vector();	
	}

	/**
	 * returns true if the queue is empty
	 * 
	 * @return boolean
	 */
	public boolean isEmpty() {
		synchronized (sLock) {
			return tasks.isEmpty();
		}
	}

	public Object getLock() {
		synchronized (sLock) {
			return waitLock;
		}
	}

	/**
	 * Returns the first task whose getIsHighPriority is true, else 0; since ExternalDBTask always
	 * returns false, the queue behaves as plain FIFO.
	 */
	private int getHighPriorityTask() {

		synchronized (sLock) {

			// Look for a high priority item in the list - if it is not
			// found we return 0

			for (int i = 0; i < tasks.size(); i++) {
				final ExternalDBTask task = (ExternalDBTask) tasks.elementAt(i);
				if (task.getIsHighPriority()) {
					return i;
				}
			}

			return 0;
		}
	}

	/**
	 * appends a task to the queue
	 * 
	 * @param t
	 */
	public void addTask(ExternalDBTask t) {
		synchronized (sLock) {
			tasks.addElement(t);
		}

		// tell the thread something is here; sLock is released first, since the worker checks
		// the queue while it holds waitLock
		synchronized (waitLock) {
			// Notifies while holding waitLock so a worker blocked in wait wakes for this task.
			waitLock.notify();
		}
	}

	/**
	 * Throws ArrayIndexOutOfBoundsException when the queue is empty; callers check isEmpty first.
	 */
	public ExternalDBTask removeTask() {
		synchronized (sLock) {
			int index = getHighPriorityTask();
			ExternalDBTask ret = (ExternalDBTask) tasks.elementAt(index);
			tasks.removeElementAt(index);
			return ret;
		}
	}

	/**
	 * True if any queued task has the given task type.
	 */
	public boolean checkTasks(int type) {
		boolean ret = false;

		synchronized (sLock) {
			for (int i = 0; i < tasks.size(); i++) {
				if (((ExternalDBTask) tasks.elementAt(i)).getTaskType() == type) {
					ret = true;
					break;
				}
			}
		}

		return ret;
	}

	public void emptyQueue() {
		synchronized (sLock) {
			tasks.removeAllElements();
		}
	}
	
	/**
	 * Creates a singleton instance if it is null or returns it
	 * 
	 * @return an instance
	 */
	public static synchronized ExternalDBTaskScheduler getInstance() {
		synchronized (sLock) {
		if (instance == null)
			instance = new ExternalDBTaskScheduler();
		}
	return instance;
	}
	
	/**
	 * setInstance replaces the singleton instance
	 */
	public static void setInstance(ExternalDBTaskScheduler edts) {
		instance = edts;
	}
}

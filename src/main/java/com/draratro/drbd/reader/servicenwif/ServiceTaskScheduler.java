/*
 * Singleton task queue shared by producers and the worker thread. addTask attaches the shared wake
 * lock under classLock, then notifies on queueLock to wake a waiting worker. The worker takes the
 * first high-priority task, or else the head, and records it as runningTask. It reports back
 * through onTaskComplete, which releases the wake lock and calls the download listener once no
 * download task is queued or running. The removal paths release the wake lock of each task they
 * drop, keeping type 3 acquisitions balanced.
 */
package com.draratro.drbd.reader.servicenwif;

import com.draratro.drbd.java.util.power.IWakeLock;

import java.util.ArrayList;

public class ServiceTaskScheduler {

	public interface IDownloadTaskCompleteListener {
		public void allTasksCompleted(ServiceTask task);
	}

	public static ServiceTaskScheduler instance = null;
	public final static Object classLock = new Object();
	/**
	 * Raw list of ServiceTask; most methods access it under classLock.
	 */
	public final ArrayList taskQueue = new ArrayList();
	
	public final Object queueLock = new Object();

	public IDownloadTaskCompleteListener downloadListener;
	public IWakeLock wakeLock;
	public ServiceTask runningTask;

	private ServiceTaskScheduler() {

	}

	/**
	 * Returns the index of the first high-priority task, or 0 when there is none. For example,
	 * [normal, high, high] gives 1, and an empty queue also gives 0.
	 */
	private int getHighPriorityTask() {
		int r = 0;
		synchronized (classLock) {
			for (int i = 0; i < taskQueue.size(); i++) {
				ServiceTask st = (ServiceTask) taskQueue.get(i);
				if (st.getIsHighPriority()) {
					r = i;
					break;
				}
			}
		}
		return r;
	}
 
	/**
	 * Creates the instance lazily, so after setInstance(null) the next call makes a new, empty
	 * scheduler.
	 */
	public static synchronized ServiceTaskScheduler getInstance() {
		ServiceTaskScheduler result;
		synchronized (classLock) {
			if (instance == null)
				instance = new ServiceTaskScheduler();
			result = instance;
		}
		return result;
	}
 
	public static void setInstance(ServiceTaskScheduler sInstance) {
 
		ServiceTaskScheduler.instance = sInstance;
	}

	public void addTask(ServiceTask task) {
		synchronized (classLock) {
			// A task keeps the wake lock it received here; a later setWakeLock does not change
			// tasks already queued.
			task.setWakeLock(wakeLock);
			task.acquireWakeLock();
			taskQueue.add(task);
		}
		// notify any waiters that a task was added; classLock is released first, as the worker
		// checks the queue while it holds queueLock.
		synchronized (queueLock) {
			queueLock.notify();
		}
	}

	public void cancelAllTasks() {
		synchronized (classLock) {
			emptyQueue();
			cancelRunningTask();
		}
	}

	/**
	 * Cancels all tasks of type taskType. Will cancel task already running too,
	 * so careful when using
	 * 
	 * @param taskType
	 */
	public void cancelAllTasksByType(int taskType) {
		synchronized (classLock) {
			// Iterates backwards so that removing index i does not shift entries not yet visited.
			for (int i = taskQueue.size() - 1; i > -1; i--) {
				ServiceTask qt = (ServiceTask) taskQueue.get(i);
				if (qt.getTaskType() == taskType) {
					qt.releaseWakeLock();
					taskQueue.remove(i);
				}
			}
			// A running task is only flagged as cancelled; whether it stops depends on code that
			// checks the flag.
			cancelRunningTaskByType(taskType);
		}
	}

	// Cancel a task in the middle of execution. Should be carefully used
	public void cancelRunningTask() {
		synchronized (classLock) {
			if (runningTask != null)
				runningTask.cancel();
		}
	}

	public void cancelRunningTaskByType(int taskType) {
		synchronized (classLock) {
			if (runningTask != null) {
				if (runningTask.getTaskType() == taskType)
					runningTask.cancel();
			}
		}
	}

	// Whether a queued task of the given type exists
	public boolean checkTasks(int tasktype) {
		boolean ret = false;
		synchronized (classLock) {
			for (int i = 0; i < taskQueue.size(); i++) {
				ServiceTask task = (ServiceTask) taskQueue.get(i);
				if (task.getTaskType() == tasktype) {
					ret = true;
					break;
				}
			}
		}
		return ret;
	}

	public void emptyQueue() {
		synchronized (classLock) {

			for (int i = taskQueue.size() - 1; i > -1; i--) {
				ServiceTask task = (ServiceTask) taskQueue.get(i);
				task.releaseWakeLock();
			}

			taskQueue.clear();
		}
	}

	/**
	 * Returns a new list; the matching tasks stay queued.
	 */
	public ArrayList<ServiceTask> getAllTasksByType(int taskType) {
		ArrayList<ServiceTask> w_retVal = new ArrayList<ServiceTask>();

		synchronized (classLock) {
			try {
				for (int i = 0; i < taskQueue.size(); i++) {
					ServiceTask t = (ServiceTask) taskQueue.get(i);
					if (t != null) {
						if (t.getTaskType() == taskType) {
							w_retVal.add(t);
						}
					}
				}
			} catch (Exception e) {

			}
		}

		return w_retVal;
	}

	/**
	 * Returns queueLock, the monitor the worker waits on and addTask notifies.
	 */
	public Object getLock() {
		synchronized (classLock) {
			return queueLock;
		}
	}

	// takes the first high-priority task, otherwise the head of the queue
	public ServiceTask getNextTaskToRun() {

		// Needs a non-empty queue, since get(0) on an empty list throws IndexOutOfBoundsException;
		// the worker checks isEmpty first.
		synchronized (classLock) {
			int hprTask = getHighPriorityTask();
			ServiceTask st = (ServiceTask) taskQueue.get(hprTask);
			taskQueue.remove(hprTask);
			runningTask = st;
	 
			return st;
		}
	}

	public ServiceTask getRunningTask() {
		synchronized (classLock) {
			return runningTask;
		}
	}

	/**
	 * Reads the queue without classLock, swallowing any exception from a concurrent change. A
	 * running type 3 task also counts as pending.
	 */
	public boolean hasPendingDownloadTask() {

		boolean w_found = false;

		ArrayList w_Tasks = taskQueue;

		try {
			for (int i = 0; i < w_Tasks.size(); i++) {
				ServiceTask w_st = (ServiceTask) w_Tasks.get(i);
				if (w_st != null) {
					if (w_st.getTaskType() == 3) {
						w_found = true;
						break;
					}
				}
			}

		} catch (Exception e) {

		}

		if (!w_found) {
			if (runningTask != null) {
				if (runningTask.getTaskType() == 3) {
					w_found = true;
				}
			}
		}

		return w_found;
	}

	public boolean isEmpty() {
		synchronized (classLock) {
			return taskQueue.isEmpty();
		}
	}

	public void onTaskComplete(ServiceTask st) {

		try {
			synchronized (classLock) {
				// Clears runningTask only if it still refers to st, so a newer running task is
				// kept.
				if (st == runningTask)
					runningTask = null;

			}
		} finally {
			if (st != null)
				st.releaseWakeLock();
		}

		// Fires after any completion once no download is queued or running; for example, when the
		// last of two downloads finishes with none queued, the listener receives that task.
		if (downloadListener != null && !hasPendingDownloadTask()) {
			downloadListener.allTasksCompleted(st);
		}
	}

	/**
	 * Removes at most one task, the last match found when scanning from the end, and returns null
	 * when none matches.
	 */
	public ServiceTask removeTask(IServiceTaskFilter filter) {
		ServiceTask qt;
		synchronized (classLock) {
			for (int i = taskQueue.size() - 1; i > -1; i--) {
				qt = (ServiceTask) taskQueue.get(i);
				if (filter.onRemoveTaskEvent(this, qt)) {

					qt.releaseWakeLock();

					taskQueue.remove(i);
					return qt;
				}
			}
		}
		return null;
	}

	public void removeTaskByType(int taskType) {
		synchronized (classLock) {
			for (int i = taskQueue.size() - 1; i > -1; i--) {
				ServiceTask qt = (ServiceTask) taskQueue.get(i);
				if (qt.getTaskType() == taskType) {

					qt.releaseWakeLock();

					taskQueue.remove(i);
				}
			}
		}
	}

	public void setDownloadTaskCompleteListener(
			IDownloadTaskCompleteListener l) {
		this.downloadListener = l;
	}

	public void setRunningTask(ServiceTask task) {
		synchronized (classLock) {
			runningTask = task;
		}
	}

	public void setWakeLock(IWakeLock wl) {
		synchronized (classLock) {
			wakeLock = wl;
		}
	}
  
}

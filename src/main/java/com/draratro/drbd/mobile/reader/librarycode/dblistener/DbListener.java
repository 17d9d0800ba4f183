package com.draratro.drbd.mobile.reader.librarycode.dblistener;

import com.draratro.drbd.reader.android.util.LogAdapter;

import java.util.Observable;
import java.util.Observer;

/**
 * Allows a possibility to get notified about changes to book database,
 * recommendation database. Implements observer pattern.
 * 
 */
public class DbListener {
	/* debug */
	private static final String TAG = "DbListener";

	/**
	 * Cleared by stopDbListeners to end the notifier loop; not volatile.
	 */
	public boolean run_the_thread = true;
	public static DbListener instance;

	/**
	 * Worker loop: sleeps on the scheduler lock while the queue is empty, otherwise removes one
	 * task and passes it to all observers.
	 */
	public class Notifier extends Observable implements Runnable { // my observable needs to get access to setChanged()
		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			DbListenerScheduler dbScheduler = DbListenerScheduler.getInstance();
			while (run_the_thread) {
				if (dbScheduler.isEmpty()) {
					Object lock = dbScheduler.getLock();
					synchronized (lock) {
						try {
							LogAdapter.verbose("DbListener: ", "about to wait until a OBJ book or recommendation is changed");
							if (dbScheduler.isEmpty()) {
								lock.wait();
							}
						} catch (InterruptedException ie) {
							LogAdapter.verbose("DbListener: ", "InterruptedException: " + ie.toString());
						} catch (IllegalMonitorStateException imse) {
							LogAdapter.verbose("DbListener: ", "IllegalMonitorStateException: " + imse.toString());
						} catch (Exception e) {
							LogAdapter.verbose("DbListener: ", "Exception: " + e.toString());
						}
					}
				} else {
					LogAdapter.verbose("DbListener: ", "updating the change of the obj : ");
					try {
						Object obj = dbScheduler.removeTask();
						// Observable only notifies after setChanged, so it is set for every task.
						setChanged();
						notifyObservers(obj);
					} catch (Exception e) {
						LogAdapter.verbose("DbListener: ", " failed: checking if retries are left");
					}
				}
			}
		}
	}

	public Notifier notifier = null;

	/**
	 * Easy way to make this class a singleton class.
	 * 
	 * @return the singleton instance
	 */
	public static synchronized DbListener getInstance() {
		if (instance == null) {
			instance = new DbListener();
		}
		return instance;
	}

	private DbListener() {
		LogAdapter.verbose(TAG, "started");

		notifier = new Notifier();
		new Thread(null, notifier, "readerBookDBLister").start();
	}

	/**
	 * Add book database and recommendation database update task to queue and
	 * notify update task to data utility
	 * 
	 * @param obj
	 * @param type
	 */
	public void callUpdateListener(Object obj, int type) {
		LogAdapter.verbose(TAG + " callUpdateListener",
				" type: " + type + "run_the_thread: " + run_the_thread);
		// After a stop, the next update starts a new thread on the same notifier.
		if (!run_the_thread) {
			// re-starting again
			run_the_thread = true;
			new Thread(null, notifier, "readerBookDBLister").start();
		}
		DbListenerScheduler dbSchedluer = DbListenerScheduler.getInstance();
		dbSchedluer.addTask(obj);
	}

	/**
	 * Register observer
	 * 
	 * @param o
	 * @param type
	 */
	public void registerObserver(Observer o, int type) {
		synchronized (notifier) {
			notifier.addObserver(o);
		}
	}

	public void stopDbListeners() {
		/* notify thread about exit */
		LogAdapter.verbose(TAG, "stopDbListeners");
		// Observers are dropped before the thread is woken, so no removed observer gets a late
		// notification.
		notifier.deleteObservers();

		run_the_thread = false;

		DbListenerScheduler scheduler = DbListenerScheduler.getInstance();
		scheduler.emptyQueue();
		Object lock = scheduler.getLock();

		// Wakes the waiting thread so it sees run_the_thread false and exits.
		synchronized (lock) {
			lock.notify();
		}
		// The next getInstance builds a fresh scheduler with its own queue and lock.
		DbListenerScheduler.getInstance().setInstance(null);

	}

	/**
	 * UnRegister observer
	 * 
	 * @param o
	 * @param type
	 */
	public void unRegisterObserver(Observer o, int type) {
		synchronized (notifier) {
			notifier.deleteObserver(o);
		}
	}
}

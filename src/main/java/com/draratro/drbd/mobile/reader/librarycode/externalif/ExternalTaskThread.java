package com.draratro.drbd.mobile.reader.librarycode.externalif;

import com.draratro.drbd.reader.android.util.LogAdapter;

/*
 * Runs the tasks queued in the ExternalTaskScheduler on a thread of its own.
 */

public class ExternalTaskThread implements Runnable {

	public boolean          running = true;

	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

		ExternalTaskScheduler myScheduler = ExternalTaskScheduler.getInstance();
		LogAdapter.verbose("ExternalTaskThread", "Started");

		// Checks the running flag once per pass, so after stop_thread a task already started still
		// finishes before the loop exits.
		while (running) {
			if (myScheduler.isEmpty()) {
				Object lock = myScheduler.getLock();

				synchronized(lock) {
					try {
						LogAdapter.verbose("ExternalTaskThread", "about to wait until something is put on queue");
						// Waits with no timeout, so the thread sleeps until a notify on the same
						// lock; stop_thread sends one so a stopped thread can see running is
						// false. The queue is read here without sLock, as addTask holds sLock
						// while it takes this lock.
						if (running && myScheduler.taskQueue.isEmpty()) {
							lock.wait();
						}
					}
					catch(InterruptedException e) {
						/*
						 * do nothing
						 */
						
					}
					catch (IllegalMonitorStateException e) {
						LogAdapter.error("ExternalTaskThread", "got IllegalMonitorStateException on wait: ", e);
					}
                    catch (Exception e) {
                        LogAdapter.error("ExternalTaskThread", "connection failed: synchronized checking if retries are left", e);
                    }
				}
			}
			else {
				ExternalTask rq = null;
				try {
					try {
						LogAdapter.verbose("ExternalTaskThread", "run() execute task");

						rq = myScheduler.getNextTaskToRun();
						ExternalTaskHandler.getInstance().Execute(rq);
					} finally {
						// Runs even when Execute throws, so the scheduler is always told the task
						// ended; rq may still be null here if getNextTaskToRun threw.
						myScheduler.onTaskComplete(rq);
					}
				} catch (Exception e) {
					LogAdapter.error("ExternalTaskThread", "connection failed: checking if retries are left", e);
				}

				// Clears the running task after every pass, whether the task succeeded or failed.
				myScheduler.setRunningTask(null);
			}
		}		
	}

	/**
	 * Signals this thread to stop running and empties the task queue.
	 */
	public void stop_thread() {
		LogAdapter.verbose("ExternalTaskThread", "stop_thread()");
		running = false;

		ExternalTaskScheduler myScheduler = ExternalTaskScheduler.getInstance();
		// Empties the queue before the notify, so a woken thread finds nothing to run and leaves
		// on the false flag.
		myScheduler.emptyQueue();

		Object lock = myScheduler.getLock();
		synchronized(lock) {
			lock.notify(); // wake the thread up if it is waiting on the lock
		}
		
		// Drops the scheduler singleton; this thread still holds its own reference from run().
		ExternalTaskScheduler.setInstance(null);
	}
}

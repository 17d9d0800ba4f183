/*
 * Runs as a background-priority worker that drains ExternalDBTaskScheduler one task at a time
 * through ExternalDBTaskHandler, and sleeps on the scheduler's wait lock while the queue is empty.
 * stop_thread clears the running flag, empties the queue, wakes the worker and discards the
 * scheduler singleton; run keeps using the scheduler reference it took at start.
 */
package com.draratro.drbd.mobile.reader.librarycode.extdb;

import com.draratro.drbd.reader.android.util.LogAdapter;

public class ExternalDBTaskThread implements Runnable {
	public boolean running = true;

	public ExternalDBTaskThread() {
		// DO nothing
	}

	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

		final ExternalDBTaskScheduler dbTaskScheduler = ExternalDBTaskScheduler.getInstance();

		LogAdapter.verbose("ExternalDBTaskThread", "Started");

		ExternalDBTask task = null;

		while (running) {
			// Take one task off the queue and execute it
			if (!dbTaskScheduler.isEmpty()) {
				try {
					// An exception from one task is logged and dropped, so the loop goes on to the
					// next task.
					task = dbTaskScheduler.removeTask();
					ExternalDBTaskHandler.getInstance().Execute(task);
				} catch (final Exception ie) {
					LogAdapter.verbose("ExternalDBTaskThread",
							"connection failed: checking if retries are left");
				}
				continue;
			}

			// Blocks until something is put on the queue
			final Object lock = dbTaskScheduler.getLock();
			synchronized (lock) {
				try {
					LogAdapter
							.verbose("ExternalDBTaskThread",
									"about to wait until something is put on queue");
					// Re-checking while holding the lock avoids a lost wakeup: addTask enqueues
					// before it takes this lock to notify, so a task added earlier is seen here,
					// and a later notify can only arrive once wait has released the lock.
					if (running && dbTaskScheduler.isEmpty()) {
						lock.wait();
					}
				} catch (final InterruptedException ie) {
					// empty
				} catch (final IllegalMonitorStateException ime) {
					LogAdapter
							.verbose("ExternalDBTaskThread",
									"got IllegalMonitorStateException on wait: "
											+ ime);
				} catch (final Exception e) {
					LogAdapter
							.verbose("ExternalDBTaskThread",
									"connection failed: synchronized checking if retries are left");
				}
			}
		}
	}

	public void stop_thread(boolean flag) {
		// Passing true makes the loop exit after the notify below wakes it; passing false sets
		// running back to true.
		running = !flag;

		final ExternalDBTaskScheduler dbTaskScheduler = ExternalDBTaskScheduler.getInstance();

		// empty the queue and wake up the waiting thread
		dbTaskScheduler.emptyQueue();
		final Object lock = dbTaskScheduler.getLock();
		synchronized (lock) {
			lock.notify();
		}
		
		ExternalDBTaskScheduler.setInstance(null);

	}
}

/*
 * Worker loop that drains the scheduler singleton. While running, it takes the next task, runs it
 * through a fresh ServiceTaskHandler and reports completion in a finally block. When the queue is
 * empty it waits on the scheduler's queueLock. stop_thread clears the running flag, drops the
 * singleton and notifies the lock, so a waiting loop wakes and exits.
 */
package com.draratro.drbd.reader.servicenwif;

import com.draratro.drbd.reader.android.util.LogAdapter;

public class ServiceTaskThread implements Runnable {

	@SuppressWarnings("unused")
	public ServiceTaskHandler taskHandler;
	public boolean running;

	public ServiceTaskThread() {
		running = true;
	}

	@Override
	public void run() {
		LogAdapter.verbose("ServiceTaskThread", "run()");
		// Captured once; after stop_thread calls setInstance(null), this loop keeps using the old
		// instance.
		ServiceTaskScheduler scheduler = ServiceTaskScheduler.getInstance();
		LogAdapter.verbose("ServiceTaskThread: ", "Started");
		while (running) {
			if (!(scheduler.isEmpty())) {
				ServiceTask task = null;
				try {
					try {
						task = scheduler.getNextTaskToRun();
						taskHandler = new ServiceTaskHandler();
						LogAdapter.verbose("ServiceTaskThread", "in run()");
						taskHandler.Execute(task);
					} finally {
						// Runs even if Execute throws, so the wake lock is released and
						// runningTask is cleared; task is null if getNextTaskToRun threw.
						scheduler.onTaskComplete(task);
					}
				} catch (Exception e) {
					LogAdapter.verbose("ServiceTaskThread: ",
							"connection failed: checking if retries are left");
				}

				scheduler.setRunningTask(null);
			} else {
				Object lock = scheduler.getLock();
				synchronized (lock) {
					try {
						LogAdapter.verbose("ServiceTaskThread: ", "about to wait until something is put on queue");
						// Rechecks under the lock. addTask adds a task and then notifies on this
						// same lock, so either this check sees the new task or the wait receives
						// the notify.
						if (running && scheduler.isEmpty()) {
							lock.wait();
						}
					} catch (InterruptedException e) {
						LogAdapter.verbose(
								"ServiceTaskThread: ",
								"got InterruptedException on wait: "
										+ e);
					} catch (IllegalMonitorStateException e) {
						LogAdapter.verbose(
								"ServiceTaskThread: ",
								"got IllegalMonitorStateException on wait: "
										+ e);

					} catch (Exception e) {
						LogAdapter.verbose("ServiceTaskThread: ",
								"connection failed: synchronized checking if retries are left");
					}
				}
			}
		}
	}

	public void stop_thread() {
		LogAdapter.verbose("ServiceTaskThread", "stop_thread()");
		running = false;
		// take the lock the running thread waits on before the instance is dropped
		Object lock = ServiceTaskScheduler.getInstance().getLock();
		ServiceTaskScheduler.setInstance(null);
		synchronized (lock) {
			lock.notify();
		}
	}
 
}

package com.draratro.drbd.mobile.reader.librarycode.externalif;

/**
 * Filter consulted before a task is queued; returning false drops the task so it never reaches the
 * queue.
 */
public interface IExternalTaskFilter {
	
	/* Inform client that a new task is about to be added to the task queue
	 * Client can return *false* to ignore this event i.e. this event will not
	 * be added to the task queue at all.
	 */
	public boolean onAddTaskEvent(ExternalTaskScheduler ets, ExternalTask task);

}

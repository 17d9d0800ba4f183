/*
 * Callback given a scheduler and task on removal events, returning a boolean.
 */
package com.draratro.drbd.reader.servicenwif;

public interface IServiceTaskFilter {

	public boolean onRemoveTaskEvent(ServiceTaskScheduler scheduler, ServiceTask task);
}

package com.draratro.drbd.mobile.reader.librarycode.externalif;

import logging.BooleanLogger;

/**
 * Admission rule applied by the scheduler under its lock before a task is queued; returning false
 * drops the task.
 */
public class ExternalTaskFilter implements IExternalTaskFilter {

    @Override
    public boolean onAddTaskEvent(ExternalTaskScheduler externalTaskScheduler, ExternalTask externalTask) {
        
        int taskType = externalTask.getTaskType();
        final String TAG = "ExternalTaskFilter";
        
        // GET_ENTITLEMENT
        if(taskType == 7)
        {
            // The high priority request is itself still accepted after the others are cancelled,
            // so at most the newest high priority one survives.
            if (externalTask.getIsHighPriority()) {
                // a high priority request cancels all queued and running tasks of this type
                externalTaskScheduler.cancelAllTasksByType(taskType);
                return true;
            } else {
                // a normal request is only added if no high priority request of this type is queued
                boolean bHighPriorityTaskExists = externalTaskScheduler.existsHighPriorityTaskByType(taskType);
                BooleanLogger.logBoolean("onAddTaskEvent: does a high priority GET_ENTITLEMENT task exist=", TAG, bHighPriorityTaskExists);
                return !bHighPriorityTaskExists;
            }
        }

        // Every other task type is always accepted.
        return true;
    }
}

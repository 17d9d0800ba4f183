package com.draratro.drbd.mobile.reader.librarycode.externalif;

import com.draratro.drbd.java.util.power.IWakeLock;
import com.draratro.drbd.mobile.reader.librarycode.activities.ResourceUtils;
import com.draratro.drbd.reader.android.util.LogAdapter;

import java.util.ArrayList;

/**
 * Queue of external tasks. High priority tasks are taken from the queue first.
 */
public class ExternalTaskScheduler {

    /**
     * Lazily created singleton; setInstance replaces it without locking.
     */
    public static ExternalTaskScheduler instance = null;

    public final ArrayList taskQueue;
    public final Object queueNotifier;
    /**
     * Guards the queue and the running task; queueNotifier is only used to wake a waiting
     * consumer.
     */
    public static final Object sLock = new Object();
    public ExternalTask runningTask;
    public IWakeLock wakeLock;
    public IExternalTaskFilter taskFilter;

    private ExternalTaskScheduler(){
        taskQueue = new ArrayList();
        queueNotifier = new Object();
    }

    /**
     * Locks both the class and sLock; sLock alone is what the other methods share.
     */
    public static synchronized ExternalTaskScheduler getInstance() {
        synchronized(sLock) {
            if(instance == null)
                instance = new ExternalTaskScheduler();
            return instance;
        }
    }

    public static void setInstance(ExternalTaskScheduler scheduler) {
        instance = scheduler;
    }
    
    public Object getLock() {

        LogAdapter.verbose("ExternalTaskScheduler", "getLock()");
        
        synchronized(sLock) {
            return queueNotifier;
        }
    }

    /**
     * Check if a task of the give type is within the queue or running.
     *
     * @param taskType the task type to check
     *
     * @return true if the task is waiting or running, otherwise false if the
     * task queue does not contain a matching task.
     */
    public boolean checkWaitingRunningTasks(int taskType) {
        LogAdapter.verbose("ExternalTaskScheduler", "checkWaitingRunningTasks()");
        
        synchronized(sLock) {
            // The running task is checked first, then the waiting queue.
            boolean _return_value = false;

            ExternalTask runningTask = getRunningTask();
            
            if( (runningTask != null) && (runningTask.getTaskType() == taskType) )
                _return_value = true;
            else
            {
                for(int t = 0; t < taskQueue.size(); t++) {
                    if(((ExternalTask)taskQueue.get(t)).getTaskType() == taskType)
                    {
                        _return_value = true;
                        break;
                    }
                }
            }
            return _return_value;
        }
    }

    /**
     * Check if a task of the give type is waiting in the queue.
     * @param taskType the task type to check
     * @return boolean true if the task is waiting within the waiting queue, otherwise false
     */
    public boolean checkTasks(int taskType) {
        LogAdapter.verbose("ExternalTaskScheduler", "checkTasks()");
        
        synchronized(sLock) {
            for(int t = 0; t < taskQueue.size(); t++) {
                
                ExternalTask task = (ExternalTask)taskQueue.get(t);
                
                if(task.getTaskType() == taskType)
                {
                    return true;
                }
            }
            return false;
        }
    }

    private int getHighPriorityTask()
    {
        LogAdapter.verbose("ExternalTaskScheduler", "getHighPriorityTask()");
        
        synchronized(sLock) {
            // Returns 0 when no high priority task exists, so the queue head is used; with an
            // empty queue the result is still 0.
            int priorityTaskPosition = 0;
            for(int t = 0; t < taskQueue.size(); t++)
            {
                ExternalTask task = (ExternalTask)taskQueue.get(t);
                if(task.getIsHighPriority())
                {
                    priorityTaskPosition = t;
                    break;              
                }
            }
            return priorityTaskPosition;
        }
    }

    /**
     * Get the next, highest prio task. The task is also set as running task.
     *
     * @return the first high priority task, otherwise the first task in the queue
     */
    public ExternalTask getNextTaskToRun()
    {
        LogAdapter.verbose("ExternalTaskScheduler", "getNextTaskToRun()");
        
        synchronized(sLock) {
            // Caller must ensure the queue is not empty, or get throws.
            int position = getHighPriorityTask();
             
            ExternalTask task = (ExternalTask)taskQueue.get(position);
            taskQueue.remove(position);
            
            runningTask = task;
            return task;
        }
    }

    /**
     * Cancel all waiting and running tasks.
     */
    public void cancelAllTasks()
    {
        LogAdapter.verbose("ExternalTaskScheduler", "cancelAllTasks()");
        
        synchronized(sLock) {
            // Queued tasks release their wake locks on removal; the running task is only flagged
            // and releases later in onTaskComplete.
            emptyQueue();
            cancelRunningTask();
        }
    }

    /**
     * Cancel all waiting and running tasks of the given type
     */
    public void cancelAllTasksByType(final int taskType) {
        ResourceUtils.logVerbose("cancelAllTasksByType() type : ", taskType, "ExternalTaskScheduler");
        synchronized(sLock) {
            cancelQueuedTasksByType(taskType);
            cancelRunningTaskByType(taskType);
        }
        
    }

    /** 
     * Returns true if there is at least one high priority task of the given type in the queue.
     */
    public boolean existsHighPriorityTaskByType(final int taskType) {
        ResourceUtils.logVerbose("existsHighPriorityTaskByType() type : ", taskType, "ExternalTaskScheduler");
        synchronized(sLock) {
            // Only waiting tasks are checked; a running high priority task is not counted.
            for(int t = 0; t < taskQueue.size(); t++) {
                final ExternalTask task = (ExternalTask)taskQueue.get(t);
                if(task.getTaskType() == taskType)
                    if (task.getIsHighPriority())
                        return true;
            }
        }
        return false;
    }

    /**
     * Cancel all waiting tasks of the given type.
     */
    public void cancelQueuedTasksByType(int taskType)
    {
        LogAdapter.debug("ExternalTaskScheduler", "cancelQueuedTasksByType() type : " + taskType);
        
        synchronized(sLock) {
            // Iterates backwards so removing by index does not skip the next element.
            for(int t = taskQueue.size() - 1; t > -1; t--) {
                
                ExternalTask task = (ExternalTask)taskQueue.get(t);
                
                if(task.getTaskType() == taskType)
                {
                    LogAdapter.debug("ExternalTaskScheduler", "removed task " + taskType + " from task queue");
                    task.releaseWakeLock();
                    taskQueue.remove(t);
                }
            }
        }
    }

    /**
     * Cancel the current running task.
     */
    public void cancelRunningTask()
    {
        LogAdapter.verbose("ExternalTaskScheduler", "cancelRunningTask()");
        
        synchronized(sLock) {
            if(runningTask != null)
            {
                LogAdapter.debug("ExternalTaskScheduler", "running task canceled");
                runningTask.cancel();
            }
        }
    }

    /**
     * Cancel the currently running task, if it matches the give type.
     */
    public void cancelRunningTaskByType(int taskType) {
        ResourceUtils.logVerbose("cancelRunningTaskByType() type : ", taskType, "ExternalTaskScheduler");
        
        synchronized(sLock) {
            if( (runningTask != null) && (runningTask.getTaskType() == taskType) )
            {
                LogAdapter.debug("ExternalTaskScheduler", "task " + taskType + " canceled");
                runningTask.cancel();
            }
        }
    }

    public void emptyQueue()
    {
        LogAdapter.verbose("ExternalTaskScheduler", "emptyQueue()");
        
        synchronized(sLock) {
            for(int t = taskQueue.size() - 1; t > -1; t--) {
                ExternalTask task = (ExternalTask)taskQueue.get(t);
                task.releaseWakeLock();
            }
            taskQueue.clear();
        }
    }

    public boolean isEmpty()
    {
        synchronized(sLock) {
            return taskQueue.isEmpty();
        }
    }

    public void addTask(ExternalTask task)
    {
        LogAdapter.verbose("ExternalTaskScheduler", "addTask() task: " + task.getTaskType());

        synchronized(sLock)  {

            boolean taskAccepted = true;
            // The filter runs while sLock is held, so it may call back into scheduler methods that
            // take the same lock.
            if (taskFilter != null)
                taskAccepted = taskFilter.onAddTaskEvent(this, task);
            
            if (taskAccepted) {
                LogAdapter.verbose("ExternalTaskScheduler", "task added :" + task.getTaskType());
                
                // The task takes the scheduler's current wake lock; a lock set later does not
                // reach tasks already queued.
                task.setWakeLock(this.wakeLock);
                task.acquireWakeLock();
                taskQueue.add(task);
                // Notifies one waiter on queueNotifier, the object handed out by getLock.
                synchronized(queueNotifier){
                    queueNotifier.notify();
                }
            } else {
                LogAdapter.verbose("ExternalTaskScheduler", "add task skipped :" + task.getTaskType());
            }
        }
    }

    public void setRunningTask(ExternalTask task)
    {
        LogAdapter.verbose("ExternalTaskScheduler", "setRunningTask()");
        
        synchronized(sLock) {
            runningTask = task;
        }
    }

    public ExternalTask getRunningTask() {
        LogAdapter.verbose("ExternalTaskScheduler", "getRunningTask()");
        
        synchronized(sLock) {
            return runningTask;
        }
    }

    public void onTaskComplete(ExternalTask task) {
    
        LogAdapter.verbose("ExternalTaskScheduler", "onTaskComplete()");

        // Released outside sLock; each task is expected to complete once, or the release is
        // repeated.
        task.releaseWakeLock();
        
        synchronized(sLock) {
            // only clear the running task if it is the completed one
            if(task == runningTask) {
                runningTask = null;
            }
        }
        
    }
    
    public void setTaskFilter(IExternalTaskFilter filter) {
        taskFilter = filter;
    }

    public void setWakeLock(IWakeLock wakeLock)
    {
        LogAdapter.verbose("ExternalTaskScheduler", "setWakeLock()");
        
        synchronized(sLock) {
            this.wakeLock = wakeLock;
        }
    }
}

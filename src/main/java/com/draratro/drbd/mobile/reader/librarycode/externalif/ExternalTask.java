/*
 * Describes one unit of queued work: a fixed type code and sub-type, mutable payload fields
 * (value, url, obj), and flags for priority and cancellation. The scheduler gives each accepted
 * task its shared wake lock and calls acquireWakeLock when queuing it. It calls releaseWakeLock
 * when the task completes or is dropped from the queue, so the two calls stay paired. Cancelling
 * only sets a flag; nothing in this class stops running work.
 */
package com.draratro.drbd.mobile.reader.librarycode.externalif;

import com.draratro.drbd.java.util.power.IWakeLock;
import com.draratro.drbd.mobile.reader.librarycode.activities.ResourceUtils;

public class ExternalTask {

    /**
     * Fixed at construction and decides whether a wake lock is taken; taskSubType is 0 when the
     * one-argument constructor is used.
     */
    public final int taskType;
    public final int taskSubType;
    public long value =0L;
    public String url;
    public Object obj;
    /**
     * Read by the scheduler when it picks the next task: the first queued task with this flag set
     * runs before any older normal ones.
     */
    public boolean highPriority = false;
    public boolean cancelled = false;
    /**
     * Only toString reads this array; index 7 is the one readable name, other indexes print as
     * digits, and types outside 0 to 14 fall back to String.valueOf, so type 19 prints as 19.
     */
    public static final String[] taskTypeNames = 
            { 
                "0", "1", "2", "3", "4", "5", "6", 
                "GET_ENTITLEMENT", //7 
                "8", "9", "10", "11", "12", "13", "14"
            };

    public IWakeLock wakeLock = null;

    public ExternalTask(int taskType)
    {
        this.taskType = taskType;
        taskSubType = 0;
    }
    
    public ExternalTask(int taskType, int taskSubType)
    {
        this.taskType = taskType;
        this.taskSubType = taskSubType;
    }

    public int getTaskSubType() {
        return taskSubType;
    }

    public Object getObj()
    {
        return obj;
    }
    
    public boolean getIsHighPriority()
    {
        return highPriority;
    }

    public int getTaskType()
    {
        return taskType;
    }

    public String getUrl()
    {
        return url;
    }

    public long getValue()
    {
        return value;
    }
    
    public void setObj(Object obj)
    {
        this.obj = obj;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public void setValue(long value)
    {
        this.value = value;
    }

    public void setisHighPriority(boolean highPriority)
    {
        this.highPriority = highPriority;
    }

    public void setWakeLock(IWakeLock wakeLock)
    {
        this.wakeLock = wakeLock;
    }

    /**
     * Only types 6 and 13 take the lock; any other type, or a null lock, makes this a no-op.
     * releaseWakeLock uses the same test on the same final type, so each acquire has a matching
     * release.
     */
    public void acquireWakeLock()
    {
        if(null != wakeLock)
        {
            // GET_FULLFILMENT
            if(taskType == 6)
            {
                ResourceUtils.logVerbose("acquiring wake lock for taskType: ", taskType, "ExternalTask");
                wakeLock.acquire();
            }
            // GET_DOWNLOAD
            else if(taskType == 13)
            {
                ResourceUtils.logVerbose("acquiring wake lock for taskType: ", taskType, "ExternalTask");
                wakeLock.acquire();                
            }
        }
    }

    public void releaseWakeLock()
    {
        if(null != wakeLock)
        {
            // GET_FULLFILMENT
            if(taskType == 6)
            {
                ResourceUtils.logVerbose("releasing wake lock for taskType: ", taskType, "ExternalTask");
                wakeLock.release();
            }
            // GET_DOWNLOAD
            else if(taskType == 13)
            {
                ResourceUtils.logVerbose("releasing wake lock for taskType: ", taskType, "ExternalTask");
                wakeLock.release();                
            }
        }
    }
    
    /**
     * Cancel a task. A cancelled task is not removed from the task queue,
     * it is only marked as cancelled.
     */
    public void cancel()
    {
        synchronized (this)
        {
            cancelled = true;
        }
    }
    
    @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            sb.append("ExternalTask(");
            sb.append(taskType >= 0 && taskType < taskTypeNames.length
                    ? taskTypeNames[taskType] : String.valueOf(taskType));
            sb.append(", ");
            sb.append(highPriority);
            sb.append(", ");
            sb.append(cancelled);
            sb.append(")");

            return sb.toString();
        }
}

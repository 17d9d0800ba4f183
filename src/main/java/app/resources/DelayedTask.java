package app.resources;

/**
 * Runs a task after waiting the given time on the thread that runs this.
 */
public final class DelayedTask implements Runnable {
    public final Runnable task;
    public final long delayMillis;

    public DelayedTask(Runnable task, long delayMillis) {
        this.task = task;
        this.delayMillis = delayMillis;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(delayMillis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored for the caller, and an interrupted wait never runs
            // the task.
            Thread.currentThread().interrupt();
            return;
        }
        task.run();
    }
}

/*
 * Runs one-shot work off the caller's thread. execute stores the arguments on the worker and
 * queues the future built around that worker on a shared single-thread executor. Tasks from every
 * subclass therefore run one after another, in submission order. The volatile status moves from
 * pending to running and blocks any second start. get, cancel and isCancelled all delegate to that
 * same future.
 */
package app.library;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class BackgroundTask {
    /**
     * One thread serves every instance, so a long task delays each task queued behind it.
     */
    public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    public static final AsyncTaskHandler SERIAL_EXECUTOR = new AsyncTaskHandler();
    public final AsyncTaskFuture future;
    public volatile AsyncTaskStatus status = AsyncTaskStatus.PENDING;
    public final BookShelfImageLoader worker = new BookShelfImageLoader(this);

    public BackgroundTask() {
        this.future = new AsyncTaskFuture(this, worker);
    }

    public abstract void onPostExecute2(Object obj);

    public final boolean cancel(boolean z) {
        return this.future.cancel(z);
    }

    /**
     * Ordinals 1 and 2 are refused, so each instance can start only once. The arguments are placed
     * on the worker before the future is queued, so the worker finds them when it runs.
     */
    public final BackgroundTask execute(Object... objArr) {
        if (this.status != AsyncTaskStatus.PENDING) {
            int ordinal = this.status.ordinal();
            if (ordinal == 1) {
                throw new IllegalStateException("Cannot execute task: the task is already running.");
            }
            if (ordinal == 2) {
                throw new IllegalStateException("Cannot execute task: the task has already been executed (a task can be executed only once)");
            }
        }

        this.status = AsyncTaskStatus.RUNNING;
        this.worker.arguments = objArr;
        EXECUTOR.execute(this.future);
        return this;
    }

    public final Object get() throws InterruptedException, ExecutionException {
        return this.future.get();
    }

    public final AsyncTaskStatus getStatus() {
        return this.status;
    }

    public final boolean isCancelled() {
        return this.future.isCancelled();
    }

    public final Object get(long j, TimeUnit timeUnit) throws InterruptedException, ExecutionException, TimeoutException {
        return this.future.get(j, timeUnit);
    }
}

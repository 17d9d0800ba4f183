/*
 * Runs a BookShelfImageLoader job as a FutureTask owned by a BackgroundTask. When the job ends, it
 * posts the outcome, wrapped in an AsyncTaskResult, to BackgroundTask.SERIAL_EXECUTOR. A normal
 * end is sent as what=1 with the value, and a cancellation as what=3 with null.
 */
package app.library;

import android.util.Log;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public final class AsyncTaskFuture extends FutureTask {
   public final BackgroundTask owner;

   public AsyncTaskFuture(BackgroundTask owner, BookShelfImageLoader worker) {
      super(worker);
      this.owner = owner;
   }

   @Override
   public final void done() {
      Object data = null;
      try {
         // done() runs only after the task has completed, so get() returns at once. An interrupt
         // only leaves data null, and that null is still posted as a what=1 result.
         data = this.get();
      } catch (InterruptedException e) {
         Log.w("SerialAsyncTask", e);
      } catch (ExecutionException e) {
         throw new RuntimeException("An error occured while executing doInBackground()", e.getCause());
      } catch (CancellationException e) {
         BackgroundTask.SERIAL_EXECUTOR.obtainMessage(3, new AsyncTaskResult(this.owner, null)).sendToTarget();
         return;
      } catch (Throwable t) {
         throw new RuntimeException("An error occured while executing doInBackground()", t);
      }
      BackgroundTask.SERIAL_EXECUTOR.obtainMessage(1, new AsyncTaskResult(this.owner, new Object[]{data})).sendToTarget();
   }
}

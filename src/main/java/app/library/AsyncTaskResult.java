/*
 * Pairs a BackgroundTask with the values sent back from its background run.
 */
package app.library;

public final class AsyncTaskResult {
   public final BackgroundTask task;
   public final Object[] data;

   public AsyncTaskResult(BackgroundTask task, Object... data) {
      this.task = task;
      this.data = data;
   }
}

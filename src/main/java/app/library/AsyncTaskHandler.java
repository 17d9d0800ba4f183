/*
 * Delivers task outcomes on this handler's thread. For what=1 it passes data[0] to the task's
 * onPostExecute2, or null if the task was cancelled, and only then marks the task FINISHED.
 */
package app.library;

import android.os.Handler;
import android.os.Message;

public final class AsyncTaskHandler extends Handler {
   public final void handleMessage(Message msg) {
      AsyncTaskResult result = (AsyncTaskResult) msg.obj;
      switch (msg.what) {
         // result posted by AsyncTaskFuture
         case 1:
            result.task.onPostExecute2(result.task.isCancelled() ? null : result.data[0]);
            result.task.status = AsyncTaskStatus.FINISHED;
            break;
      }
   }
}

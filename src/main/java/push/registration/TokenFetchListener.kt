/*
 * Handles a token Task's completion by passing a non-null result to the listener, or by retrying.
 * Each retry resolves a Task from the TokenHolder's registry and attaches a fresh listener with
 * its own single-thread executor and retryCount plus one. Starting from 0 allows ten retries;
 * after that, null is passed.
 */
package push.registration

import core.ServiceRegistry
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class TokenFetchListener(
    private val executor: ExecutorService,
    private val listener: (String?) -> Unit,
    private val retryCount: Int,
    private val container: TokenHolder
) : OnCompleteListener<String?> {
    override fun onComplete(task: Task<String?>) {
        // Shutting down the executor this callback runs on lets its thread end once the callback
        // returns.
        executor.shutdown()
        if(task.isSuccessful && task.result != null){
            listener(task.result)
        }else if(retryCount < 10){
            val executor = Executors.newSingleThreadExecutor()
            (ServiceRegistry.resolve(container.container, Task::class.java) as Task<String?>)
                .addOnCompleteListener(executor,TokenFetchListener(executor,listener, retryCount +1,container))
        }else{
            listener(null)
        }
    }


}

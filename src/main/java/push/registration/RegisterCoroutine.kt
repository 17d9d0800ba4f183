package push.registration

import com.google.android.gms.tasks.Task
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.Executors
import kotlin.coroutines.Continuation

/**
 * Fetches the messaging token and registers it, unless the same token and attributes were sent
 * less than a week ago (TokenRefreshHandler decides).
 */
class RegisterCoroutine(
    private val registrar: RegistrationManager,
    private val callback: RegistrationCallback,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val holder = registrar.container.get(TokenHolder::class.java) as TokenHolder
        // A new single-thread executor for each run; the completion listener runs on it, not on
        // the coroutine's dispatcher.
        val executor = Executors.newSingleThreadExecutor()
        @Suppress("UNCHECKED_CAST")
        val task = holder.container.get(Task::class.java) as Task<String?>
        // invoke returns once the listener is attached; the rest happens later, in the listener.
        task.addOnCompleteListener(executor, TokenFetchListener(executor, TokenRefreshHandler(callback, registrar), 0, holder))
    }
}

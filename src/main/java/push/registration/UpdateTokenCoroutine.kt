package push.registration

import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/**
 * Sends a new token, for a device that is registered.
 */
class UpdateTokenCoroutine(
    private val registrar: RegistrationManager,
    private val callback: RegistrationCallback,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The scope argument is not used; the work runs in this coroutine until run returns.
        CheckRegistrationCoroutine(registrar, callback).run()
    }
}

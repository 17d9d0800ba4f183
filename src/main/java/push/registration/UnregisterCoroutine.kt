package push.registration

import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/**
 * Unregisters the current token.
 */
class UnregisterCoroutine(
    private val registrar: RegistrationManager,
    private val callback: RegistrationCallback,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The scope is not used; the work runs in this coroutine until run returns.
        FetchTokenCoroutine(registrar, callback).run()
    }
}

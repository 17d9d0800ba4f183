/*
 * Handles a token fetch result: a null token reports GET_REGISTRATION_TOKEN_ERROR. Otherwise the
 * token is stored on the registrar before TokenReceivedCoroutine is launched, so that coroutine
 * can read it.
 */
package push.registration

import kotlinx.coroutines.launch

class OnTokenReceived(
    private val callback: RegistrationCallback,
    private val registrar: RegistrationManager
) : Function1<String?, Unit> {
    override fun invoke(token: String?) {
        if (token == null) {
            callback.onComplete(RegistrationResult.GET_REGISTRATION_TOKEN_ERROR)
        } else {
            registrar.registrationId = token
            registrar.scope.launch { TokenReceivedCoroutine(registrar, callback).run() }
        }
    }
}

package push.registration

/**
 * Registers the token just received.
 */
class TokenReceivedCoroutine(
    private val registrar: RegistrationManager,
    private val callback: RegistrationCallback
) {
    suspend fun run() {
        // Passes true, the same call TokenRefreshCoroutine makes; the callback gets the result.
        RegistrationManager.updateRegistrationState(registrar, true, callback)
    }
}

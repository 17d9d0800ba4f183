package push.registration

/**
 * Registers again after the token or the attributes changed.
 */
class TokenRefreshCoroutine(
    private val registrar: RegistrationManager,
    private val callback: RegistrationCallback
) {
    suspend fun run() {
        // Passes true, the same call TokenReceivedCoroutine makes; only the caller differs.
        RegistrationManager.updateRegistrationState(registrar, true, callback)
    }
}

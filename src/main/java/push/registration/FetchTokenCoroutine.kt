/*
 * Reports ILLEGAL_STATE_ERROR when the registrar holds no token yet. Otherwise it calls
 * RegistrationManager.updateRegistrationState with false and the same callback.
 */
package push.registration

class FetchTokenCoroutine(
    private val registrar: RegistrationManager,
    private val callback: RegistrationCallback
) {
    suspend fun run() {
        if (this.registrar.registrationId == null) {
            this.callback.onComplete(RegistrationResult.ILLEGAL_STATE_ERROR)
        } else {
            RegistrationManager.updateRegistrationState(this.registrar, false, this.callback)
        }
    }
}

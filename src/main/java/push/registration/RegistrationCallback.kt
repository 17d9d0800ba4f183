package push.registration

/**
 * Told the outcome of a registration, unregistration or token update.
 */
abstract class RegistrationCallback {
    /**
     * Receives one RegistrationResult for each request made with it.
     */
    abstract fun onComplete(result: RegistrationResult)
}

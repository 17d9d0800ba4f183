package push.registration

/**
 * Outcome of a push registration request.
 */
enum class RegistrationResult {
    SUCCESS,
    GENERATE_URL_ERROR,
    GENERATE_SIGNATURE_ERROR,
    /**
     * The body could not be written or the answer could not be read.
     */
    NETWORK_ERROR,
    /** The push host answered with a status other than 2xx. */
    SERVER_ERROR,
    GET_REGISTRATION_TOKEN_ERROR,
    ILLEGAL_STATE_ERROR,
    NOT_REGISTERED_ERROR
}

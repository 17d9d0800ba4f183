package push.registration

/**
 * Represents the result of a registration with an error code.
 *
 * @property errorCode The error code associated with the error.
 */
data class ErrorResult(
    val errorCode: RegistrationResult,
    val message: String
) : RequestResult() {
    /**
     * Prints only the error code and message, as "Error(error=..., message=...)".
     */
    override fun toString(): String = "Error(error=$errorCode, message=$message)"
}

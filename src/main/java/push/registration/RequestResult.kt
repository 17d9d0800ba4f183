package push.registration

/**
 * Outcome of sending one request to the push host: Success or ErrorResult.
 */
abstract class RequestResult

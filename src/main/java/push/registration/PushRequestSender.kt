package push.registration

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.HttpURLConnection

/**
 * Sends a prepared request to the push host and reads the status it answers.
 */
class PushRequestSender {
    suspend fun send(connection: HttpURLConnection, body: String, dispatcher: CoroutineDispatcher): RequestResult =
        withContext(dispatcher) {
            try {
                // use closes the output stream after writing; the body goes out as UTF-8 bytes.
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                // Reading responseCode sends the request and waits for the answer.
                val status = connection.responseCode
                // Only 2xx is success; any other status becomes SERVER_ERROR with the status and
                // message.
                if (status in 200..299) {
                    Success(connection)
                } else {
                    ErrorResult(RegistrationResult.SERVER_ERROR, "HTTP $status ${connection.responseMessage}")
                }
            } catch (e: IOException) {
                ErrorResult(RegistrationResult.NETWORK_ERROR, e.toString())
            }
        }
}

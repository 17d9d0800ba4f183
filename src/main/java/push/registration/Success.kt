/*
 * RequestResult variant that carries an HttpURLConnection.
 */
package push.registration

import java.net.HttpURLConnection

data class Success(val connection: HttpURLConnection) : RequestResult()

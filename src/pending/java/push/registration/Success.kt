package push.registration

import androidx.datastore.preferences.protobuf.f2_2
import java.net.HttpURLConnection

/**
 * Wraps the open connection of a successful request.
 */
data class Success(val connection: HttpURLConnection) : f2_2()

package push.registration

import java.util.Date

/**
 * What the request signature is computed from: method, path, date, body and the secret key.
 */
class VelocitySeekListener {
    /**
     * All fields start null; each request description holds its own instance.
     */
    var method: String? = null
    var path: String? = null
    var date: Date? = null
    var body: String? = null
    var secretKey: PushSecretKey? = null
}

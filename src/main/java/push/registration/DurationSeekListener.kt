package push.registration

import org.json.JSONObject
import java.util.Date

/**
 * What one request to the push host is made of; RegistrationManager fills it in and checks it.
 */
class DurationSeekListener {
    var url: String? = null
    var path: String? = null
    var body: JSONObject? = null
    var date: Date? = null
    var credentials: PushCredentials? = null
    var version: String? = null
    /**
     * Created with each description, so two requests never share signature inputs.
     */
    val signatureBuilder = VelocitySeekListener()
}

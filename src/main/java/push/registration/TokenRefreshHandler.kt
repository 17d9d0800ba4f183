/*
 * Decides whether a newly received push token needs registering again. A null token reports
 * GET_REGISTRATION_TOKEN_ERROR. Otherwise the stored registration ID, attributes and last access
 * time in PRC_PREFERENCE_V2 are compared with the new token and the current attributes. A full
 * match reports SUCCESS directly, and anything else launches TokenRefreshCoroutine in the
 * registrar's scope.
 */
package push.registration

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.Date

class TokenRefreshHandler(
    private val callback: RegistrationCallback,
    private val registrar: RegistrationManager
) : Function1<String?, Unit> {
    override fun invoke(registrationId: String?) {
        if (registrationId == null) {
            callback.onComplete(RegistrationResult.GET_REGISTRATION_TOKEN_ERROR)
            return
        }

        // The token is stored on the registrar before any comparison, so it is kept even when
        // SUCCESS returns early.
        registrar.registrationId = registrationId

        val context = registrar.context

        val registeredId = context.getSharedPreferences("PRC_PREFERENCE_V2", Context.MODE_PRIVATE).getString("registration_id", "")!!.ifEmpty { null }
        if (registeredId != null) {
            val json = context.getSharedPreferences("PRC_PREFERENCE_V2", Context.MODE_PRIVATE).getString("attributes", "")!!.ifEmpty { null }?.let{ JSONObject(it) }
            if (json != null) {
                val prcDate = context.getSharedPreferences("PRC_PREFERENCE_V2", Context.MODE_PRIVATE).getString("last_access_date_to_prc", "")!!.ifEmpty { null }?.let{ SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT") }.parse(it) }
                if (prcDate != null && registeredId == registrationId) {
                    // When getPrcAttributes returns null, an empty JSONObject is compared instead.
                    val currentAttr = registrar.getPrcAttributes() ?: JSONObject()
                    // Same token and attributes, last sent less than 7 days ago: nothing to re-register
                    if (RegistrationManager.Companion.jsonObjectsEqual(json, currentAttr) && (Date().getTime() - prcDate.time) / 86400000L < 7L) {
                        // Elapsed milliseconds are divided by 86400000 (one day) using
                        // whole-number division. So 6 days 23 hours gives 6, which still counts as
                        // under 7.
                        callback.onComplete(RegistrationResult.SUCCESS)
                        return
                    }
                }
            }
        }

        // Reached when any stored value is missing, the token changed, the attributes differ, or 7
        // or more whole days have passed.
        registrar.scope.launch { TokenRefreshCoroutine(registrar, callback).run() }
    }
}

/*
 * Checks that an earlier registration is stored on the device before the current push token is
 * fetched. run reads three values from the PRC_PREFERENCE_V2 preferences. Only when all three are
 * present does it attach TokenFetchListener, together with OnTokenReceived, to the token task.
 * Otherwise the callback gets NOT_REGISTERED_ERROR.
 */
package push.registration

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import com.google.android.gms.tasks.Task
import org.json.JSONObject
import java.util.concurrent.Executors

class CheckRegistrationCoroutine(
    private val registrar: RegistrationManager,
    private val callback: RegistrationCallback
) {
    fun run() {
        val context = registrar.context
        
        // getString with an empty default, followed by ifEmpty, treats a missing key and a stored
        // empty string alike, as null.
        val registrationId = context.getSharedPreferences("PRC_PREFERENCE_V2", Context.MODE_PRIVATE).getString("registration_id", "")!!.ifEmpty { null }
        if (registrationId != null) {
            val json = context.getSharedPreferences("PRC_PREFERENCE_V2", Context.MODE_PRIVATE).getString("attributes", "")!!.ifEmpty { null }?.let { JSONObject(it) }
            if (json != null) {
                // The date is read as GMT text. If the value can't be parsed, parse throws
                // ParseException out of run, and the callback is never reached.
                val lastAccess = context.getSharedPreferences("PRC_PREFERENCE_V2", Context.MODE_PRIVATE).getString("last_access_date_to_prc", "")!!.ifEmpty { null }?.let { SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT") }.parse(it) }
                if (lastAccess != null) {
                    val holder = registrar.container.get(TokenHolder::class.java) as TokenHolder
                    val executor = Executors.newSingleThreadExecutor()
                    val listener = OnTokenReceived(callback, registrar)

                    @Suppress("UNCHECKED_CAST")
                    val task = holder.container.get(Task::class.java) as Task<String>

                    // Completion is delivered on the new single-thread executor. run returns at
                    // once, so the callback is invoked later, not before run ends.
                    task.addOnCompleteListener(executor, TokenFetchListener(executor, listener, 0, holder))
                    return
                }
            }
        }

        callback.onComplete(RegistrationResult.NOT_REGISTERED_ERROR)
    }
}

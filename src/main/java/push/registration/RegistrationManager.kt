/*
 * Registers or unregisters a device token with a push server through signed HTTPS POST requests,
 * and keeps the last registered id in the PRC_PREFERENCE_V2 shared preferences.
 * sendRegistrationRequest builds the path and JSON body and fills a DurationSeekListener resolved
 * from the per-instance container. It then signs the request with HMAC-SHA256 and hands the
 * connection to a PushRequestSender. updateRegistrationState drives the whole flow: it unregisters
 * a stale stored id, sends the current id, and on success writes or clears the stored values
 * before calling back. The companion's invoke and jsonObjectsEqual compare JSON values deeply.
 */
package push.registration

import android.content.Context
import android.util.Base64
import core.ServiceRegistry
import push.handler.SqliteCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.io.IOException
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class RegistrationManager(
    val context: Context,
    val config: RegistrationConfig
) {
    /**
     * Scope for this manager's coroutines; finalize cancels the children of its Job.
     */
    @JvmField
    val scope = CoroutineScope(Dispatchers.Default)
    /**
     * Each manager gets its own registry; sendRegistrationRequest later resolves
     * DurationSeekListener to build the request and PushRequestSender to send it, and
     * FetchTokenAction receives this manager.
     */
    val container : ServiceRegistry = ServiceRegistry().apply {
        ServiceRegistry.register(this, TokenHolder::class.java, FetchTokenAction(this@RegistrationManager))
        ServiceRegistry.register(this, DurationSeekListener::class.java,SqliteCompatCallback)
        ServiceRegistry.register(this, PushRequestSender::class.java,EmptyStateProvider)
    }

    @JvmField
    var handler : SqliteCompat? = null
    /**
     * The JvmName gives the Java getter a different name, so it does not collide with the
     * getRegistrationId() method declared below.
     */
    @get:JvmName("currentRegistrationId")
    var registrationId : String?

    init {
        // Starts as the stored id, or null if none is stored; callers may overwrite it with a
        // fresh token.
        registrationId = getRegistrationId()
    }

    fun getRegistrationId(): String? {
        val preference = context.getSharedPreferences("PRC_PREFERENCE_V2",Context.MODE_PRIVATE)
        val saveId = preference.getString("registration_id","")!!
        // An empty string is what a successful unregister writes, so a cleared id also reads back
        // as null.
        return if(saveId.isNullOrEmpty()) {
            null
        }else {
            saveId
        }
    }

    fun getPrcAttributes(): JSONObject? {
        // With no handler set, there are no attributes, and registration sends only the device
        // token.
        val service = handler ?: return null
        val prcAttributeValues = service.getPRCAttributeValues()
        // Round-trips through text to get a JSONObject, so values whose text is not a JSON object
        // throw JSONException.
        return JSONObject(prcAttributeValues.toString())
    }

    suspend fun sendRegistrationRequest(deviceToken: String, register: Boolean): RegistrationResult {
        val suffix = if (register) "register" else "unregister"
        // For example, register=true with platform value p gives "/register/nprc/EXAMPLEAPP/p".
        val path = "/${suffix}/nprc/EXAMPLEAPP/${config.platform.value}"
        var body = JSONObject()
        body.put("device_token",deviceToken)
        var attributes : JSONObject? = if (register) getPrcAttributes() else null
        // Attributes go into the body only when registering and only when non-empty, so an
        // unregister body carries just device_token.
        attributes.takeIf { it != null && it.length() > 0}?.let {
            body.put("attributes",it)
        }
        // The fixed version string is sent as X-PRC-VERSION only when registering.
        val osVersion : String? = if (register) {"2.1.1"} else null
        val connectionBuilder = (ServiceRegistry.resolve(container,
            DurationSeekListener::class.java) as DurationSeekListener).apply {
            url = "https://${config.host}"
            this.path = path
            this.body = body
            this.date = Date()
            this.credentials = config.app
            this.version = osVersion
        }
        if (connectionBuilder.url == null) {
            throw IllegalStateException("url is not set in the PushURLConnectionBuilder!")
        }
        if (connectionBuilder.path == null) {
            throw IllegalStateException("path is not set in the PushURLConnectionBuilder!")
        }
        if (connectionBuilder.date == null) {
            throw IllegalStateException("date is not set in the PushURLConnectionBuilder!")
        }
        if (connectionBuilder.body == null) {
            throw IllegalStateException("Body is not set in the PushURLConnectionBuilder!")
        }
        // The appid query is appended before signing, so the signed path includes it; the server
        // must verify against path plus query.
        connectionBuilder.path = "${connectionBuilder.path}?appid=${connectionBuilder.credentials!!.senderId}"
        // openConnection does not contact the server yet, so only URL construction or
        // connection-object errors are mapped here.
        val connection = try {
            URL(connectionBuilder.url + connectionBuilder.path).openConnection() as HttpURLConnection
        } catch (e: MalformedURLException) {
            return RegistrationResult.GENERATE_URL_ERROR
        } catch (e: IOException) {
            return RegistrationResult.NETWORK_ERROR
        }
        val bodyJson = connectionBuilder.body?.toString() ?: ""
        connection.requestMethod = "POST"
        connection.setRequestProperty("Content-Type", "application/json")
        connection.doOutput  = true;
        // Locale.US keeps day and month names in English whatever the device locale; the GMT zone
        // makes the header independent of local time.
        val simpleDateFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
        simpleDateFormat.timeZone = TimeZone.getTimeZone("GMT")
        val dataStr = simpleDateFormat.format(connectionBuilder.date!!)
        connection.setRequestProperty("X-PRC-DATE", dataStr)
        val signatureBuilder = connectionBuilder.signatureBuilder
        signatureBuilder.method = "POST"
        signatureBuilder.path = connectionBuilder.path!!
        signatureBuilder.date = connectionBuilder.date!!
        signatureBuilder.body = bodyJson
        signatureBuilder.secretKey = connectionBuilder.credentials!!.secretKey
        if (signatureBuilder.method == null) {
            throw IllegalStateException("method is not set in the SignatureBuilder!")
        }
        if (signatureBuilder.path == null) {
            throw IllegalStateException("path is not set in the SignatureBuilder!")
        }
        // The signed date is formatted exactly like X-PRC-DATE, so the server can rebuild the same
        // string from the header.
        val signedDate = signatureBuilder.date
            ?: throw IllegalStateException("date is not set in the SignatureBuilder!")
        val signatureDateFormat = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
        signatureDateFormat.timeZone = TimeZone.getTimeZone("GMT")
        val signedDateStr = signatureDateFormat.format(signedDate)
        // HMAC-SHA256 over method, path and date, prefixed by the base64 SHA-256 of the body when there is one
        val signature = try {
            // The parts are joined with no separators: for POST, path P and date D the data is
            // "POST"+P+D, preceded by the body hash when a body exists.
            var dataString = ""
            dataString += signatureBuilder.method
            dataString += signatureBuilder.path
            dataString += signedDateStr
            val signedBody = signatureBuilder.body
            if (!signedBody.isNullOrEmpty()) {
                val digest1 = MessageDigest.getInstance("SHA-256")
                digest1.update(signedBody.toByteArray(charset("UTF-8")))
                dataString = Base64.encodeToString(digest1.digest(), Base64.NO_WRAP) + dataString
            }
            val mac = Mac.getInstance("HmacSHA256")
            // The HMAC key is the UTF-8 bytes of secretKey.key; a null secretKey throws here and
            // is caught below.
            mac.init(SecretKeySpec(signatureBuilder.secretKey!!.key.toByteArray(charset("UTF-8")), "HmacSHA256"))
            Base64.encodeToString(mac.doFinal(dataString.toByteArray(charset("UTF-8"))), Base64.NO_WRAP)
        } catch (e: Exception) {
            null
        }
        // Any failure while signing, such as a missing key or an unavailable algorithm, ends the
        // request as GENERATE_SIGNATURE_ERROR before anything is sent.
        if(signature == null){
            return RegistrationResult.GENERATE_SIGNATURE_ERROR
        }
        connection.setRequestProperty("X-PRC-SIGNATURE", signature)
        osVersion?.let {
            connection.setRequestProperty("X-PRC-VERSION", osVersion)
        }
        // Sending runs on Dispatchers.IO through the registered sender; only the sender decides
        // success or failure.
        val task1 = (ServiceRegistry.resolve(container,
            PushRequestSender::class.java) as PushRequestSender).send(connection,body.toString(),Dispatchers.IO)
        // Success maps to SUCCESS; an ErrorResult passes its own code through unchanged.
        if(task1 is Success){
            return RegistrationResult.SUCCESS
        }else{
            // Any result other than Success is cast to ErrorResult, so a third kind would
            // throw ClassCastException.
            return (task1 as ErrorResult).errorCode
        }
    }

    /**
     * Only child jobs are cancelled, so the scope's own Job stays active.
     */
    fun finalize(){
        scope.coroutineContext[Job]?.children?.forEach { it.cancel() }
    }
    companion object{
        // Deep comparison of two JSON values
        operator fun invoke(
            oldClass : Any,
            newValue : Any
        ) : Boolean{
            // Objects must be the same kind, with equal key sets and recursively equal values.
            if(oldClass is JSONObject){
                if(newValue !is JSONObject || !jsonObjectsEqual(oldClass,newValue)){
                   return false
                }
            }else if(oldClass is JSONArray){
                // Arrays must match in length and element by element in order, so [1,2] and [2,1]
                // differ.
                if(newValue !is JSONArray || oldClass.length() != (newValue as JSONArray).length()){
                    return false;
                }
                for(i in 0 until oldClass.length()){
                    if(!invoke(oldClass.get(i),newValue.get(i)))
                        return false
                }
            }else{
                // Other values use equals, so an Int 1 and a Long 1 compare unequal.
                if(oldClass != newValue){
                    return false
                }
            }
            return true
        }

        fun jsonObjectsEqual(object1: JSONObject, object2: JSONObject): Boolean {
            // Comparing the key sets first means an extra key on either side fails: {"a":1}
            // against {"a":1,"b":2} returns false here without looking at values.
            val keySet1 : MutableSet<String?> = object1.keys().asSequence().toMutableSet()
            val keySet2  : MutableSet<String?> = object2.keys().asSequence().toMutableSet()
            if(keySet1 != keySet2){
                return false
            }
            for(key in object1.keys()){
                val value1 = object1.get(key)
                val value2 = object2.get(key)
                if(!invoke(value1,value2))
                    return false
            }
            return true
        }

        /**
         * Requires registrationId to be non-null before the call, because it is read with !!.
         */
        suspend fun updateRegistrationState(
            registrationManager: RegistrationManager,
            register: Boolean,
            registrationCallback : RegistrationCallback
        ){
            val currentId = registrationManager.registrationId!!
            var result : RegistrationResult
            val storedId = registrationManager.getRegistrationId()
            // If the stored id differs from the current one, the old id is unregistered first and
            // its result is ignored. For example, with stored A and current B, A is unregistered
            // and then B is registered.
            if (storedId != null && storedId!=currentId){
                registrationManager.sendRegistrationRequest(storedId,false)
            }
            result = registrationManager.sendRegistrationRequest(currentId,register)
            // Preferences change only on SUCCESS; a failed request leaves the stored id,
            // attributes and date as they were.
            if (result == RegistrationResult.SUCCESS){
                val preference = registrationManager.context.getSharedPreferences("PRC_PREFERENCE_V2", Context.MODE_PRIVATE).edit()
                if(register){
                    // The last access time is recorded in GMT as yyyy/MM/dd HH:mm:ss.
                    val formatter1 = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US)
                    val timeZone = TimeZone.getTimeZone("GMT")
                    formatter1.timeZone = timeZone
                    val calendar = Calendar.getInstance(timeZone, Locale.US)
                    calendar.setTime(Date())
                    preference.putString("registration_id",currentId)
                    // Attributes are read again after success and stored as "{}" when no handler
                    // is set.
                    var attributes =  registrationManager.getPrcAttributes()
                    if(attributes == null){
                        attributes = JSONObject()
                    }
                    preference.putString("attributes",attributes.toString())
                    preference.putString("last_access_date_to_prc",formatter1.format(calendar.time))
                    // commit writes synchronously, so the stored values are in place before the
                    // callback runs.
                    preference.commit()
                }else{
                    // Writing empty strings makes getRegistrationId return null on later reads.
                    preference.putString("registration_id","")
                    preference.putString("attributes","")
                    preference.putString("last_access_date_to_prc","")
                    preference.commit()
                }
            }
            // The callback gets the current request's result on success and on failure; exceptions
            // thrown while building the request propagate and skip it.
            registrationCallback.onComplete(result)
        }
    }
}

/*
 * Turns a lowercase hex string into a sender ID and a PushSecretKey. The input must match
 * ^[a-f0-9]+$ before PushStringDecoder decodes it. Any decode exception, and any
 * IllegalArgumentException from the key check, is rethrown as IllegalArgumentException with a
 * fixed message.
 */
package push.registration

import core.PushStringDecoder

class PushCredentials(string: String) {
    val senderId: String
    val secretKey: PushSecretKey

    init {
        require("^[a-f0-9]+$".toRegex().matches(string)) {
            "PushAString did not match the pattern(^[a-f0-9]+\$)"
        }

        val array = try {
            PushStringDecoder.decode(string)
        } catch (e: Exception) {
            throw IllegalArgumentException("PushAString Decode failure.")
        }
        try {
            senderId = array[0] as String
            secretKey = PushSecretKey(array[1] as String)
        } catch (e: IllegalArgumentException) {
            throw IllegalArgumentException("Internal value is invalid.")
        }
    }
}

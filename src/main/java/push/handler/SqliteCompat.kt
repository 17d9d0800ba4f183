package push.handler

import org.json.JSONObject

/**
 * Supplies the attributes sent with a registration.
 */
interface SqliteCompat {
    /**
     * Nullable: an implementation may return null, and callers must allow for it.
     */
    fun getPRCAttributeValues(): JSONObject?
}

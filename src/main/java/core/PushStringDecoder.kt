package core

/**
 * The push credential string hides the app's own sender id and secret. Nothing is decoded here
 * (the owner's rule on hidden strings): each part is the string as given, which no valid
 * credential accepts.
 */
object PushStringDecoder {
    /**
     * Always two elements, each the input string itself.
     */
    fun decode(string: String): Array<Any> = arrayOf(string, string)
}

/*
 * Holds a key that must be five hex groups of 8-4-4-4-12 characters, in either case. Any other
 * value makes construction throw IllegalArgumentException.
 */
package push.registration

class PushSecretKey(val key: String) {
    init {
        require("^[A-Fa-f0-9]{8}-(?:[A-Fa-f0-9]{4}-){3}[A-Fa-f0-9]{12}$".toRegex().matches(key)) {
            "PushSecretKey did not match the pattern(^[A-Fa-f0-9]{8}-(?:[A-Fa-f0-9]{4}-){3}[A-Fa-f0-9]{12}\$)"
        }
    }
}

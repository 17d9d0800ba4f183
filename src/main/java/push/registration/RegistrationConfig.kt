/*
 * Holds the credentials, host and platform used for registration, rejecting an empty host.
 */
package push.registration

import push.platform.PushPlatform

class RegistrationConfig(
    val app: PushCredentials,
    val host: String,
    val platform: PushPlatform
) {
    init {
        require(host.isNotEmpty()) { "The host is empty." }
    }
}

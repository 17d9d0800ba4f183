package push.registration

import core.Platform

class RegistrationConfig(
    val app: PushCredentials,
    val host: String,
    val platform: Platform
) {
    init {
        require(host.isNotEmpty()) { "The host is empty." }
    }
}

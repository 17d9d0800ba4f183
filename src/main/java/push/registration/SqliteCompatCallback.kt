package push.registration

import core.ServiceRegistry

/**
 * Gives a new, empty request description each time one is resolved.
 */
object SqliteCompatCallback : (ServiceRegistry) -> Any {
    /**
     * A new instance each call, so requests never share a half-filled description.
     */
    override fun invoke(registry: ServiceRegistry): Any = DurationSeekListener()
}

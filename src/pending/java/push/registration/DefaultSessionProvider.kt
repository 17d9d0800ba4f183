package push.registration

import core.ServiceContainer

object DefaultSessionProvider : Function1<ServiceContainer, Any> {
    override fun invoke(container: ServiceContainer): Any {
        // Each call returns a new listener instance; the container is unused.
        return VelocitySeekListener(DurationSeekListener())
    }
}

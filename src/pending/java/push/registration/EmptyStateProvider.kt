package push.registration

import core.ServiceContainer

object EmptyStateProvider : Function1<ServiceContainer, Any> {
    override fun invoke(container: ServiceContainer): Any {
        // Each call returns a new sender; the container is unused.
        return PushRequestSender()
    }
}

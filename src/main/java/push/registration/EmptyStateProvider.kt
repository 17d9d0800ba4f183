/*
 * Ignores the registry and returns a new PushRequestSender on every call.
 */
package push.registration

import core.ServiceRegistry

object EmptyStateProvider : Function1<ServiceRegistry, Any> {
    override fun invoke(container: ServiceRegistry): Any {
        return PushRequestSender()
    }
}

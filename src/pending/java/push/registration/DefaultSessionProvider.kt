/*
 * Ignores the registry and returns a new VelocitySeekListener that wraps a new
 * DurationSeekListener.
 */
package push.registration

import core.ServiceRegistry

object DefaultSessionProvider : Function1<ServiceRegistry, Any> {
    override fun invoke(container: ServiceRegistry): Any {
        return VelocitySeekListener(DurationSeekListener())
    }
}

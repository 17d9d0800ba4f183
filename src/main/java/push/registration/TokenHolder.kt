package push.registration

import core.ServiceRegistry

/**
 * Holds the registry through which a pending token fetch is reached.
 */
class TokenHolder {
    /**
     * Must be set before it is read; an earlier read throws UninitializedPropertyAccessException.
     */
    lateinit var container: ServiceRegistry
}

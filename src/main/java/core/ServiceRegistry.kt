package core

/**
 * Maps a type to the provider that makes an instance of it; every resolve calls the provider again.
 */
class ServiceRegistry {
    /**
     * One provider per type. Registering a type again replaces the earlier provider.
     */
    private val providers = HashMap<Class<*>, (ServiceRegistry) -> Any>()

    fun register(type: Class<*>, provider: (ServiceRegistry) -> Any) {
        providers[type] = provider
    }

    fun get(type: Class<*>): Any {
        // An unregistered type throws IllegalStateException naming the class.
        val provider = providers[type] ?: throw IllegalStateException("Nothing registered for ${type.name}")
        // The provider gets the registry so it can resolve its own dependencies. Nothing is
        // cached.
        return provider(this)
    }

    companion object {
        fun register(registry: ServiceRegistry, type: Class<*>, provider: (ServiceRegistry) -> Any) {
            registry.register(type, provider)
        }

        fun resolve(registry: ServiceRegistry, type: Class<*>): Any = registry.get(type)
    }
}

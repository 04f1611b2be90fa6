/*
 * Describes a component's declared dependencies, each a TypeKey with injection and type codes, and
 * the resolver that looks them up singly, as sets, or as providers of either.
 */
package unnamed

interface ValueProvider<T>

interface EventPublisher

class ScopedPublisher : EventPublisher

data class TypeKey(val type: Class<*>) {
    /**
     * Prints the bare class name, which the undeclared-dependency messages quote.
     */
    override fun toString(): String = type.name

    companion object {
        @JvmStatic
        fun of(type: Class<*>): TypeKey = TypeKey(type)
    }
}

class DependencySpec(val key: TypeKey, val injection: Int, val type: Int)

class ComponentSpec(val dependencies: Set<DependencySpec>, val publishedEvents: Set<*>)

interface DependencyResolver {
    fun get(type: Class<*>): Any?

    fun get(key: TypeKey): Any?

    fun getAll(key: TypeKey): Set<*>?

    fun getProvider(type: Class<*>): ValueProvider<*>?

    fun getProvider(key: TypeKey): ValueProvider<*>?

    fun getAllProvider(key: TypeKey): ValueProvider<*>?
}

/*
 * Checks that the dependency role answers only what a ComponentSpec declares, for each of its four
 * lookup kinds, and that it hands out a ScopedPublisher once published events exist. The resolver
 * answers whatever is asked from a fixed map, so each failure here comes from the holder's
 * declaration check.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class DependenciesTest {
    private val provider = object : ValueProvider<Long> {}
    private val setProvider = object : ValueProvider<Set<Double>> {}

    /** Answers from a small map, whatever was declared. */
    private val resolver = object : DependencyResolver {
        val values = mapOf<Any, Any?>(
            String::class.java to "text",
            TypeKey.of(String::class.java) to "text",
            TypeKey.of(Int::class.javaObjectType) to setOf(1),
            TypeKey.of(Long::class.javaObjectType) to provider,
            TypeKey.of(Double::class.javaObjectType) to setProvider
        )

        override fun get(type: Class<*>): Any? = values[type]

        override fun get(key: TypeKey): Any? = values[key]

        override fun getAll(key: TypeKey): Set<*>? = values[key] as Set<*>?

        override fun getProvider(type: Class<*>): ValueProvider<*>? = values[TypeKey.of(type)] as ValueProvider<*>?

        override fun getProvider(key: TypeKey): ValueProvider<*>? = values[key] as ValueProvider<*>?

        override fun getAllProvider(key: TypeKey): ValueProvider<*>? = values[key] as ValueProvider<*>?
    }

    /**
     * The injection and type codes sort each key into one lookup: 0/0 get, 0/2 getAll, 1/0
     * getProvider, 1/2 getAllProvider; Boolean at 2/0 fits none of the four.
     */
    private fun holder(publishedEvents: Set<*> = emptySet<Any>()) = ScopedDependencyHolder(
        ComponentSpec(
            setOf(
                DependencySpec(TypeKey.of(String::class.java), 0, 0),
                DependencySpec(TypeKey.of(Int::class.javaObjectType), 0, 2),
                DependencySpec(TypeKey.of(Long::class.javaObjectType), 1, 0),
                DependencySpec(TypeKey.of(Double::class.javaObjectType), 1, 2),
                DependencySpec(TypeKey.of(Boolean::class.javaObjectType), 2, 0)
            ),
            publishedEvents
        ),
        resolver
    )

    /**
     * Returns the message of the IllegalArgumentException that the request is expected to throw.
     */
    private fun failure(request: () -> Any?): String? = assertThrows(IllegalArgumentException::class.java) { request() }.message

    @Test
    fun answersDeclaredDependenciesFromTheResolver() {
        val holder = holder()
        assertEquals("text", holder.get(String::class.java))
        assertEquals("text", holder.get(TypeKey.of(String::class.java)))
        assertEquals(setOf(1), holder.getAll(TypeKey.of(Int::class.javaObjectType)))
        assertSame(provider, holder.getProvider(Long::class.javaObjectType))
        assertSame(setProvider, holder.getAllProvider(TypeKey.of(Double::class.javaObjectType)))
    }

    @Test
    fun requestsOutsideTheSortedSetsFail() {
        val holder = holder()
        val prefix = "Attempting to request an undeclared dependency "
        // Each message names the refused shape: Set<> for getAll, Provider<> for getProvider, both
        // for getAllProvider, and the bare TypeKey name for get.
        assertEquals(prefix + "Set<java.lang.String>.", failure { holder.getAll(TypeKey.of(String::class.java)) })
        assertEquals(prefix + "java.lang.Integer.", failure { holder.get(TypeKey.of(Int::class.javaObjectType)) })
        assertEquals(prefix + "Provider<java.lang.Integer>.", failure { holder.getProvider(Int::class.javaObjectType) })
        assertEquals(prefix + "Provider<Set<java.lang.Long>>.", failure { holder.getAllProvider(TypeKey.of(Long::class.javaObjectType)) })
        val setAside = TypeKey.of(Boolean::class.javaObjectType)
        // Boolean is declared, yet every lookup kind refuses it.
        failure { holder.get(setAside) }
        failure { holder.getAll(setAside) }
        failure { holder.getProvider(setAside) }
        failure { holder.getAllProvider(setAside) }
        // A Class prints through its own toString, giving "interface unnamed.EventPublisher"
        // rather than the bare name a TypeKey gives.
        assertEquals(prefix + EventPublisher::class.java + ".", failure { holder.get(EventPublisher::class.java) })
    }

    @Test
    fun publishedEventsMakeEventPublisherRequestable() {
        // With one published event, get(EventPublisher) answers a ScopedPublisher instead of
        // failing.
        assertTrue(holder(setOf("event")).get(EventPublisher::class.java) is ScopedPublisher)
    }
}

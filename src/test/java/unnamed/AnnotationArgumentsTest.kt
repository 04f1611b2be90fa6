/*
 * Checks the annotation-argument role of the holder, built from a forwarding registry, a target
 * registry, a key and a list of collected values. Every write is forwarded to the first registry.
 * finish stores the single collected value under the key in the target's entries.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class AnnotationArgumentsTest {
    /**
     * Records each call with its arguments; openArray returns one fixed container and openNested
     * returns this registry itself, so the test can check that both come back unchanged.
     */
    private class RecordingRegistry : Registry {
        override val entries = HashMap<Any?, Any?>()
        val calls = ArrayList<List<Any?>>()
        val array = object : ArrayContainer {}

        override fun openArray(name: ArgumentName): ArrayContainer? {
            calls.add(listOf("openArray", name))
            return array
        }

        override fun putEnum(name: ArgumentName, classRef: ClassRef, entryName: ArgumentName?) {
            calls.add(listOf("putEnum", name, classRef, entryName))
        }

        override fun openNested(classRef: ClassRef, name: ArgumentName): ScopedContainer? {
            calls.add(listOf("openNested", classRef, name))
            return this
        }

        override fun put(name: ArgumentName, value: Any?) {
            calls.add(listOf("put", name, value))
        }

        override fun putClassLiteral(name: ArgumentName, literal: ClassLiteral) {
            calls.add(listOf("putClassLiteral", name, literal))
        }

        override fun finish() {
            calls.add(listOf("finish"))
        }
    }

    private val registry = RecordingRegistry()
    private val target = RecordingRegistry()
    private val key = object : ArgumentName {}
    private val name = object : ArgumentName {}
    private val values = ArrayList<Any>()
    /**
     * The values list is passed in, and tests fill it before calling finish.
     */
    private val holder = ScopedDependencyHolder(registry, target, key, values)

    @Test
    fun nestedValueLandsUnderItsKey() {
        val classRef = object : ClassRef {}
        val literal = object : ClassLiteral {}
        holder.put(name, 3)
        holder.putEnum(name, classRef, key)
        holder.putClassLiteral(name, literal)
        assertSame(registry.array, holder.openArray(name))
        assertSame(registry, holder.openNested(classRef, name))
        val data = object : AnnotationData {}
        values.add(data)
        // Expected to forward finish to the registry and store the one value, wrapped in
        // AnnotationValue, under key.
        holder.finish()
        assertEquals(
            listOf(
                listOf("put", name, 3),
                listOf("putEnum", name, classRef, key),
                listOf("putClassLiteral", name, literal),
                listOf("openArray", name),
                listOf("openNested", classRef, name),
                listOf("finish")
            ),
            registry.calls
        )
        assertEquals(mapOf(key to AnnotationValue(data)), target.entries)
    }

    @Test
    fun finishNeedsExactlyOneValue() {
        // As with Kotlin's single, no value throws NoSuchElementException and two throw
        // IllegalArgumentException, and in neither case does the target gain an entry.
        assertThrows(NoSuchElementException::class.java) { holder.finish() }
        values.add(object : AnnotationData {})
        values.add(object : AnnotationData {})
        assertThrows(IllegalArgumentException::class.java) { holder.finish() }
        assertTrue(target.entries.isEmpty())
    }
}

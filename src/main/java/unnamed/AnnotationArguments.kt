/*
 * Defines the types through which annotation arguments are written into a scoped container. Single
 * arguments are stored by put, putEnum and putClassLiteral, openArray and openNested return child
 * containers or null, and finish closes the scope.
 */
package unnamed

interface ArgumentName

interface ClassRef

interface ClassLiteral

interface ArrayContainer

interface AnnotationData

data class AnnotationValue(val data: AnnotationData)

interface ScopedContainer {
    fun openArray(name: ArgumentName): ArrayContainer?

    fun putEnum(name: ArgumentName, classRef: ClassRef, entryName: ArgumentName?)

    fun openNested(classRef: ClassRef, name: ArgumentName): ScopedContainer?

    fun put(name: ArgumentName, value: Any?)

    fun putClassLiteral(name: ArgumentName, literal: ClassLiteral)

    fun finish()
}

/** Handed in by the caller; entries is a HashMap at run time. */
interface Registry : ScopedContainer {
    val entries: Map<*, *>
}

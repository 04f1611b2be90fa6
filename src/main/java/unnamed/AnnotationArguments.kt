package unnamed

interface FlowChannel

interface ClassRef

interface ClassLiteral

interface ArrayContainer

interface AnnotationData

data class AnnotationValue(val data: AnnotationData)

interface ScopedContainer {
    fun openArray(name: FlowChannel): ArrayContainer?

    fun putEnum(name: FlowChannel, classRef: ClassRef, entryName: FlowChannel?)

    fun openNested(classRef: ClassRef, name: FlowChannel): ScopedContainer?

    fun put(name: FlowChannel, value: Any?)

    fun putClassLiteral(name: FlowChannel, literal: ClassLiteral)

    fun finish()
}

/** Handed in by the caller; entries is a HashMap at run time. */
interface Registry : ScopedContainer {
    val entries: Map<*, *>
}

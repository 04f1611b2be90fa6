/*
 * Immutable settings for one output surface and the surfaces that share it.
 */
package unnamed

interface DynamicRangeSpec

data class OutputConfig(
    val surface: SurfaceHandle,
    val sharedSurfaces: List<*>,
    val mirrorMode: Int,
    val surfaceGroupId: Int,
    val dynamicRange: DynamicRangeSpec
)

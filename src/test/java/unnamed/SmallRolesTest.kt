/*
 * Checks four small roles of the holder, each chosen by its constructor: version-requirement text
 * built from its slots, recording configs, an output-config builder and a subscriber list. Several
 * tests set the numbered slots directly to show which ones each role reads.
 */
package unnamed

import com.google.common.util.concurrent.SettableFuture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.metadata.KmVersion
import kotlin.metadata.KmVersionRequirementLevel
import kotlin.metadata.KmVersionRequirementVersionKind

@RunWith(RobolectricTestRunner::class)
class SmallRolesTest {
    /**
     * Role 5 prints kind, level and version from the first, second and fifth slots; errorCode and
     * message are never set here and print null.
     */
    private fun requirement(kind: Any?, level: Any?, version: Any?) = ScopedDependencyHolder(5).apply {
        first = kind
        second = level
        fifth = version
    }

    @Test
    fun versionRequirementText() {
        val holder = requirement(KmVersionRequirementVersionKind.LANGUAGE_VERSION, KmVersionRequirementLevel.ERROR, KmVersion(1, 4, 0))
        assertEquals("KmVersionRequirement(kind=LANGUAGE_VERSION, level=ERROR, version=1.4.0, errorCode=null, message=null)", holder.toString())
        // Role 2 falls back to the default Object text.
        assertTrue(ScopedDependencyHolder(2).toString().startsWith("unnamed.ScopedDependencyHolder@"))
    }

    @Test
    fun unsetRequirementSlotsThrowNamingThem() {
        val kind = KmVersionRequirementVersionKind.LANGUAGE_VERSION
        val level = KmVersionRequirementLevel.ERROR
        val version = KmVersion(1, 4, 0)
        for ((name, holder) in listOf("kind" to requirement(null, level, version), "level" to requirement(kind, null, version), "version" to requirement(kind, level, null))) {
            // Each unset slot fails with the lateinit message naming it.
            val failure = assertThrows(UninitializedPropertyAccessException::class.java) { holder.toString() }
            assertEquals("lateinit property $name has not been initialized", failure.message)
        }
    }

    private val selector = object : QualitySelector {}
    private val video = object : VideoSettings {}
    private val audio = object : AudioSettings {}
    private val profiles = object : ProfileSource {}

    @Test
    fun recordingConfigIsSupportedOnlyWithoutQuirks() {
        val quirks = QuirkSet(mapOf("1" to setOf("NoHdr")))
        // Camera "0" has no quirks, so supported is true, and the level 3 is copied from
        // StreamSettings.
        val config = ScopedDependencyHolder(selector, StreamSettings("0", 3), video, CameraContext(quirks), audio)
            .createConfig(profiles, mapOf("a" to 1), mapOf("b" to 2))
        assertEquals(RecordingConfig(profiles, selector, 3, mapOf("a" to 1), mapOf("b" to 2), video, audio, true), config)
        // Camera "1" lists a quirk, so supported is false; null video settings are accepted.
        val quirky = ScopedDependencyHolder(selector, StreamSettings("1", 3), null, CameraContext(quirks), audio)
        assertEquals(false, quirky.createConfig(profiles, emptyMap<Any, Any>(), emptyMap<Any, Any>()).supported)
    }

    @Test
    fun outputConfigBuildsOrListsWhatIsMissing() {
        val surface = SurfaceHandle { SettableFuture.create() }
        val range = object : DynamicRangeSpec {}
        val holder = ScopedDependencyHolder(9).apply {
            second = listOf<Any>()
            fourth = 2
            fifth = range
        }
        // The unset first and third slots are listed by their field names, in field order,
        // separated by spaces.
        assertEquals("Missing required properties: surface mirrorMode", assertThrows(IllegalStateException::class.java) { holder.build() }.message)
        holder.first = surface
        holder.third = 1
        // Slots first to fifth fill surface, sharedSurfaces, mirrorMode, surfaceGroupId and
        // dynamicRange, in that order.
        assertEquals(OutputConfig(surface, listOf<Any>(), 1, 2, range), holder.build())
    }

    @Test
    fun removeSubscriberLeavesTheOthers() {
        val holder = ScopedDependencyHolder()
        val kept = object : Subscriber {}
        val removed = object : Subscriber {}
        @Suppress("UNCHECKED_CAST")
        val subscribers = holder.third as ArrayList<Any?>
        subscribers.addAll(listOf(kept, removed))
        holder.removeSubscriber(removed)
        assertEquals(listOf(kept), subscribers)
    }
}

/*
 * A recording configuration gathers quality, stream level, profiles, and video and audio settings,
 * plus a supported flag derived from per-camera quirks.
 */
package unnamed

interface QualitySelector

interface VideoSettings

interface AudioSettings

interface ProfileSource

class StreamSettings(val id: String, val level: Int)

class CameraContext(val quirks: QuirkSet)

class QuirkSet(val byCamera: Map<String, Set<String>>) {
    fun lookup(id: String): Set<String> {
        // An unknown camera id yields an empty set, not null.
        return byCamera[id] ?: emptySet()
    }

    companion object {
        @JvmStatic
        fun isSupported(quirks: Set<String>): Boolean {
            // Supported only when the camera's quirk set is empty.
            return quirks.isEmpty()
        }
    }
}

data class RecordingConfig(
    val profiles: ProfileSource,
    val qualitySelector: QualitySelector,
    val level: Int,
    val activeProfiles: Map<*, *>,
    val configuredSpecs: Map<*, *>,
    val videoSettings: VideoSettings?,
    val audioSettings: AudioSettings,
    val supported: Boolean
)

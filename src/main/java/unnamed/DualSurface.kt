/*
 * Links an output edge to a surface processor. When the edge's surface future completes,
 * LinkSurfaceTransform wraps the surface in a SurfaceOutput at the edge's resolution.
 * IndexedFutureCallback then passes that output to the processor in the holder's first slot, or
 * only logs a failure. SurfaceEdge carries the flags that allow at most one link to an open edge.
 */
package unnamed

import android.graphics.Rect
import android.util.Log
import android.util.Size
import android.view.Surface
import com.google.common.base.Function
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.ListenableFuture

interface CameraHandle

fun interface SurfaceHandle {
    fun surfaceFuture(): ListenableFuture<Surface>
}

fun interface SurfaceProcessorHandle {
    fun onOutputSurface(output: SurfaceOutput)
}

class StreamSpec(val resolution: Size)

class SurfaceEdge(val streamSpec: StreamSpec, val hasCameraTransform: Boolean, val settableSurface: SurfaceHandle) {
    /**
     * Set once a consumer is linked, after which a second link fails with IllegalStateException.
     */
    var consumerLinked = false
    var closed = false

    /**
     * Throws IllegalStateException once closed has been set to true.
     */
    fun checkNotClosed() {
        Checks.checkState("Edge is already closed.", !closed)
    }
}

class OutConfig(val cropRect: Rect, val rotation: Int, val mirror: Boolean, val format: Int)

class OutConfigPair(val primary: OutConfig, val secondary: OutConfig)

data class SurfaceOutputSpec(val size: Size, val cropRect: Rect, val camera: CameraHandle?, val rotation: Int, val mirror: Boolean)

class SurfaceOutput(val surface: Surface, val format: Int, val size: Size, val primary: SurfaceOutputSpec, val secondary: SurfaceOutputSpec)

/** Makes the output for the edge's surface once it is ready, at the edge's resolution. */
class LinkSurfaceTransform(
    val edge: SurfaceEdge,
    val settableSurface: SurfaceHandle,
    val format: Int,
    val primary: SurfaceOutputSpec,
    val secondary: SurfaceOutputSpec
) : Function<Surface, SurfaceOutput> {
    override fun apply(surface: Surface): SurfaceOutput {
        // The size comes from the edge, not from the surface or either spec, while format and both
        // specs pass through unchanged.
        return SurfaceOutput(surface, format, edge.streamSpec.resolution, primary, secondary)
    }
}

/** Hands the output to the holder's processor (first); a failure is only logged. */
class IndexedFutureCallback(val holder: ScopedDependencyHolder, val index: Int, val edge: SurfaceEdge) : FutureCallback<SurfaceOutput> {
    override fun onSuccess(result: SurfaceOutput) {
        (holder.first as SurfaceProcessorHandle).onOutputSurface(result)
    }

    override fun onFailure(t: Throwable) {
        // The processor is not called on failure, so no output appears for this edge.
        Log.d("DualSurfaceProcessorNode", "Failed to get surface for " + edge + ": " + t)
    }
}

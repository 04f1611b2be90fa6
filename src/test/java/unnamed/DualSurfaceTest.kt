/*
 * Checks the surface-linking role under Robolectric. An output edge is linked to the primary and
 * secondary input edges with a pair of out configs, and once the output's surface future completes
 * the processor should receive one SurfaceOutput. Linking must refuse a second link, a closed
 * edge, and a call off the main thread.
 */
package unnamed

import android.graphics.Rect
import android.util.Size
import android.view.Surface
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.AbstractMap

@RunWith(RobolectricTestRunner::class)
class DualSurfaceTest {
    private val camera = object : CameraHandle {}
    private val secondaryCamera = object : CameraHandle {}
    private val outputs = ArrayList<SurfaceOutput>()
    private val holder = ScopedDependencyHolder(camera, secondaryCamera, SurfaceProcessorHandle { outputs.add(it) })
    /**
     * The two configs differ in every field, so each assertion shows which side a value came from.
     */
    private val key = OutConfigPair(OutConfig(Rect(0, 0, 10, 10), 90, true, 34), OutConfig(Rect(1, 1, 5, 5), 180, false, 35))
    private val primaryInput = edge(1920, 1080, true, SettableFuture.create())
    private val secondaryInput = edge(1280, 720, false, SettableFuture.create())

    private fun edge(width: Int, height: Int, hasCameraTransform: Boolean, surface: ListenableFuture<Surface>) =
        SurfaceEdge(StreamSpec(Size(width, height)), hasCameraTransform, SurfaceHandle { surface })

    private fun link(output: SurfaceEdge) {
        holder.linkOutputEdge(camera, secondaryCamera, primaryInput, secondaryInput, AbstractMap.SimpleEntry(key, output))
    }

    @Test
    fun linkedEdgeHandsTheProcessorASurfaceOutput() {
        val surface = Surface()
        link(edge(640, 480, false, Futures.immediateFuture(surface)))
        // With an immediate future, the output is expected before link returns.
        val output = outputs.single()
        assertSame(surface, output.surface)
        // Format 34 and each spec's crop, rotation and mirror come from the matching config, each
        // spec's size from its input edge, and the overall 640x480 from the output edge.
        assertEquals(34, output.format)
        assertEquals(Size(640, 480), output.size)
        // The camera appears in the primary spec, whose input edge has a camera transform, and is
        // null in the secondary, whose edge has none.
        assertEquals(SurfaceOutputSpec(Size(1920, 1080), Rect(0, 0, 10, 10), camera, 90, true), output.primary)
        assertEquals(SurfaceOutputSpec(Size(1280, 720), Rect(1, 1, 5, 5), null, 180, false), output.secondary)
    }

    @Test
    fun edgeLinksOnlyOnceOpenAndOnTheMainThread() {
        val pending = edge(640, 480, false, SettableFuture.create())
        link(pending)
        // A future that never completes still links the edge but yields no output.
        assertTrue(pending.consumerLinked && outputs.isEmpty())
        assertEquals("Consumer can only be linked once.", assertThrows(IllegalStateException::class.java) { link(pending) }.message)
        val closed = edge(640, 480, false, SettableFuture.create())
        closed.closed = true
        assertThrows(IllegalStateException::class.java) { link(closed) }
        var failure: Throwable? = null
        // A fresh thread is not the main looper's thread, so the link is expected to fail there.
        val thread = Thread { failure = runCatching { link(edge(640, 480, false, SettableFuture.create())) }.exceptionOrNull() }
        thread.start()
        thread.join()
        assertTrue(failure is IllegalStateException)
    }
}

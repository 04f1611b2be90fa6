/*
 * Checks the event-batching role. Offered events wait in a channel until drain moves them into a
 * queue and hands that queue to a collector. Anything left when the drain is cancelled or fails,
 * or when closeAndFlush runs, goes to the undelivered handler as one list. The wrapped collector
 * copies each queue it is given into batches.
 */
package unnamed

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class EventBatchingTest {
    private class Event(val name: String) : UpdateEvent {
        override fun toString() = name
    }

    private val a = Event("a")
    private val b = Event("b")
    private val c = Event("c")
    private val leftovers = ArrayList<List<Any?>>()
    private val batches = ArrayList<List<Any?>>()

    private fun holder(collect: suspend (ArrayDeque<Any?>) -> Unit) = ScopedDependencyHolder({ leftovers.add(it) }, { queue: ArrayDeque<Any?> ->
        batches.add(ArrayList(queue))
        collect(queue)
    })

    /** Takes at most two events of each batch it sees. */
    private fun holder() = holder { queue -> repeat(minOf(2, queue.size)) { queue.removeFirst() } }

    @Test
    fun drainHandsWaitingEventsToTheCollectorInBatches() = runBlocking {
        val holder = holder()
        assertTrue(holder.offer(a) && holder.offer(b) && holder.offer(c))
        val drain = launch { ScopedDependencyHolder.drain(holder) }
        yield()
        // The collector takes a and b from the first batch, c is handed on alone as a second
        // batch, and then the drain waits.
        assertEquals(listOf(listOf(a, b, c), listOf(c)), batches)
        holder.offer(a)
        yield()
        assertEquals(listOf(a), batches.last())
        drain.cancel()
        drain.join()
        assertTrue(leftovers.isEmpty())
        // The cancelled drain left nothing behind, and the channel now refuses offers.
        assertFalse(holder.offer(b))
    }

    /** A collector that takes nothing sends the drain back to wait, so the timeout catches a spin. */
    @Test(timeout = 10_000)
    fun cancelledDrainHandsLeftoversToTheHandler() = runBlocking {
        val holder = holder { }
        holder.offer(a)
        holder.offer(b)
        val drain = launch { ScopedDependencyHolder.drain(holder) }
        yield()
        holder.offer(c)
        yield()
        drain.cancel()
        drain.join()
        // Because the collector takes nothing, it sees a and b, then all three once c arrives.
        assertEquals(listOf(listOf(a, b), listOf(a, b, c)), batches)
        assertEquals(listOf(listOf(a, b, c)), leftovers)
    }

    @Test
    fun failedDrainFlushesAndRethrows() {
        val boom = IllegalStateException("boom")
        val holder = holder { throw boom }
        holder.offer(a)
        holder.offer(b)
        // The collector's own exception comes back after the queue has been flushed to the
        // handler.
        assertSame(boom, assertThrows(IllegalStateException::class.java) { runBlocking { ScopedDependencyHolder.drain(holder) } })
        assertEquals(listOf(listOf(a, b)), leftovers)
    }

    @Test
    fun closeAndFlushRunsOnceAndRefusesLaterOffers() {
        val holder = holder()
        holder.offer(a)
        holder.offer(null)
        holder.closeAndFlush(CancellationException("closed"))
        holder.closeAndFlush(CancellationException("again"))
        // Null is accepted as an event, and the second close flushes nothing.
        assertEquals(listOf(listOf(a, null)), leftovers)
        assertFalse(holder.offer(b))
    }
}

/*
 * Checks the adapter-update role of the holder using a callback that records each call as a
 * string, plus a list of laid-out views. Tests fill the pending (third) and postponed (fourth)
 * lists directly, then consume, postpone or dispatch ops. They compare call order, view positions,
 * removed flags and the deleted-item count, and check how postponed ops are rewritten or dropped
 * as positions map back through them.
 */
package unnamed

import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class AdapterUpdatesTest {
    private class RecordingCallback : ViewUpdateCallback {
        override val recyclerView = RecyclerView()
        val calls = ArrayList<String>()

        override fun dispatchUpdate(op: UpdateOp) {
            calls.add("dispatch ${op.cmd} ${op.positionStart} ${op.itemCount}")
        }

        override fun offsetForAdd(positionStart: Int, itemCount: Int) {
            calls.add("add $positionStart $itemCount")
        }

        override fun offsetForMove(from: Int, to: Int) {
            calls.add("move $from $to")
        }

        override fun markUpdated(positionStart: Int, itemCount: Int) {
            calls.add("update $positionStart $itemCount")
        }
    }

    private val callback = RecordingCallback()
    private val holder = ScopedDependencyHolder(callback)

    @Suppress("UNCHECKED_CAST")
    private val pending = holder.third as ArrayList<UpdateOp>

    @Suppress("UNCHECKED_CAST")
    private val postponed = holder.fourth as ArrayList<UpdateOp>
    private val views = callback.recyclerView.viewHolders

    private fun layOut(count: Int) {
        for (position in 0 until count) {
            views.add(RecyclerView.ViewHolder(position))
        }
    }

    @Test
    fun consumeAllUpdatesDispatchesAndAppliesEveryOp() {
        layOut(6)
        // In the expected calls the postponed add is dispatched first, with no offsetForAdd after
        // it.
        postponed.add(holder.obtainOp(1, 0, 1))
        val ops = listOf(holder.obtainOp(2, 1, 2), holder.obtainOp(1, 0, 1), holder.obtainOp(4, 3, 1), holder.obtainOp(8, 4, 0))
        pending.addAll(ops)
        assertTrue(holder.hasPendingUpdates())
        holder.consumeAllUpdates()
        assertEquals(
            listOf(
                "dispatch 1 0 1", "dispatch 2 1 2", "dispatch 1 0 1", "add 0 1",
                "dispatch 4 3 1", "update 3 1", "dispatch 8 4 0", "move 4 0"
            ),
            callback.calls
        )
        // A remove of 2 at 1 on positions 0..5 leaves views 1 and 2 at their positions but marks
        // them removed, and shifts views 3..5 down to 1..3; the add moves no view.
        assertEquals(listOf(0, 1, 2, 1, 2, 3), views.map { it.position })
        assertEquals(listOf(0, 1, 2, 1, 2, 3), views.map { it.preLayoutPosition })
        assertEquals(listOf(false, true, true, false, false, false), views.map { it.removed })
        assertTrue(callback.recyclerView.mItemsAddedOrRemoved)
        assertEquals(2, callback.recyclerView.mState.mDeletedInvisibleItemCountSincePreviousLayout)
        assertTrue(pending.isEmpty() && postponed.isEmpty())
        assertFalse(holder.hasPendingUpdates())
        // Consumed ops are pooled, so obtainOp hands one of them out again.
        val reused = holder.obtainOp(2, 0, 1)
        assertTrue(ops.any { it === reused })
    }

    @Test
    fun postponeKeepsTheOpAndAppliesItsOffsets() {
        layOut(5)
        // Postponing shifts positions but not pre-layout positions and marks nothing removed; of
        // the four ops, only the remove gets no callback.
        holder.postpone(holder.obtainOp(2, 1, 2))
        holder.postpone(holder.obtainOp(1, 0, 1))
        holder.postpone(holder.obtainOp(4, 2, 1))
        holder.postpone(holder.obtainOp(8, 1, 3))
        assertEquals(listOf("add 0 1", "update 2 1", "move 1 3"), callback.calls)
        assertEquals(listOf(2, 1, 4, 8), postponed.map { it.cmd })
        assertEquals(listOf(0, 1, 2, 1, 2), views.map { it.position })
        assertEquals(listOf(0, 1, 2, 3, 4), views.map { it.preLayoutPosition })
        assertTrue(callback.recyclerView.mItemsAddedOrRemoved)
        assertEquals(0, callback.recyclerView.mState.mDeletedInvisibleItemCountSincePreviousLayout)
        assertThrows(IllegalArgumentException::class.java) { holder.postpone(holder.obtainOp(3, 0, 1)) }
    }

    @Test
    fun firstPassMapsARemoveBackThroughPostponedOps() {
        layOut(8)
        postponed.add(holder.obtainOp(1, 2, 3))
        // The remove at 6 maps back past the three added items to 6-3=3 for dispatch, while the
        // views change at 6: view 6 is marked removed and view 7 drops to 6.
        holder.dispatchRemoveOrUpdate(holder.obtainOp(2, 6, 1))
        assertEquals(listOf("dispatch 2 3 1"), callback.calls)
        assertEquals(listOf(0, 1, 2, 3, 4, 5, 6, 6), views.map { it.position })
        assertEquals(6, views[7].preLayoutPosition)
        assertTrue(views[6].removed)
        assertEquals(1, callback.recyclerView.mState.mDeletedInvisibleItemCountSincePreviousLayout)
    }

    @Test
    fun firstPassSplitsAnUpdateIntoContiguousRunsAndRefusesAddsAndMoves() {
        // The postponed remove of 1 at 1 maps current positions 0,1,2 back to 0,2,3, so the update
        // of three splits into runs at 0 and at 2, while markUpdated gets the current positions 0
        // and 1..2.
        postponed.add(holder.obtainOp(2, 1, 1))
        holder.dispatchRemoveOrUpdate(holder.obtainOp(4, 0, 3))
        assertEquals(listOf("dispatch 4 0 1", "update 0 1", "dispatch 4 2 2", "update 1 2"), callback.calls)
        assertThrows(IllegalStateException::class.java) { holder.dispatchRemoveOrUpdate(holder.obtainOp(1, 0, 1)) }
        assertThrows(IllegalStateException::class.java) { holder.dispatchRemoveOrUpdate(holder.obtainOp(8, 0, 1)) }
    }

    @Test
    fun positionLookupsFollowPostponedOps() {
        // Add of 2 at 3, then remove of 2 at 4: position 5 goes to 7 and back to 5, while position
        // 3 goes to 5, which falls inside the removed 4..5, so the result is -1.
        postponed.add(holder.obtainOp(1, 3, 2))
        postponed.add(holder.obtainOp(2, 4, 2))
        assertEquals(5, holder.resolvePosition(5, 0))
        assertEquals(-1, holder.resolvePosition(3, 0))
        assertTrue(holder.hasPostponedChangeAt(3))
        assertFalse(holder.hasPostponedChangeAt(4))
        postponed.clear()
        // A move's itemCount is its target, so 1 resolves to 4, and 2 drops to 1 once the item at
        // 1 leaves.
        postponed.add(holder.obtainOp(8, 1, 4))
        assertEquals(4, holder.resolvePosition(1, 0))
        assertEquals(1, holder.resolvePosition(2, 0))
        assertTrue(holder.hasPostponedChangeAt(4))
        assertFalse(holder.hasPostponedChangeAt(1))
    }

    @Test
    fun movesWidenNarrowShiftOrDropAsPositionsMapBack() {
        // The move from 2 to 5 covers 3 from its start side: a remove bumps 3 to 4 and shortens
        // the target to 4.
        val narrowed = holder.obtainOp(8, 2, 5)
        postponed.add(narrowed)
        assertEquals(4, holder.applyPostponedToPosition(3, 2))
        assertEquals(4, narrowed.itemCount)
        postponed.clear()
        // The move from 5 to 2 covers 3 from its target side: an add lowers 3 to 2 and pushes the
        // start to 6.
        val widened = holder.obtainOp(8, 5, 2)
        postponed.add(widened)
        assertEquals(2, holder.applyPostponedToPosition(3, 1))
        assertEquals(6, widened.positionStart)
        postponed.clear()
        // Position 1 lies before the range 4..6, so it stays 1 while a remove shifts both ends
        // down, to 3 and 5.
        val shifted = holder.obtainOp(8, 4, 6)
        postponed.add(shifted)
        assertEquals(1, holder.applyPostponedToPosition(1, 2))
        assertEquals(listOf(3, 5), listOf(shifted.positionStart, shifted.itemCount))
        postponed.clear()
        // The remove shrinks the move from 2 to 3 into a move from 2 to 2, onto itself, which is
        // taken off the list and recycled.
        val dropped = holder.obtainOp(8, 2, 3)
        postponed.add(dropped)
        assertEquals(4, holder.applyPostponedToPosition(3, 2))
        assertTrue(postponed.isEmpty())
        assertSame(dropped, holder.obtainOp(1, 0, 1))
    }
}

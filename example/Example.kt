/*
 * Runs the adapter-update role end to end. A printing callback with five laid-out item views goes
 * into the holder, and a remove and an add are queued straight into its pending list.
 * consumeAllUpdates then dispatches both, and the views' positions and removed flags are printed.
 */
package example

import androidx.recyclerview.widget.RecyclerView
import unnamed.ScopedDependencyHolder
import unnamed.UpdateOp
import unnamed.ViewUpdateCallback

/** A caller of the adapter-update role: it queues a remove and an add, then consumes them. */
fun main() {
    val callback = object : ViewUpdateCallback {
        override val recyclerView = RecyclerView()

        override fun dispatchUpdate(op: UpdateOp) {
            println("dispatched op: cmd=${op.cmd} positionStart=${op.positionStart} itemCount=${op.itemCount}")
        }

        override fun offsetForAdd(positionStart: Int, itemCount: Int) {
            println("offsetForAdd($positionStart, $itemCount)")
        }

        override fun offsetForMove(from: Int, to: Int) {
            println("offsetForMove($from, $to)")
        }

        override fun markUpdated(positionStart: Int, itemCount: Int) {
            println("markUpdated($positionStart, $itemCount)")
        }
    }
    // Positions 0 through 4 form the laid-out list that the queued ops shift.
    for (position in 0 until 5) {
        callback.recyclerView.viewHolders.add(RecyclerView.ViewHolder(position))
    }
    val holder = ScopedDependencyHolder(callback)
    // The third slot holds the pending list, and the cast lets ops be queued into it directly.
    @Suppress("UNCHECKED_CAST")
    val pending = holder.third as ArrayList<UpdateOp>
    // obtainOp takes cmd, positionStart and itemCount in that order: here a remove of two items
    // from 1, then an add of one at 0.
    pending.add(holder.obtainOp(2, 1, 2))
    pending.add(holder.obtainOp(1, 0, 1))
    holder.consumeAllUpdates()
    for ((index, view) in callback.recyclerView.viewHolders.withIndex()) {
        println("item view $index: position ${view.position}" + if (view.removed) " (removed)" else "")
    }
    // Expected to read 2, one for each item the remove marked.
    println("deleted invisible items: ${callback.recyclerView.mState.mDeletedInvisibleItemCountSincePreviousLayout}")
}

package unnamed

import androidx.recyclerview.widget.RecyclerView

/** cmd is 1 add, 2 remove, 4 update or 8 move; a move's itemCount holds its target position. */
class UpdateOp {
    @JvmField
    var cmd = 0

    @JvmField
    var positionStart = 0

    @JvmField
    var itemCount = 0
}

/** Handed in by the caller: where the holder's ops reach the view. */
interface ViewUpdateCallback {
    val recyclerView: RecyclerView

    fun dispatchUpdate(op: UpdateOp)

    fun offsetForAdd(positionStart: Int, itemCount: Int)

    fun offsetForMove(from: Int, to: Int)

    fun markUpdated(positionStart: Int, itemCount: Int)
}

class OpOrderHelper(val helper: ScopedDependencyHolder)

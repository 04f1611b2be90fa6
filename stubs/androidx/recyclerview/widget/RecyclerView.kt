// Stand-in for androidx's RecyclerView: the served one keeps these members package-private, out of
// reach from package unnamed. It holds item views by position and offsets them as the holder asks.
package androidx.recyclerview.widget

class RecyclerView {
    @JvmField
    var mItemsAddedOrRemoved = false

    @JvmField
    val mState = State()

    /** The item views laid out, each with its adapter position. */
    @JvmField
    val viewHolders = ArrayList<ViewHolder>()

    class State {
        @JvmField
        var mDeletedInvisibleItemCountSincePreviousLayout = 0
    }

    class ViewHolder(@JvmField var position: Int) {
        @JvmField
        var preLayoutPosition = position

        @JvmField
        var removed = false
    }

    /** Views after the range move up by itemCount and views in it are marked removed. */
    fun offsetPositionRecordsForRemove(positionStart: Int, itemCount: Int, applyToPreLayout: Boolean) {
        for (holder in viewHolders) {
            if (holder.position >= positionStart + itemCount) {
                holder.position -= itemCount
                if (applyToPreLayout) {
                    holder.preLayoutPosition -= itemCount
                }
            } else if (holder.position >= positionStart) {
                holder.removed = true
            }
        }
    }
}

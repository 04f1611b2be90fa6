package unnamed

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel

interface UpdateEvent

typealias UndeliveredHandler = (List<Any?>) -> Unit

/** Takes from the queue what it handles. */
typealias Collector = suspend (ArrayDeque<Any?>) -> Unit

/** What tryReceive and trySend answer when the channel has nothing or refuses. */
object FailedResult

class EventChannel(val channel: Channel<Any?>) {
    /** True when this call closed the channel. */
    fun closeOrCancel(cause: Throwable?, cancel: Boolean): Boolean {
        val closed = channel.close(cause)
        if (cancel) {
            channel.cancel()
        }
        return closed
    }

    fun tryReceive(): Any? {
        val result = channel.tryReceive()
        return if (result.isSuccess) result.getOrThrow() else FailedResult
    }

    fun trySend(element: Any?): Any? {
        return if (channel.trySend(element).isSuccess) element else FailedResult
    }

    suspend fun receive(): Any? {
        return channel.receive()
    }
}

object ChannelResults {
    fun unwrap(result: Any?): Any? {
        check(result !is FailedResult) { "No element received" }
        return result
    }
}

object Channels {
    /** Mask bit 2 leaves overflow at its default. */
    fun create(capacity: Int, overflow: BufferOverflow?, onUndelivered: ((Any?) -> Unit)?, mask: Int): EventChannel {
        val onBufferOverflow = if (mask and 2 != 0) BufferOverflow.SUSPEND else overflow!!
        return EventChannel(Channel(capacity, onBufferOverflow, onUndelivered))
    }
}

/** The channel's onUndeliveredElement: a dropped element reaches the holder's handler (first). */
class IndexedCallback(val index: Int, val holder: ScopedDependencyHolder) : (Any?) -> Unit {
    override fun invoke(element: Any?) {
        (holder.first as UndeliveredHandler).invoke(listOf(element))
    }
}

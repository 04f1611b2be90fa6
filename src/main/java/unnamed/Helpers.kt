package unnamed

import android.os.Looper
import android.util.Log
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.MoreExecutors
import java.util.concurrent.Executor

/** Guava's Futures, as the holder chains its surface futures. */
typealias FutureChains = Futures

object Failures {
    fun failWith(value: Any?, suffix: String, prefix: String) {
        throw IllegalArgumentException(prefix + value + suffix)
    }

    fun illegalState(message: String) {
        throw IllegalStateException(message)
    }
}

object StateErrors {
    fun fail(message: String) {
        throw IllegalStateException(message)
    }
}

object OpErrors {
    fun illegalArgument(message: String, op: Any?) {
        throw IllegalArgumentException(message + op)
    }
}

object Checks {
    fun checkState(message: String, condition: Boolean) {
        if (!condition) {
            throw IllegalStateException(message)
        }
    }
}

object LateinitChecks {
    fun throwUninitialized(name: String) {
        throw UninitializedPropertyAccessException("lateinit property $name has not been initialized")
    }
}

object StringHelpers {
    fun closeWith(builder: StringBuilder, value: Any?, end: Char): String {
        return builder.append(value).append(end).toString()
    }
}

object CollectionHelpers {
    fun single(list: List<*>): Any? {
        return list.single()
    }
}

object Logger {
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }
}

object Threads {
    fun checkMainThread() {
        Checks.checkState("Not in application's main thread", Looper.getMainLooper().thread === Thread.currentThread())
    }
}

object ExecutorsHelper {
    fun direct(): Executor {
        return MoreExecutors.directExecutor()
    }
}

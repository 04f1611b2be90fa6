/*
 * Provides small throwing and formatting helpers. Each fail-style method always throws, so its
 * Unit return is never reached, and checkMainThread fails on any thread other than the main
 * looper's.
 */
package unnamed

import android.os.Looper

object Failures {
    /**
     * The message reads prefix, then value, then suffix, although the parameters come suffix
     * before prefix.
     */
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
    /**
     * Kotlin's single throws NoSuchElementException on an empty list and IllegalArgumentException
     * on more than one element.
     */
    fun single(list: List<*>): Any? {
        return list.single()
    }
}

object Threads {
    fun checkMainThread() {
        Checks.checkState("Not in application's main thread", Looper.getMainLooper().thread === Thread.currentThread())
    }
}

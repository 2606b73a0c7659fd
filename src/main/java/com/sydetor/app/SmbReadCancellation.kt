/*
 * Tells a cancellation apart from a real I/O fault, using the current thread's interrupt flag or
 * interruption and cancellation types in the cause chain.
 */
package com.sydetor.app

import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.nio.channels.ClosedByInterruptException
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.CancellationException

internal object SmbReadCancellation {
    /** True when the current thread is interrupted or the cause chain holds an interruption or cancellation. */
    fun isCancellation(error: Throwable): Boolean {
        if (Thread.currentThread().isInterrupted) return true
        // The identity set stops the walk on a cause chain that loops back on itself.
        val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        var current: Throwable? = error
        while (current != null && seen.add(current)) {
            when (current) {
                is InterruptedException, is CancellationException, is ClosedByInterruptException -> return true
                is InterruptedIOException -> if (current !is SocketTimeoutException) return true
            }
            current = current.cause
        }
        return false
    }
}

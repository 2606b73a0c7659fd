/*
 * Maps a throwable to its direct cause, or to null when it has none.
 */
package com.sydetor.app

internal object SmbServerPressureRefusedCause : (Throwable) -> Throwable? {
    override fun invoke(error: Throwable) = error.cause
}

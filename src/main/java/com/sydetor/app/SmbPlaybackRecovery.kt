/*
 * Retries a single positional read once after renewing the SMB leg, and decides which failures
 * justify that renewal. A non-positive count or a retryable exception on the first attempt
 * triggers renew. isRetryable rules out cancellations through SmbReadCancellation before it
 * inspects the cause chain.
 */
package com.sydetor.app

import com.hierynomus.mserref.NtStatus
import com.hierynomus.mssmb2.SMBApiException
import java.io.EOFException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.nio.channels.ClosedChannelException
import java.util.concurrent.TimeoutException

/** Retries one range read after [renew] when the first attempt read nothing or failed retryably. */
object SmbPlaybackRecovery {
    fun readWithRenew(offset: Long, readAt: (Long) -> Int, renew: () -> Unit): Int {
        try {
            val count = readAt(offset)
            if (count > 0) return count
        } catch (error: Exception) {
            // Non-retryable errors, cancellations included, propagate without renewing.
            if (!isRetryable(error)) throw error
        }
        renew()
        // The second attempt is not guarded, so its exceptions reach the caller unchanged.
        return readAt(offset).also {
            if (it <= 0) throw EOFException("SMB file ended before the requested offset")
        }
    }

    /** True for stale-handle/transport failures where renewing the SMB leg is useful. */
    fun isRetryable(error: Throwable): Boolean {
        if (SmbReadCancellation.isCancellation(error)) return false
        // The chain starts with error itself and follows cause links outward.
        val chain = generateSequence(error) { it.cause }.distinct().toList()
        // If any cause is an SMBApiException, the first one alone decides the result, and the message checks
        // below are skipped even when the answer is false.
        chain.filterIsInstance<SMBApiException>().firstOrNull()?.let {
            return it.status in setOf(
                NtStatus.STATUS_NETWORK_NAME_DELETED, NtStatus.STATUS_FILE_CLOSED,
                NtStatus.STATUS_USER_SESSION_DELETED, NtStatus.STATUS_CONNECTION_DISCONNECTED,
                NtStatus.STATUS_NETWORK_SESSION_EXPIRED, NtStatus.STATUS_IO_TIMEOUT, NtStatus.STATUS_TIMEOUT,
            )
        }
        return chain.any { cause ->
            val m = cause.message.orEmpty().lowercase()
            cause is SocketException || cause is SocketTimeoutException || cause is TimeoutException ||
                cause is ClosedChannelException || cause is EOFException || "transport disconnected" in m ||
                "already been closed" in m || "socket closed" in m || "socket is closed" in m ||
                "not connected" in m || "broken pipe" in m || "connection reset" in m ||
                "connection is closed" in m || "connection is already closed" in m
        }
    }
}

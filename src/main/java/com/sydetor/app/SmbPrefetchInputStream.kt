/*
 * Streams a byte range by calling reader block by block and keeps at most one following block
 * fetching on a shared two-thread pool while the caller drains the current block. The first block
 * is 64 KiB so reading starts quickly, and later blocks are up to 512 KiB, each capped by
 * remaining. Only closed is volatile, so close may come from another thread while a single thread
 * reads.
 */
package com.sydetor.app

import java.io.IOException
import java.io.InputStream
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Callable
import java.util.concurrent.Future
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/** Demand-driven, one-block-ahead byte stream. */
class SmbPrefetchInputStream(
    start: Long,
    private var remaining: Long,
    private val reader: (Long, Int) -> ByteArray,
) : InputStream() {
    @Volatile private var closed = false
    private var offset = start
    private var current = ByteArray(0)
    private var position = 0
    private var pending: Future<ByteArray>? = null
    private var first = true

    override fun read(): Int {
        val one = ByteArray(1)
        return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xff
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        require(off >= 0 && len >= 0 && off <= b.size - len)
        if (len == 0) return 0
        if (closed || remaining <= 0) return -1
        if (position >= current.size) {
            // For example, with 100_000 bytes remaining, the first block requests 65_536.
            val wanted = minOf(remaining, if (first) 64 * 1024L else 512 * 1024L).toInt()
            current = try {
                // A pending prefetch is awaited for up to 20 seconds; with none pending (the first
                // block, or a rejected submit) the read happens inline.
                pending?.get(20, TimeUnit.SECONDS) ?: reader(offset, wanted)
            } catch (error: Exception) {
                // The outstanding prefetch is cancelled and the interrupt flag is restored before
                // the failure is wrapped.
                pending?.cancel(false); if (error is InterruptedException) Thread.currentThread().interrupt()
                throw IOException("SMB prefetch failed", error)
            }
            pending = null
            first = false
            position = 0
            // An empty block, such as a prefetch that ran after close, ends the stream.
            if (closed || current.isEmpty()) return -1
            if (current.size.toLong() > remaining) throw IllegalArgumentException("range over-read")
            val nextOffset = offset + current.size
            // For example, with 1_000_000 remaining after a 65_536-byte block, the next request is
            // 524_288 bytes.
            val nextLength = minOf(remaining - current.size, 512 * 1024L).toInt()
            if (nextLength > 0) {
                try {
                    // When the queue is full the submit is rejected, and the next refill reads
                    // synchronously.
                    pending = pool.submit(Callable { if (closed) ByteArray(0) else reader(nextOffset, nextLength) })
                } catch (_: RejectedExecutionException) {
                }
            }
        }
        // count is bounded by len, the unread bytes in current and remaining.
        val count = minOf(len, minOf(current.size - position, remaining.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()))
        current.copyInto(b, off, position, position + count)
        position += count; offset += count.toLong(); remaining -= count.toLong()
        return count
    }

    override fun close() { closed = true; pending?.cancel(false) }

    companion object {
        // Two daemon read-ahead threads with a small bounded queue; excess prefetches are rejected.
        private val pool = ThreadPoolExecutor(
            2, 2, 30, TimeUnit.SECONDS,
            ArrayBlockingQueue(8),
            ThreadFactory { runnable -> Thread(runnable, "SmbReadAhead").apply { isDaemon = true } },
            ThreadPoolExecutor.AbortPolicy(),
        )
    }
}

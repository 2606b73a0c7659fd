/*
 * Collects metrics for one VR playback session in lock-free atomics shared across threads. reset
 * classifies the source, clears every counter and opens the session. After that, range requests,
 * seeks, ready events, the first frame and bytes read through wrapped streams update the counters
 * until stop. Timings are measured from the elapsedRealtime taken at reset, and -1 means a timing
 * has not happened yet. Calls made before reset or after stop are ignored, and snapshot reads each
 * counter on its own rather than all together.
 */
package com.sydetor.app

import android.os.SystemClock
import java.io.InputStream
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs

object VrPlaybackMetrics {
    data class Snapshot(
        val sourceKind: String,
        val requests: Long,
        val rangeRequests: Long,
        val rangeJumps: Long,
        val bytesRead: Long,
        val firstByteMs: Long,
        val firstFrameMs: Long,
        val seekRecoveryMs: Long
    )

    /**
     * A request whose start moves more than 1 MiB from the previous start counts as a jump. For
     * example, starts 0 then 2,000,000 differ by more than 1,048,576.
     */
    private const val RANGE_JUMP_THRESHOLD_BYTES = 1024L * 1024L
    private val active = AtomicBoolean(false)
    private val startedAtMs = AtomicLong(0L)
    private val requests = AtomicLong(0L)
    private val rangeRequests = AtomicLong(0L)
    private val rangeJumps = AtomicLong(0L)
    private val bytesRead = AtomicLong(0L)
    private val firstByteMs = AtomicLong(-1L)
    private val firstFrameMs = AtomicLong(-1L)
    private val lastRangeStart = AtomicLong(-1L)
    private val seekStartedAtMs = AtomicLong(-1L)
    private val seekRecoveryMs = AtomicLong(-1L)
    @Volatile private var sourceKind: String = "IO"

    fun reset(source: String) {
        sourceKind = when {
            // NAS is checked first, so a source that matches both tests gets the NAS label.
            source.contains("/smbv/") || source.contains("/s/") -> "NAS"
            source.startsWith("content:") || source.contains("/c/") -> "本机"
            else -> "HTTP"
        }
        startedAtMs.set(SystemClock.elapsedRealtime())
        requests.set(0)
        rangeRequests.set(0)
        rangeJumps.set(0)
        bytesRead.set(0)
        firstByteMs.set(-1)
        firstFrameMs.set(-1)
        seekStartedAtMs.set(-1)
        seekRecoveryMs.set(-1)
        lastRangeStart.set(-1)
        // Recording is turned back on only after every counter has been cleared.
        active.set(true)
    }

    fun recordRangeRequest(start: Long, count: Long, hasRange: Boolean) {
        if (!active.get() || count <= 0) return
        requests.incrementAndGet()
        if (hasRange) rangeRequests.incrementAndGet()
        // getAndSet stores this start so the next request compares against it. The first request
        // after reset sees -1 and can never count as a jump.
        val previous = lastRangeStart.getAndSet(start)
        if (previous >= 0 && abs(start - previous) > RANGE_JUMP_THRESHOLD_BYTES) {
            rangeJumps.incrementAndGet()
        }
    }

    fun recordSeekStarted() {
        if (!active.get()) return
        seekStartedAtMs.set(SystemClock.elapsedRealtime())
    }

    fun recordReady() {
        if (!active.get()) return
        // Taking the pending start and putting back -1 consumes the seek. A later ready event with
        // no new seek then leaves the recovery time unchanged.
        val startedAt = seekStartedAtMs.getAndSet(-1)
        if (startedAt >= 0) {
            seekRecoveryMs.set((SystemClock.elapsedRealtime() - startedAt).coerceAtLeast(0))
        }
    }

    fun recordFirstFrame() {
        if (!active.get()) return
        val elapsed = (SystemClock.elapsedRealtime() - startedAtMs.get()).coerceAtLeast(0)
        // compareAndSet keeps only the first frame's time, so later calls do nothing.
        firstFrameMs.compareAndSet(-1, elapsed)
    }

    fun snapshot(): Snapshot = Snapshot(
        sourceKind,
        requests.get(),
        rangeRequests.get(),
        rangeJumps.get(),
        bytesRead.get(),
        firstByteMs.get(),
        firstFrameMs.get(),
        seekRecoveryMs.get()
    )

    fun stop() {
        active.set(false)
    }

    /**
     * Only bytes actually returned are counted. End of stream (-1), zero-length reads and skipped
     * bytes add nothing.
     */
    fun wrap(input: InputStream): InputStream = object : InputStream() {
        override fun read(): Int {
            val value = input.read()
            if (value >= 0) recordBytes(1)
            return value
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            val count = input.read(buffer, offset, length)
            if (count > 0) recordBytes(count.toLong())
            return count
        }

        override fun available(): Int = input.available()

        override fun skip(count: Long): Long = input.skip(count)

        override fun close() = input.close()
    }

    internal fun recordBytes(count: Long) {
        if (!active.get()) return
        bytesRead.addAndGet(count)
        val elapsed = (SystemClock.elapsedRealtime() - startedAtMs.get()).coerceAtLeast(0)
        // The first counted read fixes firstByteMs, and later reads leave it as it is.
        firstByteMs.compareAndSet(-1, elapsed)
    }
}

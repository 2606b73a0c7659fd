/*
 * Tries a list of time offsets in microseconds and returns the first data that read produces, or
 * null. It stops early when active turns false. Offsets are placed at fractions of the duration
 * when the duration is known, and at fixed times otherwise.
 */
package com.sydetor.app

import java.util.concurrent.atomic.AtomicReference

internal object SmbCoverSampler {
    class Ticket internal constructor(internal val value: Long?)
    private val ticket = AtomicReference(Ticket(null))

    fun sample(
        durationMs: Long?,
        initialOffsetUs: Long,
        active: () -> Boolean,
        read: (offsetUs: Long, isInitialOptionalProbe: Boolean) -> ByteArray?
    ): ByteArray? {
        /**
         * The duration is used only if it is positive and small enough that multiplying by 1000
         * cannot overflow; otherwise it is null.
         */
        val durationUs = durationMs?.takeIf { it in 1..(Long.MAX_VALUE / 1_000L) }?.times(1_000L)
        // Keep probes away from the very end of the media
        val maxOffset = durationUs?.let { (it - minOf(250_000L, it / 8L)).coerceAtLeast(0L) } ?: Long.MAX_VALUE
        val offsets = (durationUs?.let {
            listOf(initialOffsetUs, it / 3, it / 3 * 2, it / 8)
        } ?: listOf(initialOffsetUs, 3_000_000L, 30_000_000L, 1_000_000L))
            .map { it.coerceIn(0L, maxOffset) }
            .distinct()
        for ((index, offset) in offsets.withIndex()) {
            if (!active()) return null
            // Only the first candidate is flagged as the optional initial probe.
            val data = read(offset, index == 0)
            // The check after the read drops data that arrives after cancellation.
            if (!active()) return null
            if (data != null) return data
        }
        return null
    }
}

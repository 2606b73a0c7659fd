/*
 * Hands out reference-counted leases on one shared resource per key, creating it lazily under that
 * key's slot lock. Each slot holds at most one current generation. Closing a lease decrements its
 * count and stamps the idle time, while releasing marks the generation evicted and detaches it so
 * the next lease connects afresh. Disposal runs outside the lock, either when an evicted
 * generation has no leases left or from evictIdle.
 */
package com.sydetor.app

import java.io.Closeable
import java.util.concurrent.ConcurrentHashMap

/**
 * Shares one SMB playback generation per key among workers without creating
 * overlapping generations. A generation is disposed only once evicted and its
 * final lease has closed.
 */
class SmbPlaybackPool<K : Any, H>(
    private val connect: (K) -> H,
    internal val dispose: (H) -> Unit,
) {
    /**
     * leaseCount counts open leases, and idleSince is a System.nanoTime stamp taken when that
     * count falls to zero.
     */
    internal class Generation<H>(val resource: H) {
        var leaseCount = 0
        var evicted = false
        var idleSince = 0L
    }

    internal class Slot<H> {
        var generation: Generation<H>? = null
    }

    class Lease<H> internal constructor(
        val handle: H,
        private val finish: (cached: Boolean) -> Unit,
    ) : Closeable {
        private var released = false
        @Synchronized fun release() { if (!released) finish(false) }
        /**
         * released is set before finish runs, so repeated close calls decrement the count only
         * once.
         */
        @Synchronized override fun close() { if (!released) { released = true; finish(true) } }
    }

    internal val slots = ConcurrentHashMap<K, Slot<H>>()

    fun lease(key: K): Lease<H> {
        val slot = slots.getOrPut(key) { Slot() }
        val generation = synchronized(slot) {
            // connect runs while holding the slot monitor, so concurrent leases for the same key
            // wait instead of opening a second generation.
            val existing = slot.generation ?: Generation(connect(key)).also { slot.generation = it }
            existing.leaseCount++
            existing
        }
        return Lease(generation.resource) { cached ->
            val toDispose = synchronized(slot) {
                if (cached) {
                    if (--generation.leaseCount == 0) generation.idleSince = System.nanoTime()
                } else {
                    generation.evicted = true
                    // The identity check keeps a newer generation that already replaced this one
                    // in the slot from being cleared.
                    if (slot.generation === generation) slot.generation = null
                }
                // The decision is made inside the lock, but dispose is called after it, so
                // disposal never holds the slot monitor.
                generation.evicted && generation.leaseCount == 0
            }
            if (toDispose) dispose(generation.resource)
        }
    }

    fun evictIdle(idleNanos: Long) {
        for (slot in slots.values) {
            val victim = synchronized(slot) {
                val g = slot.generation
                // Only an unleased generation qualifies; for example, with idleNanos of 30 s, a
                // generation idle for 10 s stays.
                if (g != null && g.leaseCount == 0 && System.nanoTime() - g.idleSince >= idleNanos) {
                    g.evicted = true
                    slot.generation = null
                    g.resource
                } else {
                    null
                }
            }
            if (victim != null) dispose(victim)
        }
    }
}

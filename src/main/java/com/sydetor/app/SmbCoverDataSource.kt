/*
 * Serves MediaDataSource reads from one cached chunk loaded through fetch. readAt reuses the chunk
 * while the position falls inside it and otherwise loads a new chunk starting at that position.
 * The active callback is checked before and after each fetch so a cancelled read stops with
 * IOException. readAt and close are synchronized over the shared cache state.
 */
package com.sydetor.app

import android.media.MediaDataSource
import java.io.IOException

internal class SmbCoverDataSource(
    private val size: Long,
    private val active: () -> Boolean,
    private val fetch: (offset: Long, length: Int) -> ByteArray
) : MediaDataSource() {
    private var closed = false
    private var cachedOffset = -1L
    private var cache = ByteArray(0)

    override fun getSize(): Long = size

    @Synchronized
    override fun readAt(position: Long, buffer: ByteArray, offset: Int, length: Int): Int {
        // The offset bound ensures that length bytes fit into buffer from offset onward.
        require(position >= 0L && length >= 0 && offset >= 0 && offset <= buffer.size - length)
        if (closed || !active()) throw IOException("")
        if (length == 0) return 0
        // -1 signals end of stream to the media framework.
        if (position >= size) return -1
        val cacheStart = cachedOffset
        var cacheIndex = position - cacheStart
        // cachedOffset starts at -1, so the first read always misses.
        if (cacheStart < 0L || cacheIndex < 0L || cacheIndex >= cache.size) {
            // Cache miss: fetch a fresh chunk starting at the requested position
            val requestSize = minOf(size - position, length.coerceIn(64 * 1024, 256 * 1024).toLong()).toInt()
            val loaded = fetch(position, requestSize)
            if (!active()) throw IOException("")
            // A short but non-empty chunk is accepted. The copy below is limited to what was
            // loaded.
            if (loaded.isEmpty() || loaded.size > requestSize) throw IOException("[SMB_THUMB_SHORT_READ]")
            cachedOffset = position
            cache = loaded
            cacheIndex = 0L
        }
        val cacheStartIndex = cacheIndex.toInt()
        // This can return fewer bytes than asked when the request runs past the chunk end. The
        // caller then reads again at the new position.
        val copyLength = minOf(length, cache.size - cacheStartIndex)
        cache.copyInto(buffer, offset, cacheStartIndex, cacheStartIndex + copyLength)
        return copyLength
    }

    @Synchronized
    override fun close() {
        closed = true
        // Drops the buffer. Later reads throw because closed is set.
        cache = ByteArray(0)
    }
}

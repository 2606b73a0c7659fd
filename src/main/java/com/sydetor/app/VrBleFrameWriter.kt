/*
 * Sends a frame as sequential writes through a caller-supplied callback while holding the caller's
 * lock, so writers sharing that lock cannot interleave chunks.
 */
package com.sydetor.app

/** Writes [data] in 20-byte chunks while holding [lock]; returns -1 on a short write, else the total size. */
object VrBleFrameWriter {
    fun writeChunkedLocked(
        lock: Any,
        data: ByteArray,
        writeChunk: (ByteArray) -> Int,
    ): Int = synchronized(lock) {
        var offset = 0
        while (offset < data.size) {
            val end = minOf(offset + 20, data.size)
            val chunk = data.copyOfRange(offset, end)
            val written = writeChunk(chunk)
            if (written != chunk.size) {
                return@synchronized -1
            }
            if (end < data.size) {
                // Pauses between chunks but not after the last, so 45 bytes go out as 20, 20 and 5
                // with two pauses.
                Thread.sleep(1L)
            }
            offset = end
        }
        data.size
    }
}

/*
 * Reads a file of known size fully into one array through a positioned read callback, in chunks of
 * at most 524288 bytes.
 */
package com.sydetor.app

import java.io.EOFException
import java.io.IOException

internal object SmbWholeFileReader {
    @JvmStatic
    fun readWholeFile(
        size: Long,
        limit: Long,
        readAt: (ByteArray, Long, Int, Int) -> Int,
    ): ByteArray {
        require(size >= 0 && limit >= 0) { "invalid SMB file size limit" }
        // Sizes above limit or Int.MAX_VALUE are refused before any allocation.
        if (size > limit || size > Int.MAX_VALUE.toLong()) {
            throw IOException("smb file too large")
        }
        val bytes = ByteArray(size.toInt())
        var offset = 0
        while (offset < bytes.size) {
            // For example, 1,200,000 bytes are read as 524288, 524288 and 151424; each call fills
            // the array at offset and reads from the same file position.
            val request = minOf(524288, bytes.size - offset)
            val read = readAt(bytes, offset.toLong(), offset, request)
            if (read <= 0) {
                throw EOFException("incomplete SMB file: $offset of $size bytes")
            }
            if (read > request) {
                throw IOException("invalid SMB read length: $read > $request")
            }
            offset += read
        }
        return bytes
    }
}

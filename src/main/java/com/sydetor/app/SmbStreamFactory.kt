/*
 * Builds an SmbPrefetchInputStream starting at the given offset and length, fed by an
 * SmbRangeReader for the same fileId.
 */
package com.sydetor.app

internal class SmbStreamFactory(
    private val fileId: String,
) : (Long, Long) -> SmbPrefetchInputStream {
    override fun invoke(offset: Long, contentLength: Long): SmbPrefetchInputStream =
        SmbPrefetchInputStream(
            offset,
            contentLength,
            SmbRangeReader(fileId),
        )
}

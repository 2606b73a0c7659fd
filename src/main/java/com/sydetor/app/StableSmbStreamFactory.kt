/*
 * Creates one prefetching stream per call, each paired with its own pending-first-read flag, so
 * every stream reports its first bytes to the trace independently.
 */
package com.sydetor.app

import kotlin.jvm.internal.Ref

internal class StableSmbStreamFactory(
    private val fileId: String,
    private val path: String,
    private val traceId: String?,
) : (Long, Long) -> SmbPrefetchInputStream {
    override fun invoke(offset: Long, contentLength: Long): SmbPrefetchInputStream {
        // Starts true; the reader clears it after the first non-empty range.
        val pendingFirstRead = Ref.BooleanRef().apply { element = true }
        return SmbPrefetchInputStream(
            offset,
            contentLength,
            StableSmbRangeReader(
                fileId = fileId,
                path = path,
                traceId = traceId,
                pendingFirstRead = pendingFirstRead,
            ),
        )
    }
}

/*
 * Reads byte ranges through VideoHttpServer.readStableSmbRange and reports to SmbStartTrace when
 * traceId is set: read failures other than cancellations are recorded and then rethrown, and the
 * first non-empty range advances the trace to the "bytes" stage. The pendingFirstRead flag is
 * shared with the creating factory, so the stage advance happens once per stream, and empty reads
 * leave it pending.
 */
package com.sydetor.app

import kotlin.jvm.internal.Ref

internal class StableSmbRangeReader(
    private val fileId: String,
    private val path: String,
    private val traceId: String?,
    private val pendingFirstRead: Ref.BooleanRef,
) : (Long, Int) -> ByteArray {
    override fun invoke(offset: Long, length: Int): ByteArray {
        val bytes = try {
            VideoHttpServer.readStableSmbRange(fileId, path, offset, length)
        } catch (error: Exception) {
            if (traceId != null && !SmbReadCancellation.isCancellation(error)) {
                SmbStartTrace.recordFailure(traceId, fileId, "READ", error)
            }
            throw error
        }
        if (pendingFirstRead.element) {
            if (bytes.isNotEmpty()) {
                pendingFirstRead.element = false
                if (traceId != null) {
                    SmbStartTrace.advanceStage(traceId, fileId, "bytes")
                }
            }
        }
        return bytes
    }
}

/*
 * Adapts SmbBridge.readStreamRange to a function reading length bytes at an offset of one fileId.
 */
package com.sydetor.app

internal class SmbRangeReader(
    private val fileId: String,
) : (Long, Int) -> ByteArray {
    override fun invoke(offset: Long, length: Int): ByteArray =
        SmbBridge.readStreamRange(fileId, offset, length)
}

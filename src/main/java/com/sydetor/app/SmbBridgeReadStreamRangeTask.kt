/*
 * Reads up to buffer.size bytes of the stream entry's file at offset into buffer from index 0.
 */
package com.sydetor.app

import kotlin.jvm.functions.Function0

internal class SmbBridgeReadStreamRangeTask(
    private val entry: SmbBridge.StreamEntry,
    private val buffer: ByteArray,
    private val offset: Long,
) : Function0<Int> {
    override fun invoke(): Int =
        entry.file.file.read(buffer, offset, 0, buffer.size)
}

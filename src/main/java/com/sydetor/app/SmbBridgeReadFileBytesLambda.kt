/*
 * Reads len bytes of a playback file from offset into buf at index dst, counted under the READ
 * pressure stage.
 */
package com.sydetor.app

import kotlin.jvm.functions.Function4

internal class SmbBridgeReadFileBytesLambda(
    private val playbackFile: SmbBridge.PlaybackFile,
) : Function4<ByteArray, Long, Int, Int, Int> {
    override fun invoke(
        buf: ByteArray,
        offset: Long,
        dst: Int,
        len: Int,
    ): Int =
        SmbServerPressure.withStage(SmbServerPressure.Stage.READ) {
            // Holding ioLock keeps this read from overlapping other code that uses the same file's
            // lock.
            synchronized(playbackFile.ioLock) {
                playbackFile.file.read(offset, buf, dst, len)
            }
        }
}

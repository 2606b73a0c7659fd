/*
 * Reads len bytes of a playback file from offset into buf at index dst, counted under the READ
 * pressure stage.
 */
package com.sydetor.app


internal class SmbBridgeReadFileBytesLambda(
    private val playbackFile: SmbBridge.PlaybackFile,
) : (ByteArray, Long, Int, Int) -> Int {
    override fun invoke(
        buf: ByteArray,
        offset: Long,
        dst: Int,
        len: Int,
    ): Int =
        SmbServerPressure.track(SmbServerPressure.Stage.READ) {
            // Holding ioLock keeps this read from overlapping other code that uses the same file's
            // lock.
            synchronized(playbackFile.ioLock) {
                playbackFile.file.read(buf, offset, dst, len)
            }
        }
}

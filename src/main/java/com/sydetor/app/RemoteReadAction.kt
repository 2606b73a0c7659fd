/*
 * Reads up to length bytes from the playback file at position into buffer starting at
 * bufferOffset, returning whatever count file.file.read reports.
 */
package com.sydetor.app

internal class RemoteReadAction(private val file: SmbBridge.PlaybackFile, private val buffer: ByteArray, private val position: Long, private val bufferOffset: Int, private val length: Int) : () -> Int {
	override fun invoke(): Int {
		return file.file.read(buffer, position, bufferOffset, length)
	}
}

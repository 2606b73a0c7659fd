/*
 * Opens a remote file for playback and registers it in SmbBridge.streams under a fresh id, which
 * the caller later uses to read and release it.
 */
package com.sydetor.app

import java.util.UUID

class StreamOpener(private val profileId: String, private val remotePath: String, private val trimIdle: Boolean) : () -> String {
	override fun invoke(): String {
		if (trimIdle) {
			SmbBridge.trimIdlePlaybackStreams()
		}
		val pf = SmbBridge.openPlaybackFile(profileId, remotePath)
		// A file with zero or negative size is closed before failing, so its handle is not left
		// open.
		if (pf.size <= 0L) {
			pf.close()
			throw IllegalStateException("empty smb file")
		}
		// A random UUID with its dashes removed gives a 32-character hex key.
		val streamId = UUID.randomUUID().toString().replace("-", "")
		SmbBridge.streams[streamId] = SmbBridge.StreamEntry(profileId, remotePath, pf.size, pf, trimIdle)
		return streamId
	}
}

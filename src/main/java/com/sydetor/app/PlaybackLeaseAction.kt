/*
 * Deferred step that takes a lease for path from SmbBridge.playbackPool and returns it.
 */
package com.sydetor.app

internal class PlaybackLeaseAction(private val path: String) : () -> Any? {
	override fun invoke(): Any? {
		return SmbBridge.playbackPool.lease(path)
	}
}

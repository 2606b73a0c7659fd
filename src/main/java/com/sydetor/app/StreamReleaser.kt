/*
 * Callback that hands the given stream id to SmbBridge.releaseStream.
 */
package com.sydetor.app

internal class StreamReleaser : (String) -> Unit {
	override fun invoke(streamId: String) {
		SmbBridge.releaseStream(streamId)
	}
}

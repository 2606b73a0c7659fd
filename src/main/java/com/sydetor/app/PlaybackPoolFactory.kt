/*
 * Loads the profile for the given id and opens a share for it. Any load or connect error
 * propagates.
 */
package com.sydetor.app

object PlaybackPoolFactory : (String) -> Any? {
	override fun invoke(id: String): Any? {
		val profile = SmbBridge.loadProfile(id)
		return SmbBridge.openShare(profile)
	}
}

/*
 * Deferred call to the share's list with an empty path and the "*" pattern, whose result is returned
 * unchanged.
 */
package com.sydetor.app

import com.hierynomus.smbj.share.DiskShare

internal class RootAttemptEmptyWildcard(private val share: DiskShare) : () -> Any? {
	override fun invoke(): Any? {
		return share.list("", "*")
	}
}

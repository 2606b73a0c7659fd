/*
 * Deferred call to the share's list with a backslash path plus the "*" pattern, whose result is
 * returned without change.
 */
package com.sydetor.app

import com.hierynomus.smbj.share.DiskShare

internal class RootAttemptBackslashWildcard(private val share: DiskShare) : () -> Any? {
	override fun invoke(): Any? {
		return share.list("\\", "*")
	}
}

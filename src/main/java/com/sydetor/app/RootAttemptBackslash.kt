/*
 * Deferred call to the share's list with a single backslash as path and no pattern, whose result is
 * returned unchanged.
 */
package com.sydetor.app

import com.hierynomus.smbj.share.DiskShare

internal class RootAttemptBackslash(private val share: DiskShare) : () -> Any? {
	override fun invoke(): Any? {
		return share.list("\\")
	}
}

/*
 * Deferred call to the share's list with an empty path and no pattern, whose result is returned as
 * is.
 */
package com.sydetor.app

import com.hierynomus.smbj.share.DiskShare

internal class RootAttemptEmptyPath(private val share: DiskShare) : () -> Any? {
	override fun invoke(): Any? {
		return share.list("")
	}
}

/*
 * Deferred call to the share's e with a backslash path plus the "*" pattern, whose result is
 * returned without change.
 */
package com.sydetor.app

import s3.f_2

internal class RootAttemptBackslashWildcard(private val share: f_2) : () -> Any? {
	override fun invoke(): Any? {
		val attempt = share.e("\\", "*")
		return attempt
	}
}

/*.-.-.-.-< End of RootAttemptBackslashWildcard >-.-.-.-.*/

/*
 * Deferred call to the share's e with an empty path and the "*" pattern, whose result is returned
 * unchanged.
 */
package com.sydetor.app

import s3.f_2

internal class RootAttemptEmptyWildcard(private val share: f_2) : () -> Any? {
	override fun invoke(): Any? {
		val attempt = share.e("", "*")
		return attempt
	}
}

/*.-.-.-.-< End of RootAttemptEmptyWildcard >-.-.-.-.*/

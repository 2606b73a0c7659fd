/*
 * Deferred call to the share's e with an empty path and no pattern, whose result is returned as
 * is.
 */
package com.sydetor.app

import s3.f_2

internal class RootAttemptEmptyPath(private val share: f_2) : () -> Any? {
	override fun invoke(): Any? {
		val attempt = share.e("", null)
		return attempt
	}
}

/*.-.-.-.-< End of RootAttemptEmptyPath >-.-.-.-.*/

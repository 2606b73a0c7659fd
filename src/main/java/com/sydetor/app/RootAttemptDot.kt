/*
 * Deferred call to the share's e with "." as path and no pattern, whose result is returned
 * unchanged.
 */
package com.sydetor.app

import s3.f_2

internal class RootAttemptDot(private val share: f_2) : () -> Any? {
	override fun invoke(): Any? {
		val attempt = share.e(".", null)
		return attempt
	}
}

/*.-.-.-.-< End of RootAttemptDot >-.-.-.-.*/

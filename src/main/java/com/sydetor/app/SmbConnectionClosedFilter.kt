/*
 * Predicate that is true only when the value is an SMBApiException, so null gives false.
 */
package com.sydetor.app

import com.hierynomus.mssmb2.SMBApiException

object SmbConnectionClosedFilter : (Any?) -> Boolean {
	override fun invoke(value: Any?): Boolean {
		return value is SMBApiException
	}
}

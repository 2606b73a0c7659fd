/*
 * Predicate that is true only when the value is an instance of C_2, so null gives false.
 */
package com.sydetor.app

import R2.C_2

object SmbConnectionClosedFilter : (Any?) -> Boolean {
	override fun invoke(value: Any?): Boolean {
		return value is C_2
	}
}

/*.-.-.-.-< End of SmbConnectionClosedFilter >-.-.-.-.*/

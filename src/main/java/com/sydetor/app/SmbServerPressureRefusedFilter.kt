/*
 * Predicate that is true only when the given value is an R2.C_2 instance.
 */
package com.sydetor.app

object SmbServerPressureRefusedFilter : (Any?) -> Boolean {
    override fun invoke(error: Any?) = error is R2.C_2
}

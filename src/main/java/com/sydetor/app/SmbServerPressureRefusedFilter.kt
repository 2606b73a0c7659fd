/*
 * Predicate that is true only when the given value is an SMBApiException.
 */
package com.sydetor.app

object SmbServerPressureRefusedFilter : (Any?) -> Boolean {
    override fun invoke(error: Any?) = error is com.hierynomus.mssmb2.SMBApiException
}

/*
 * Maps a value to its Throwable cause. The input must be a non-null Throwable, or the cast throws.
 */
package com.sydetor.app

object ThrowableCauseSelector : (Any?) -> Throwable? {
	override fun invoke(value: Any?): Throwable? {
		return (value as Throwable).cause
	}
}

/*
 * Immutable value type grouping one set of fill parameters, with data-class equality and copy.
 */
package com.sydetor.app

data class VrFillProfile(
    val mode: String, val speed: Double, val variation: Double,
    val invert: Boolean, val lagMs: Long, val followStrength: Double,
)

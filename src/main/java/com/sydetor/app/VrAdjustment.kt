/*
 * Describes a value range from min to max, changed in step increments.
 */
package com.sydetor.app

data class VrAdjustment(
    val min: Float,
    val max: Float,
    val step: Float,
)

/*
 * bounded() resets a non-finite gainDb to 0 and clamps the rest into 0..12, so 15 becomes 12.
 */
package com.sydetor.app

data class VrAudioSettings(
    val gainDb: Float = 0f,
) {
    fun bounded(): VrAudioSettings = copy(
        gainDb = gainDb.takeIf { it.isFinite() }?.coerceIn(0f, 12f) ?: 0f,
    )
}

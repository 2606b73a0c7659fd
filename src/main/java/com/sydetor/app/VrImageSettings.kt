/*
 * Carries image adjustments with neutral defaults. bounded() returns a copy with each numeric
 * field clamped into a fixed range.
 */
package com.sydetor.app

data class VrImageSettings(
    val brightness: Float = 0f,
    val contrast: Float = 1f,
    val clarity: VrClarityMode = VrClarityMode.QUALITY,
    /** Colour intensity. 1.00 = neutral. */
    val saturation: Float = 1f,
    /** Display gamma. 1.00 = neutral. */
    val gamma: Float = 1f,
    val hdrToneMap: Boolean = false
) {
    /**
     * NaN or infinite values fall back to their neutral default instead of clamping. For example,
     * contrast 3.5 becomes 2 and NaN becomes 1. clarity and hdrToneMap pass through unchanged.
     */
    fun bounded(): VrImageSettings = copy(
        brightness = brightness.takeIf(Float::isFinite)?.coerceIn(-0.50f, 0.50f) ?: 0f,
        contrast = contrast.takeIf(Float::isFinite)?.coerceIn(0f, 2f) ?: 1f,
        saturation = saturation.takeIf(Float::isFinite)?.coerceIn(0f, 2f) ?: 1f,
        gamma = gamma.takeIf(Float::isFinite)?.coerceIn(0.50f, 2f) ?: 1f
    )
}

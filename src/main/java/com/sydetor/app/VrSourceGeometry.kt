/*
 * Holds a video source's pixel size and pixel ratio and derives the aspect of one eye's view from
 * them. applySourceAspect writes that aspect into the screen settings only when sourceAspect is
 * on. When no aspect can be derived, it keeps the one already set.
 */
package com.sydetor.app

data class VrSourceGeometry(
    val width: Int,
    val height: Int,
    val pixelRatio: Float
) {
    // Aspect of one eye's view: side-by-side halves the width, top-bottom halves the height.
    fun effectiveAspect(stereo: String): Float? {
        if (width <= 0 || height <= 0) return null
        // A ratio that is non-finite, zero or negative is treated as 1.
        val ratio = pixelRatio.let { if (it.isFinite() && it > 0f) it else 1f }
        val horizontalDivisor = if (stereo in listOf("lr", "rl")) 2.0 else 1.0
        val verticalDivisor = if (stereo in listOf("tb", "bt")) 2.0 else 1.0
        val displayedWidth = width.toDouble() * ratio / horizontalDivisor
        val eyeHeight = height / verticalDivisor
        // For example, 3840x1080 with "lr" and ratio 1 gives 1920/1080, about 1.78. Any other
        // stereo string divides neither side.
        return (displayedWidth / eyeHeight).toFloat().takeIf { it.isFinite() && it > 0f }
    }

    fun applySourceAspect(settings: VrScreenSettings, stereo: String): VrScreenSettings =
        if (settings.sourceAspect) {
            settings.copy(aspect = effectiveAspect(stereo) ?: settings.aspect)
        } else {
            settings
        }
}

/*
 * Holds the virtual screen's layout settings with their defaults. bounded returns a copy in which
 * each non-finite float falls back to its default and each number is clamped to its range, while
 * the flags pass through unchanged. aspectPresets maps labels to width-to-height ratios in
 * insertion order.
 */
package com.sydetor.app

data class VrScreenSettings(
    val zoom: Float = 1f,
    val distance: Float = 3f,
    val height: Float = 0f,
    val tilt: Float = 0f,
    val aspect: Float = 16f / 9f,
    val forceMono: Boolean = false,
    val headLocked: Boolean = false,
    val fishFov: Float = 180f,
    val sourceAspect: Boolean = true,
    val curvature: Float = 0f
) {
    fun bounded(): VrScreenSettings = copy(
        zoom = zoom.finiteOr(1f).coerceIn(0.25f, 3f),
        distance = distance.finiteOr(3f).coerceIn(1f, 10f),
        height = height.finiteOr(0f).coerceIn(-3f, 3f),
        tilt = tilt.finiteOr(0f).coerceIn(-90f, 90f),
        aspect = aspect.finiteOr(16f / 9f).coerceIn(0.1f, 10f),
        fishFov = fishFov.finiteOr(180f).coerceIn(180f, 200f),
        curvature = curvature.finiteOr(0f).coerceIn(0f, 1f)
    )

    /**
     * NaN and both infinities fail isFinite and take the fallback.
     */
    private fun Float.finiteOr(fallback: Float): Float =
        if (isFinite()) this else fallback

    companion object {
        val aspectPresets = linkedMapOf(
            "9:16" to 9f / 16f,
            "1:1" to 1f,
            "16:9" to 16f / 9f,
            "4:3" to 4f / 3f,
            "2.35:1" to 2.35f,
            "2:1" to 2f,
            "3:2" to 3f / 2f
        )
    }
}

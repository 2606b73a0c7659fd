/*
 * Places a menu entry in a rectangle and accepts hits only inside the part its optional clip
 * leaves visible.
 */
package com.sydetor.app

/** A laid-out menu cell with its optional clip rectangle. */
data class VrHudCell(
    val entry: VrMenuEntry,
    val bounds: VrHudRect,
    val clip: VrHudRect? = null,
) {
    /** The part of [bounds] inside [clip]; null when the cell is clipped away entirely. */
    val visibleBounds: VrHudRect? get() = clip
        ?.let {
            // Example: bounds 0,0–100,50 clipped to 0,20–100,80 give 0,20–100,50; an empty overlap
            // gives null, since bounds is returned only when there is no clip.
            VrHudRect(
                maxOf(bounds.left, it.left), maxOf(bounds.top, it.top),
                minOf(bounds.right, it.right), minOf(bounds.bottom, it.bottom),
            ).takeIf { rect -> rect.width() > 0f && rect.height() > 0f }
        }
        ?: bounds.takeIf { clip == null }

    /**
     * Disabled entries never hit.
     */
    fun hit(x: Float, y: Float) = entry.enabled && visibleBounds?.contains(x, y) == true
}

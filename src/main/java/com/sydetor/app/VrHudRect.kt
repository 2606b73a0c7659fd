/*
 * Float rectangle used for layout, clipping and hit tests.
 */
package com.sydetor.app

/** Hit target rectangle; the right and bottom edges are exclusive. */
data class VrHudRect(val left: Float, val top: Float, val right: Float, val bottom: Float) {
    /**
     * Half-open ranges let neighbouring cells share an edge without both claiming it, and NaN or
     * infinite points never hit.
     */
    fun contains(x: Float, y: Float) = x.isFinite() && y.isFinite() && x in left..<right && y in top..<bottom
    fun centerX() = (left + right) * 0.5f; fun centerY() = (top + bottom) * 0.5f
    fun width() = right - left; fun height() = bottom - top
}

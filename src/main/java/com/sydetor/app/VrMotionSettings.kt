/*
 * Holds per-axis motion tuning and turns 0..100 positions into bounded outputs. scaleValue
 * stretches a value around 50 and maps it into min..max. approachTarget caps how far a value moves
 * toward a target per elapsed time. Both clean up bounds the same way: a non-finite min becomes 0
 * and a non-finite max becomes 100, then min is clamped to 0..100 and max to min..100.
 */
package com.sydetor.app

data class VrMotionSettings(
    val scale: Double = 1.0,
    val offsetMs: Long = 0L,
    val min: Double = 0.0,
    val max: Double = 100.0,
    val disabled: Boolean = false,
    val speed: Double = 0.0,
) {
    // Applies the contrast factor around the midpoint, then maps 0..100 into the min..max range.
    fun scaleValue(value: Double): Double {
        val lowerBound = min.takeIf { it.isFinite() }?.coerceIn(0.0, 100.0) ?: 0.0
        val upperBound = max.takeIf { it.isFinite() }?.coerceIn(lowerBound, 100.0) ?: 100.0
        val factor = scale.takeIf { it.isFinite() }?.coerceIn(0.0, 2.0) ?: 1.0
        val safeValue = value.takeIf { it.isFinite() } ?: 50.0
        // Example: value 80 with scale 1.5 gives 50 + 30 * 1.5 = 95, and with min 20 and max 60
        // the result is 20 + 40 * 0.95 = 58.
        val contrasted = 50.0 + ((safeValue.coerceIn(0.0, 100.0) - 50.0) * factor)
        val rescaled = contrasted.coerceIn(0.0, 100.0)
        return lowerBound + ((upperBound - lowerBound) * rescaled / 100.0)
    }

    // Moves toward the target by at most speed * elapsed / 10; a non-positive speed jumps straight there.
    fun approachTarget(value: Double, target: Double, elapsedMilliseconds: Long): Double {
        val lowerBound = min.takeIf { it.isFinite() }?.coerceIn(0.0, 100.0) ?: 0.0
        val upperBound = max.takeIf { it.isFinite() }?.coerceIn(lowerBound, 100.0) ?: 100.0
        // A non-finite value starts from the middle of the range, and a non-finite target keeps
        // the current position.
        val current = if (value.isFinite()) value else (lowerBound + upperBound) * 0.5
        val desired = if (target.isFinite()) target else current
        val maxStep = if (speed.isFinite() && speed > 0.0) {
            // Speed 2 over 50 ms allows a step of 10, while negative elapsed time allows no
            // movement at all.
            speed * elapsedMilliseconds.coerceAtLeast(0L) / 10.0
        } else {
            Double.MAX_VALUE
        }
        val step = (desired - current).coerceIn(-maxStep, maxStep)
        return (current + step).coerceIn(lowerBound, upperBound)
    }
}

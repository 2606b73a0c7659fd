/*
 * Computes one step of a slow follow towards the midpoint of an axis range: the limit preview
 * moves the device to the middle of a newly dragged range, and neutral return passes a range of
 * one point to reach neutral. Steps use the axis speed (percent per 10 ms, as in
 * VrMotionSettings.approachTarget) or a slow default when the axis has none.
 */
package com.sydetor.app

object VrLimitFollowPolicy {
    /** 0.2 % per 10 ms, i.e. a full stroke in five seconds. */
    private const val DEFAULT_SPEED = 0.2

    /**
     * Moves current towards (min + max) / 2 by at most speed * dtMs / 10; returns the target once
     * it is within reach, and current unchanged for a non-positive dtMs.
     */
    fun followLimit(current: Double, min: Double, max: Double, speed: Double, dtMs: Long): Double {
        val lower = min.coerceIn(0.0, 100.0)
        val upper = max.coerceIn(lower, 100.0)
        val target = (lower + upper) / 2.0
        if (!current.isFinite()) return target
        val rate = if (speed.isFinite() && speed > 0.0) speed else DEFAULT_SPEED
        val maxStep = rate * dtMs.coerceAtLeast(0L) / 10.0
        return current + (target - current).coerceIn(-maxStep, maxStep)
    }
}

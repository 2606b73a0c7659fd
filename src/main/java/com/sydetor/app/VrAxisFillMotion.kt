/*
 * Produces a smooth pseudo-random 0..100 position for an axis from a driving position, time and
 * seed. axisPosition derives an axis-specific phase, layers noise octaves and a slow drift, blends
 * them with the position by the profile's mode, and scales the result around 50 by spread; L0
 * passes through clamped.
 */
package com.sydetor.app

import kotlin.math.floor
import kotlin.math.sin

internal object VrAxisFillMotion {
    val profiles = mapOf(
        "L1" to VrFillProfile("natural", 0.28, 0.42, false, 140L, 0.72),
        "L2" to VrFillProfile("natural", 0.20, 0.76, false, 320L, 0.34),
        "R0" to VrFillProfile("natural", 0.34, 0.38, true, 80L, 0.78),
        "R1" to VrFillProfile("natural", 0.18, 0.68, true, 260L, 0.40),
        "R2" to VrFillProfile("natural", 0.23, 0.58, false, 210L, 0.52),
    )

    /**
     * Blends hashed [0,1) values of the integer cells on either side of x with a smoothstep, then
     * maps the result to [-1,1); at x = 2.5 both cells weigh equally.
     */
    fun valueNoise(x: Double, seed: Double): Double {
        val cell = floor(x)
        val fraction = x - cell
        fun valueAt(index: Double): Double {
            val raw = sin((index * 374761393.0 + seed) * 12.9898) * 43758.5453
            return raw - floor(raw)
        }
        val left = valueAt(cell)
        val right = valueAt(cell + 1.0)
        val smooth = fraction * fraction * (3.0 - 2.0 * fraction)
        return (left + (right - left) * smooth) * 2.0 - 1.0
    }

    fun axisPosition(axis: String, position: Double, spread: Double, timeMs: Long, seed: Long, profile: VrFillProfile): Double {
        require(position.isFinite() && spread.isFinite())
        if (axis == "L0") return position.coerceIn(0.0, 100.0)
        val centre = 50.0
        val span = spread.coerceIn(0.05, 1.0) * centre
        var seedHash = 2166136261L
        // Takes a 32-bit FNV-1a hash of the axis name and then mixes in seed, so each axis and
        // seed pair gets its own noise phase.
        axis.forEach { character -> seedHash = ((seedHash xor character.code.toLong()) * 16777619L) and 0xffff_ffffL }
        seedHash = (seedHash xor seed) and 0xffff_ffffL
        val time = timeMs.coerceAtLeast(0L) / 1000.0
        val animationTime = time * profile.speed + (seedHash % 1009L).toDouble()
        var sum = 0.0
        var weight = 0.0
        var amplitude = 1.0
        var frequency = 1.0
        // Amplitude falls by 0.52 and frequency rises by 1.92 per octave; dividing by the total
        // weight 1.7904 keeps fbm within [-1,1].
        repeat(3) { octave ->
            sum += valueNoise(animationTime * frequency, seedHash.toDouble() + octave * 1_013_904_223.0) * amplitude
            weight += amplitude
            amplitude *= 0.52
            frequency *= 1.92
        }
        val fbm = sum / weight
        val drift = valueNoise(animationTime * 0.19 + 311.7, (seedHash xor 0x9e3779b9L).toInt().toDouble())
        val relative = ((position.coerceIn(0.0, 100.0) - centre) / centre) * if (profile.invert) -1.0 else 1.0
        val offset = when (profile.mode) {
            "follow" -> relative * 0.92 + fbm * profile.variation * 0.16
            "independent" -> fbm * (0.72 + profile.variation * 0.28) + drift * 0.12
            else -> fbm * (0.28 + profile.variation * 0.55) + relative * profile.followStrength + drift * 0.16
        }
        // With spread 0.5 the span is 25, so the result is clamped to 25..75.
        return (centre + offset * span).coerceIn(floor(centre - span + 0.5), floor(centre + span + 0.5)).coerceIn(0.0, 100.0)
    }
}

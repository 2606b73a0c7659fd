/*
 * Builds one axis command: the axis name, the position scaled to four digits, 'I', and that axis's
 * interval or the default.
 */
package com.sydetor.app

internal class AxisCommandFormatter(
    private val positions: Map<String, Number>,
    private val intervals: Map<String, Int>,
    private val defaultInterval: Int
) : (String) -> String {

    override fun invoke(axis: String): String {
        // getValue throws if the axis has no position.
        val magnitude = positions.getValue(axis).toDouble().coerceIn(0.0, 100.0)
        // For example, 50 gives 4999.5, which rounds to "5000". 100 gives "9999", and 0 gives
        // "0000".
        val ramp = Math.round(magnitude * 99.99).toInt().toString().padStart(4, '0')
        val interval = intervals[axis] ?: defaultInterval
        return axis + ramp + 'I' + interval
    }
}

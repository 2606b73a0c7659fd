/*
 * Turns Android motion-sensor readings into six smoothed 0–100 axis values and exposes them as
 * JSON or a space-separated command string. start registers one listener for linear acceleration
 * and the rotation vector. Each event stores its raw reading and calls mapSensors, which rebuilds
 * all six targets from the latest stored readings and eases the public values toward them.
 * Rotation is measured from a center taken on the first rotation event after resetCenter, which
 * setEnabled(true) triggers; events are ignored while disabled.
 */
package com.sydetor.app

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import org.json.JSONObject

/**
 * Gyro-to-radial plugin.
 *
 * Reads the phone's motion sensors (linear accel + rotation vector) and maps
 * them to 6 normalized values (0–100, 50 = centered) for the 6 radial axes:
 *   L0 = accelY                    L1 = accelZ                  L2 = accelX
 *   R0 = Δalpha (compass heading)  R1 = Δbeta (pitch)           R2 = Δgamma (roll)
 */
object GyroPlugin {

    // Latest 6-axis values (0–100, 50 = centered)
    @JvmStatic
    var latestL0 = 50f
        /**
         * Readable from outside but written only by mapSensors and resetCenter.
         */
        private set
    @JvmStatic
    var latestL1 = 50f
        private set
    @JvmStatic
    var latestL2 = 50f
        private set
    @JvmStatic
    var latestR0 = 50f
        private set
    @JvmStatic
    var latestR1 = 50f
        private set
    @JvmStatic
    var latestR2 = 50f
        private set

    // Tuning
    private val smoothing = 0.35f
    private val accelRange = 6.0f   // ±6 m/s² at full deflection
    private val accelDeadzone = 0.25f
    /**
     * Rotation of ±45° from center spans the full 0–100 output; anything under 4° reads as 50.
     */
    private val rotRangeDeg = 45.0f
    private val rotDeadzoneDeg = 4.0f

    // Center reference for rotation vector (captured on first reading after reset)
    private var centerAlpha = 0f
    private var centerBeta = 0f
    private var centerGamma = 0f
    /**
     * While false, the next rotation event becomes the new center.
     */
    private var hasCenter = false

    // Current deltas (degrees from center)
    private var deltaAlpha = 0f
    private var deltaBeta = 0f
    private var deltaGamma = 0f

    // Raw accelerometer (linear, gravity already subtracted)
    private var accelX = 0f
    private var accelY = 0f
    private var accelZ = 0f

    /** JSON string of the 6 current values. */
    @JvmStatic
    fun axesJson(): String {
        return JSONObject()
            .put("L0", latestL0).put("L1", latestL1).put("L2", latestL2)
            .put("R0", latestR0).put("R1", latestR1).put("R2", latestR2)
            .toString()
    }

    /**
     * Build the T-code serial command:
     *   "L05000I100 L15000I100 L25000I100 R05000I100 R15000I100 R25000I100"
     * Each value scaled to 0–9999 as a 4-digit zero-padded T-code; interval = 100ms.
     */
    @JvmStatic
    fun buildCommand(): String {
        val parts = mutableListOf<String>()
        parts.add("L0${buildTcode4(latestL0)}I100")
        parts.add("L1${buildTcode4(latestL1)}I100")
        parts.add("L2${buildTcode4(latestL2)}I100")
        parts.add("R0${buildTcode4(latestR0)}I100")
        parts.add("R1${buildTcode4(latestR1)}I100")
        parts.add("R2${buildTcode4(latestR2)}I100")
        return parts.joinToString(" ")
    }

    /** buildTcode with padding:4 — value (0–100) scaled to 0–9999 as 4-digit zero-padded string. */
    @JvmStatic
    fun buildTcode4(v: Float): String {
        // Worked values: 0 gives "0000", 1 gives 99.99 truncated to "0099", 50 gives 4999.5
        // truncated to "4999", and 100 gives "9999"; inputs outside 0–100 are clamped first.
        val value = ((v.coerceIn(0f, 100f) / 100f) * 9999f).toInt()
        return value.toString().padStart(4, '0')
    }

    private var started = false
    private var sensorManager: SensorManager? = null
    private var listener: SensorEventListener? = null
    /**
     * Starts false, so start alone produces no movement until setEnabled(true) is called.
     */
    private var enabled = false

    @JvmStatic
    fun setEnabled(on: Boolean) {
        enabled = on
        // Re-centering on enable makes the phone's pose at that moment the neutral position.
        if (on) resetCenter()
    }

    @JvmStatic
    fun start(context: Context) {
        // Repeated calls do nothing while already started.
        if (started) return
        sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager

        val linear = sensorManager?.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)
        val rotation = sensorManager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)

        // Returning here leaves started false, so a later start call queries the sensors again.
        if (linear == null && rotation == null) {
            // No motion sensors — leave at 50/50
            return
        }

        listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent?) {
                // Events arriving while disabled are dropped, so the values keep whatever they
                // last held.
                if (!enabled) return
                val sensorEvent = event ?: return
                when (sensorEvent.sensor?.type) {
                    Sensor.TYPE_LINEAR_ACCELERATION -> {
                        // Android linear accel: x=right, y=up, z=toward user
                        // These are in the DEVICE frame but gravity is already subtracted
                        accelX = sensorEvent.values.getOrElse(0) { 0f }
                        accelY = sensorEvent.values.getOrElse(1) { 0f }
                        accelZ = sensorEvent.values.getOrElse(2) { 0f }
                        // mapSensors also reuses the stored rotation deltas, so every event of
                        // either type advances all six axes.
                        mapSensors()
                    }
                    Sensor.TYPE_ROTATION_VECTOR -> {
                        // Compute azimuth (alpha), pitch (beta), roll (gamma) from quaternion
                        val R = FloatArray(9)
                        // Expands the rotation vector into a 3×3 matrix in the nine-element array,
                        // from which getOrientation derives angles in radians.
                        SensorManager.getRotationMatrixFromVector(R, sensorEvent.values)
                        val orientation = FloatArray(3)
                        SensorManager.getOrientation(R, orientation)
                        // orientation[0] = azimuth/alpha (-PI..PI)
                        // orientation[1] = pitch/beta   (-PI/2..PI/2)
                        // orientation[2] = roll/gamma   (-PI/2..PI/2)
                        val alpha = Math.toDegrees(orientation[0].toDouble()).toFloat()
                        val beta  = Math.toDegrees(orientation[1].toDouble()).toFloat()
                        val gamma = Math.toDegrees(orientation[2].toDouble()).toFloat()

                        // Capture center on first reading after reset
                        if (!hasCenter) {
                            centerAlpha = alpha
                            centerBeta = beta
                            centerGamma = gamma
                            hasCenter = true
                        }

                        // The event that sets the center yields zero deltas, so rotation axes
                        // begin at 50. The heading wraps at ±180°, so its delta is taken the
                        // short way round, within -180..180.
                        deltaAlpha = (alpha - centerAlpha + 540f) % 360f - 180f
                        deltaBeta = beta - centerBeta
                        deltaGamma = gamma - centerGamma

                        mapSensors()
                    }
                }
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }

        // Register sensor listeners
        if (linear != null) {
            // Both sensors share one listener, and onSensorChanged tells them apart by sensor
            // type.
            sensorManager?.registerListener(listener, linear, SensorManager.SENSOR_DELAY_GAME)
        }
        if (rotation != null) {
            sensorManager?.registerListener(listener, rotation, SensorManager.SENSOR_DELAY_GAME)
        }

        started = true
    }

    @JvmStatic
    fun stop() {
        enabled = false
        // Unregistering by listener alone removes it from every sensor it was registered for.
        listener?.let { sensorManager?.unregisterListener(it) }
        listener = null
        // The axis values are not reset here; they keep their last smoothed state until
        // resetCenter.
        started = false
    }

    private fun clamp(v: Float, lo: Float, hi: Float): Float =
        kotlin.math.max(lo, kotlin.math.min(hi, v))

    /** Map a signed deviation in ±range to 0–100 output (50 = centered), with deadzone. */
    private fun centeredFromSigned(value: Float, range: Float, deadzone: Float): Float {
        val absv = kotlin.math.abs(value)
        // Example: an acceleration of 0.2 m/s² is under the 0.25 deadzone and gives exactly 50.
        if (absv < deadzone) return 50f
        val signed = clamp(value, -range, range)
        // Example: 3 m/s² with range 6 gives (3+6)/12·100 = 75, and 10° with range 45 gives
        // 55/90·100 ≈ 61.1; values past ±range clamp to 0 or 100.
        return ((signed + range) / (range * 2f) * 100f).coerceIn(0f, 100f)
    }

    private fun mapSensors() {
        // Linear acceleration → L0/L1/L2
        val l0 = centeredFromSigned(accelY, accelRange, accelDeadzone)
        val l1 = centeredFromSigned(accelZ, accelRange, accelDeadzone)
        val l2 = centeredFromSigned(accelX, accelRange, accelDeadzone)

        // Rotation deltas → R0/R1/R2
        val r0 = centeredFromSigned(deltaAlpha, rotRangeDeg, rotDeadzoneDeg)
        val r1 = centeredFromSigned(deltaBeta, rotRangeDeg, rotDeadzoneDeg)
        val r2 = centeredFromSigned(deltaGamma, rotRangeDeg, rotDeadzoneDeg)

        // EMA smoothing — lerp toward target
        val s = smoothing
        // Each event moves a value 35% of the way to its target: from 50 toward 75 it becomes
        // 58.75, then about 64.44.
        latestL0 = latestL0 + (l0 - latestL0) * s
        latestL1 = latestL1 + (l1 - latestL1) * s
        latestL2 = latestL2 + (l2 - latestL2) * s
        latestR0 = latestR0 + (r0 - latestR0) * s
        latestR1 = latestR1 + (r1 - latestR1) * s
        latestR2 = latestR2 + (r2 - latestR2) * s
    }

    @JvmStatic
    fun resetCenter() {
        // Clears the outputs and all stored readings so the next mapSensors starts from neutral.
        latestL0 = 50f; latestL1 = 50f; latestL2 = 50f
        latestR0 = 50f; latestR1 = 50f; latestR2 = 50f
        accelX = 0f; accelY = 0f; accelZ = 0f
        deltaAlpha = 0f; deltaBeta = 0f; deltaGamma = 0f
        hasCenter = false
    }
}

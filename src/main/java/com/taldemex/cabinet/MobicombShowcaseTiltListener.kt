/*
 * Turns sensor readings into a holo highlight position and detects device motion. Each event reads
 * the first two values. When they differ from the stored reference by more than 0.36 in total, the
 * listener records the motion time, switches auto holo off and stores the reading as the new
 * reference. The holo position is updated on every event regardless.
 */
package com.taldemex.cabinet

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import androidx.compose.runtime.MutableState
import kotlin.math.abs

class MobicombShowcaseTiltListener internal constructor(
    private val lastSensorX: MutableState<Float>,
    private val lastSensorY: MutableState<Float>,
    private val lastMotionAt: MutableState<Long>,
    private val autoHolo: MutableState<Boolean>,
    private val sensorHoloX: MutableState<Float>,
    private val sensorHoloY: MutableState<Float>
) : SensorEventListener {
    override fun onSensorChanged(event: SensorEvent) {
        // Axes missing from the values array read as 0.
        val x = event.values.getOrElse(0) { 0f }
        val y = event.values.getOrElse(1) { 0f }
        // From a reference of (0, 0), a reading of (0.2, 0.2) gives 0.4 and counts as motion.
        // Smaller jitter leaves the reference unchanged, so slow drift still adds up until it
        // passes the threshold.
        val delta = abs(x - lastSensorX.value) + abs(y - lastSensorY.value)
        if (delta > 0.36f) {
            lastMotionAt.value = System.currentTimeMillis()
            autoHolo.value = false
            lastSensorX.value = x
            lastSensorY.value = y
        }
        // Maps the gravity components to a holo position around the centre.
        sensorHoloX.value = (0.5f + (x / 9.8f) * -0.25f).coerceIn(0.05f, 0.95f)
        sensorHoloY.value = (0.5f + (y / 9.8f) * 0.25f).coerceIn(0.05f, 0.95f)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
}

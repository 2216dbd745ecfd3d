/*
 * Disposal result that unregisters the given listener from the sensor manager, so it stops getting
 * events once the effect leaves.
 */
package com.taldemex.cabinet

import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.runtime.DisposableEffectResult

class MobicombShowcaseSensorUnregister(
  private val manager: SensorManager,
  private val listener: SensorEventListener,
) : DisposableEffectResult {
  override fun dispose() {
    manager.unregisterListener(listener)
  }
}
